/*
 * Reports whether the media Manager lists 3GPP video or GIF images among its supported content
 * types. Each check asks for the types of all protocols (null), joins them into one
 * comma-separated string, lowercases it and searches for the MIME text. An empty or null list
 * gives an empty string, so the answer is false.
 */
package unnamed;

import javax.microedition.media.Manager;

public final class MediaSupport {
    public static boolean supportsVideo3gpp() {
        String[] types = Manager.getSupportedContentTypes(null);
        String typesStr = joinContentTypes(types);
        String lower = typesStr.toLowerCase();
        return lower.indexOf("video/3gpp") != -1;
    }

    public static boolean supportsGif() {
        String[] types = Manager.getSupportedContentTypes(null);
        String typesStr = joinContentTypes(types);
        String lower = typesStr.toLowerCase();
        return lower.indexOf("image/gif") != -1;
    }

    /**
     * Returns "" for a null or empty array, otherwise the items joined with ", ".
     */
    private static String joinContentTypes(String[] types) {
        if (types != null && types.length != 0) {
            StringBuffer sb = new StringBuffer(types[0]);
            for (int i = 1; i < types.length; i++) {
                sb.append(", ");
                sb.append(types[i]);
            }
            return sb.toString();
        }
        return "";
    }
}
