/*
 * Holds one parsed portal page: its key, title and colors, plus fixed-capacity arrays of links,
 * menu items and sections that PageLoader fills through the add methods. The constructor sets the
 * capacities once from the page kind, and each add silently drops entries beyond them. The count
 * fields therefore tell how many array slots are filled.
 */
package unnamed;

import java.util.Vector;

public final class WapPage {
    public int kind;
    public String title;
    public String key;
    public PageEntry[] links = null;
    public int linkCount = 0;
    private int maxLinks = 0;
    public PageEntry[] menuItems = null;
    public int menuItemCount = 0;
    private int maxMenuItems = 0;
    public int sectionColorA = 0;
    public int sectionColorB = 0;
    public int sectionColorC = 0;
    public int fontHeight;
    public int marginLeft = 0;
    public int marginTop = 0;
    public boolean hasSoftKey = false;
    public WapPage.PageNavigation navigation = null;
    public WapPage.PageSection[] sections = null;
    public int sectionCount = 0;
    private int maxSections = 0;
    public boolean scrollable = false;
    /**
     * RGB defaults that the <p> color attributes override: 0xFFFFFF, 0x246D8F, 0xE6F1F9 and
     * 0x163D69, in field order.
     */
    public int foregroundColor = 16777215;
    public int backgroundColor = 2387343;
    public int selectedBackgroundColor = 15135225;
    public int selectedForegroundColor = 1457513;

    /**
     * Kind 0 gets 10 links and 2 menu items, kind 1 gets 2 links and 36 menu items, and kinds 2
     * and 3 get 10 sections. Any other kind gets zero-length arrays, so every add is ignored.
     */
    public WapPage(String key, int kind) {
        this.key = key;
        this.kind = kind;
        if(kind == 0) {
            this.maxLinks = 10;
            this.maxMenuItems = 2;
        } else if(kind == 1) {
            this.maxLinks = 2;
            this.maxMenuItems = 36;
        } else if(kind == 2 || kind == 3) {
            this.maxSections = 10;
        }

        if(AppConfig.legacyDevice) {
            this.fontHeight = 8;
        } else {
            this.fontHeight = 7;
        }

        this.links = new PageEntry[this.maxLinks];
        this.menuItems = new PageEntry[this.maxMenuItems];
        this.sections = new PageSection[this.maxSections];
    }

    public final void addLink(int kind, String text, String href, String imageUrl) {
        if(this.linkCount < this.maxLinks) {
            this.links[this.linkCount] = new PageEntry();
            this.links[this.linkCount].kind = kind;
            this.links[this.linkCount].text = text;
            this.links[this.linkCount].url = href;
            this.links[this.linkCount].imageUrl = imageUrl;
            ++this.linkCount;
        }

    }

    /**
     * Menu entries are always kind 3 and keep their target in url rather than target. Any nonempty
     * hint sets hasSoftKey, and nothing here clears it.
     */
    public final void addMenuItem(String label, String target, String hint) {
        if(this.menuItemCount < this.maxMenuItems) {
            this.menuItems[this.menuItemCount] = new PageEntry();
            this.menuItems[this.menuItemCount].kind = 3;
            this.menuItems[this.menuItemCount].label = label;
            this.menuItems[this.menuItemCount].url = target;
            this.menuItems[this.menuItemCount].hint = hint;
            ++this.menuItemCount;
            if(hint != null && hint.length() != 0) {
                this.hasSoftKey = true;
            }
        }

    }

    /**
     * The second argument is stored as the section text and the third as its image URL; the items
     * Vector is kept by reference.
     */
    public final void addSection(int kind, String key, String title, Vector items) {
        if(this.sectionCount < this.maxSections) {
            PageSection section;
            (section = new PageSection()).kind = kind;
            section.text = key;
            section.imageUrl = title;
            section.entries = items;
            this.sections[this.sectionCount++] = section;
        }

    }

    public static class PageSection {
        public int kind;
        public String imageUrl;
        public String text;
        public Vector entries;
        public Vector wrapped;
        public int firstRow = 0;
        public int selected = 0;
        public int rowCount = 0;
        public int[][] indices = null;
    }

    public static class PageEntry {
        public int kind;
        public String imageUrl;
        public String text;
        public boolean imageLoaded = false;
        public String url;
        public String label;
        public String target;
        public String hint;
    }

    public static class PageNavigation {
        public String prevUrl = null;
        public String nextUrl = null;
    }
}
