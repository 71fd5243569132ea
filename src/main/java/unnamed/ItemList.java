package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public abstract class ItemList extends ImageItem2
{
    public Vector items = new Vector();
    
    public ItemList(Image image, String s)
    {
        super(image, s);
    }

    /**
     * Counts top-level nodes, plus the children of every expanded type 0 node. This matches the
     * positions that getItemAt walks.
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
     * Searches the children of type 0 nodes even when they are collapsed, unlike getItemAt.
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
     * Returns null when i is at or past the visible count.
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
}
