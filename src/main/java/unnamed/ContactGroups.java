package unnamed;

/**
 * Tree look-ups on the contact folders of the friend list.
 */
public final class ContactGroups {

    /** The record of the first child of a folder that has a pending message, or null. */
    public static Record findFirstActiveChild(MenuNode folder) {
        if (folder == null || folder.children == null) {
            return null;
        }
        for (int i = 0; i < folder.children.size(); i++) {
            Object data = ((MenuNode) folder.children.elementAt(i)).data;
            // Children whose data is not a Record are skipped rather than cast.
            if (data instanceof Record && ((Record) data).isActive()) {
                return (Record) data;
            }
        }
        return null;
    }
}
