/*
 * Keeps a two-level list of MenuNode items, in which type-0 nodes hold children, and maps between
 * a flat row index and nodes. A node's children count as rows only while the node is expanded. The
 * selection and the scroll offset are kept inside that flat range. setOwner derives the row
 * geometry from the owner and divides by rowHeight, so a subclass must give rowHeight a positive
 * value first. drawRemark moves a selected friend's remark one character on every fifth canvas
 * tick.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ItemList extends ImageItem2
{
    /**
     * Top-level MenuNode entries; each type-0 node keeps its own children in its own vector.
     */
    public Vector items = new Vector();
    public int areaWidth;
    public int areaHeight;
    public int topMargin;
    public int visibleRows;
    public int scrollOffset;
    public int selectedIndex;
    /**
     * Height of one row in pixels; setOwner divides by it, so it must be positive before that
     * call.
     */
    protected int rowHeight;
    /**
     * Marquee state: the character index the remark is drawn from, and the remark that index
     * belongs to.
     */
    private int marqueeOffset;
    private String marqueeText = "";
    
    public ItemList(Image image, String s)
    {
        super(image, s);
    }

    /**
     * Counts the visible rows: each top node, plus all its children when it is type 0 and
     * expanded. For example, A collapsed with 3 children and B expanded with 2 give 1 + 1 + 2 = 4.
     */
    public final int countItems()
    {
        int i = 0;
        for (Enumeration enumeration = items.elements(); enumeration.hasMoreElements();)
        {
            MenuNode node = (MenuNode) enumeration.nextElement();
            i++;
            if (node.type == 0 && node.expanded)
            {
                i += node.children.size();
            }
        }

        return i;
    }

    /**
     * Searches the top nodes and the children of every type-0 node, expanded or not. Returns the
     * first node whose data equals obj, or null for a null obj or no match.
     */
    public final MenuNode findItem(Object obj)
    {
        if (obj == null)
        {
            return null;
        }
        int i = items.size();
        for (int j = 0; j < i; j++)
        {
            MenuNode node = (MenuNode) items.elementAt(j);
            if (obj.equals(node.data))
            {
                return node;
            }
            if (node.type == 0)
            {
                int k = node.children.size();
                for (int l = 0; l < k; l++)
                {
                    MenuNode child = (MenuNode) node.children.elementAt(l);
                    if (obj.equals(child.data))
                    {
                        return child;
                    }
                }

            }
        }

        return null;
    }

    /**
     * Walks the rows in display order with k as the row counter. With the A and B example above,
     * row 2 is B's first child and row 4 returns null.
     */
    public final MenuNode getItemAt(int i)
    {
        int j = items.size();
        int k = 0;
        for (int l = 0; l < j; l++)
        {
            MenuNode node = (MenuNode) items.elementAt(l);
            if (k == i)
            {
                return node;
            }
            k++;
            if (node.type == 0 && node.expanded)
            {
                int childCount = node.children.size();
                for (int c = 0; c < childCount; c++)
                {
                    MenuNode child = (MenuNode) node.children.elementAt(c);
                    if (k == i)
                    {
                        return child;
                    }
                    k++;
                }

            }
        }

        return null;
    }

    public final synchronized void clearItems()
    {
        items.removeAllElements();
    }

    /**
     * Finds menuNode's row, expanding its parent when it is a child, and selects that row. Returns
     * false and changes nothing when the node is absent.
     */
    protected final boolean focusItem(final MenuNode menuNode)
    {
        final int size = this.items.size();
        int n = 0;
        int found = 0;
        for (int i = 0; i < size; ++i)
        {
            final MenuNode menuNode2 = (MenuNode)this.items.elementAt(i);
            if (menuNode2.equals(menuNode))
            {
                found = 1;
                break;
            }
            ++n;
            if (menuNode2.type == 0)
            {
                final int index = menuNode2.children.indexOf(menuNode);
                if (index != -1)
                {
                    menuNode2.expanded = true;
                    // n already counts the parent's own row, so adding the child's index gives the
                    // child's row; a parent at row 3 and child index 1 give row 5.
                    n += index;
                    found = 1;
                    break;
                }
                if (menuNode2.expanded)
                {
                    n += menuNode2.children.size();
                }
            }
        }
        if (found != 0)
        {
            this.setSelectedIndex(n);
            return true;
        }
        return false;
    }

    /**
     * Clamps n into 0 to count-1; with an empty list this leaves -1. The scroll offset moves only
     * when the new selection falls outside the visible window.
     */
    protected final void setSelectedIndex(final int n)
    {
        final int countItems = this.countItems();
        int selectedIndex = n;
        if (selectedIndex < 0)
        {
            selectedIndex = 0;
        }
        if (selectedIndex > countItems - 1)
        {
            selectedIndex = countItems - 1;
        }
        this.selectedIndex = selectedIndex;
        if (this.selectedIndex < this.scrollOffset || this.selectedIndex > this.scrollOffset + this.visibleRows - 1)
        {
            if (this.countItems() <= this.visibleRows)
            {
                this.scrollOffset = 0;
            }
            else
            {
                // For example, 10 rows with 4 visible and row 8 selected give offset min(8, 6) =
                // 6, which shows rows 6 to 9.
                this.scrollOffset = Math.min(selectedIndex, countItems - this.visibleRows);
            }
        }
    }

    public final void setOwner(final SelectableList selfView)
    {
        super.setOwner(selfView);
        this.areaWidth = selfView.getColumnCount();
        // Keeps 24 pixels of the owner's height out of the list area. For example, height 200 with
        // rowHeight 20 gives an area of 176, 8 rows and a top margin of (176 - 160) / 2 = 8.
        this.areaHeight = selfView.getRowCount() - 24;
        this.visibleRows = this.areaHeight / this.rowHeight;
        this.topMargin = (this.areaHeight - this.visibleRows * this.rowHeight) / 2;
        this.scrollOffset = 0;
        this.selectedIndex = 0;
    }

    /**
     * When the last rows leave the window partly empty, pulls the offset back so the window ends
     * at the last row, or to 0 when every row fits. An offset outside 0 to count-1 is left as it
     * is.
     */
    protected final void clampScroll()
    {
        final int countItems = this.countItems();
        if (this.scrollOffset >= 0 && this.scrollOffset < countItems && countItems - this.scrollOffset < this.visibleRows)
        {
            this.scrollOffset = Math.max(countItems - this.visibleRows, 0);
        }
    }

    /**
     * The remark of the selected friend in row n, after its name, as a marquee when it does not
     * fit; levelWidth is kept free at the right.
     */
    protected final void drawRemark(final Friend friend, final int n, final int indent, final int fontHeight, final int levelWidth, final Graphics graphics)
    {
        final String remark = friend.signature;
        if (remark.trim().length() != 0) {
            final int stringWidth = graphics.getFont().stringWidth(friend.describe());
            final int stringWidth2 = graphics.getFont().stringWidth(remark);
            if (remark.equals(this.marqueeText)) {
                // scroll the remark of the selected friend when it does not fit
                final int n7 = indent + 10 + indent + 16 + indent + stringWidth + 4;
                final int n8 = this.areaWidth - indent - 10 - indent - 5 - indent - levelWidth - indent * 2;
                graphics.setColor(AppConfig.focusBorder);
                graphics.setClip(indent + 10, this.topMargin + n * this.rowHeight, n8, this.rowHeight);
                TextRenderer.drawString(remark.substring(this.marqueeOffset), n7, this.topMargin + n * this.rowHeight + (this.rowHeight - fontHeight) / 2, 0x14, graphics);
                graphics.setClip(0, 0, this.areaWidth, this.owner.getRowCount());
                // Advances only when the remark is wider than the space from its start to the
                // clip's right edge, and only on every fifth tick. It wraps to 0 after the last
                // character.
                if (n8 + indent + 10 - n7 < stringWidth2 && this.owner.canvas.tick % 5 == 0) {
                    ++this.marqueeOffset;
                    if (this.marqueeOffset > remark.length() - 1) {
                        this.marqueeOffset = 0;
                    }
                }
            }
            else {
                // A different remark is now selected, so it is stored and restarts from its first
                // character; nothing is drawn on this call.
                this.marqueeText = remark;
                this.marqueeOffset = 0;
            }
        }
    }
}
