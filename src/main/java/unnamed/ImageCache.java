/*
 * Caches images by name and loads each one on its first lookup. A failed load is remembered under
 * a shared empty-array marker, compared by identity, so later lookups return null without loading
 * again until removeImage() drops the entry.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageCache {

    private Hashtable imageMap;

    private static final int[] missingMarker = new int[0];

    public ImageCache() {
        imageMap = new Hashtable();
    }

    public final Image getImage(String name) {
        Object cached;

        if ((cached = imageMap.get(name)) == missingMarker) {
            return null;
        }

        if (cached == null) {
            Image img;
            if ((img = MiscUtils.loadImage(name)) != null) {
                imageMap.put(name, img);
                return img;
            }
            imageMap.put(name, missingMarker);
            return null;
        }

        return (Image) cached;
    }

    public final void removeImage(String name) {
        imageMap.remove(name);
    }
}
