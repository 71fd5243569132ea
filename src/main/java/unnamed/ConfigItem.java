/*
 * Keeps one configurable set of items, each with a title, an image URL, raw image bytes, a decoded
 * image and a text, and saves it to and loads it from a stream through the abstract Storable
 * methods. setItemCount must run before any per-index method, because it allocates every per-item
 * array. loadImageFromUrl rewrites an item's URL slot through buildImageName and submits an HTTP
 * request with this object as listener. onBytes maps the response URL back to a slot by prefix,
 * stores the bytes, decodes the image through setImageData and saves the whole item through
 * Registry.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

public abstract class ConfigItem implements Storable, DataListener {
    public long configId;
    public short configKey;
    public byte itemCount = 0;
    public String[] titles = null;
    public String[] imageUrls = null;
    public byte[][] imageData = null;
    public Image[] images = null;
    public String[] texts = null;
    /**
     * Shared soft-key commands; the second argument is the lcdui command type (4 is OK, 2 is BACK,
     * 1 is SCREEN) and the third is the priority.
     */
    public static final Command upgradeCmd = new Command("\u5347\u7ea7", 4, 1);
    public static final Command experienceCmd = new Command("\u4f53\u9a8c", 4, 1);
    public static final Command sendCmd = new Command("\u53d1\u9001", 4, 1);
    public static final Command nextCmd = new Command("\u4e0b\u6b21", 2, 1);
    public static final Command backCmd = new Command("\u8fd4\u56de", 2, 1);
    public static final Command menuCmd = new Command("\u83dc\u5355", 1, 2);

    public abstract void writeTo(DataOutputStream out) throws IOException;

    public abstract void readFrom(DataInputStream in) throws IOException;

    public abstract void load();

    /**
     * An index outside 0..itemCount-1 does nothing; otherwise the item's text goes to a new
     * TextFilter, and execute runs only when prepare accepts it.
     */
    public void openItem(int index) {
        if(index >= 0 && index < itemCount) {
            TextFilter filter = new TextFilter();
            if(filter.prepare(texts[index])) {
                filter.execute();
            }

            return;
        }
    }

    /**
     * Replaces every per-item array and drops earlier contents. Byte slots start as empty arrays,
     * while titles, URLs, images and texts start as null; a count of 0 gives empty arrays, and a
     * negative byte throws NegativeArraySizeException.
     */
    public void setItemCount(byte count) {
        this.itemCount = count;
        this.titles = new String[itemCount];
        this.imageUrls = new String[itemCount];
        this.imageData = new byte[itemCount][];
        int index = 0;
        while(index < itemCount) {
            imageData[index] = new byte[0];
            ++index;
        }

        this.images = new Image[count];
        this.texts = new String[itemCount];
    }

    /**
     * The key depends only on configKey, so configKey 7 gives "config.7" and two items with the
     * same configKey share one key.
     */
    public final String getKey() {
        StringBuffer key = new StringBuffer();
        key.append("config.").append(configKey);
        return key.toString();
    }

    /**
     * With force false, a slot whose stored URL already starts with url is not fetched again;
     * otherwise the slot is rewritten first. With force true, the stored slot is requested as it
     * is. A bad index, a null imageUrls or a non-http url only builds a log text, and nothing is
     * fetched.
     */
    public final void loadImageFromUrl(int index, String url, boolean force) {
        if(imageUrls != null && index >= 0 && index < imageUrls.length) {
            if(url != null && url.startsWith("http://")) {
                if(!force) {
                    if(imageUrls[index] != null && imageUrls[index].startsWith(url)) {
                        return;
                    }

                    buildImageName(index, url);
                }

                ConfigSystem.network.submit(new HttpRequest(imageUrls[index], null, this));
                return;
            }

            StringBuffer log = new StringBuffer();
            log.append("ConfigItem.getImage(): invalid url! dest = ").append(url);
            return;
        }

        StringBuffer paramLog = new StringBuffer();
        paramLog.append("ConfigItem.getImage(): param wrong! imageAddress = ").append(imageUrls).append(",dest = ").append(url).append(",i = ").append(index);
    }

    public String buildImageName(int index, String url) {
        StringBuffer name = new StringBuffer();
        name = name.append(url);
        name.append("_");
        name = name.append(3);
        name.append(".png");
        url = name.toString();
        imageUrls[index] = url;
        return url;
    }

    private int indexOfImageUrl(String url) {
        int index = 0;
        while(true) {
            if(index < itemCount) {
                // Matches by prefix of the request URL, and the first matching slot wins. Null
                // slots inside itemCount are skipped.
                if(imageUrls[index] != null && url.startsWith(imageUrls[index])) {
                    return index;
                }

                ++index;
            }
            else {
                break;
            }
        }

        // -1 means no slot matched; onBytes then stores nothing.
        return -1;
    }

    /**
     * The index is not range-checked here. Non-empty data is decoded at once; null or empty data
     * starts a forced refetch, but only when the slot holds an http URL.
     */
    public final void setImageData(int index, byte[] data) {
        if(data != null && data.length > 0) {
            images[index] = Image.createImage(data, 0, data.length);
            return;
        }

        if(imageUrls[index] != null && imageUrls[index].startsWith("http://")) {
            this.loadImageFromUrl(index, imageUrls[index], true);
        }
    }

    public final void onBytes(HttpRequest request, byte[] data) {
        int index = this.indexOfImageUrl(request.url);
        // An empty body is not stored and not fetched again until the item is restored.
        if(index >= 0 && data.length > 0) {
            this.imageData[index] = data;
            this.setImageData(index, data);
        }

        // The item is saved even when no slot matched or the body was empty.
        Registry.save(this);
    }

    public final void onStart(HttpRequest request) {
    }

    public final void onIndex(HttpRequest request, int progress) {
    }

    /**
     * Builds a Form holding one text item, adds each command in array order, and hands it to the
     * scheduler; pushToStack is passed through unchanged.
     */
    public static void showForm(String title, String text, CommandListener listener, Command[] commands, boolean pushToStack) {
        Form form = new Form(title);
        Displayable displayable = form;
        form.append(text);
        int index = 0;
        while(index < commands.length) {
            displayable.addCommand(commands[index]);
            ++index;
        }

        displayable.setCommandListener(listener);
        ConfigSystem.scheduler.showDisplayable(displayable, pushToStack);
    }
}
