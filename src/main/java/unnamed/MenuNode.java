/*
 * Builds nodes of a menu tree through three factory methods that differ in their type code: 2 for
 * a leaf, 0 for a folder that owns a children Vector, and 1 for a child that links to its parent.
 * A null title becomes an empty string in every case.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class MenuNode {
    public String title;
    public Object data;
    public int type;
    public Vector children;
    public MenuNode parent;
    public boolean expanded;

    private MenuNode() {
        super();
        this.expanded = false;
    }

    public static MenuNode createLeaf(String title, Image icon, Object data) {
        MenuNode node = new MenuNode();
        String name;
        if(title == null) {
            name = "";
        }
        else {
            name = title;
        }

        node.title = name;
        node.data = data;
        node.type = 2;
        return node;
    }

    /**
     * Only folders get a children Vector; for the other two kinds, children stays null.
     */
    public static MenuNode createFolder(String title, Image icon, Object data) {
        MenuNode node = new MenuNode();
        String name;
        if(title == null) {
            name = "";
        }
        else {
            name = title;
        }

        node.title = name;
        node.data = data;
        node.type = 0;
        node.children = new Vector();
        return node;
    }

    /**
     * The parent link is set on this node only; the node is not added to parent.children here.
     */
    public static MenuNode createChildNode(String title, Image icon, Object data, MenuNode parent) {
        MenuNode node = new MenuNode();
        String name;
        if(title == null) {
            name = "";
        }
        else {
            name = title;
        }

        node.title = name;
        node.data = data;
        node.type = 1;
        node.parent = parent;
        return node;
    }
}
