/*
 * Abstract base for list entries drawn with an image and a label: subclasses supply paint and may
 * override onKeyAction, onActivate and isFocusable. A SelectableList attaches itself through
 * setOwner, and handleKeyEvent asks that owner's canvas to map key codes to game actions, so
 * setOwner must run before any key event arrives. The text and subtitle getters replace a null
 * field with an empty string.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ImageItem2 {

    public String text = "";
    public String subtitle = "";
    public final Image image;
    public final String label;
    public SelectableList owner;

    public ImageItem2(Image icon, String label) {
        this.image = icon;
        // A null label is stored as an empty string, so label is never null after construction.
        this.label = label != null ? label : "";
    }

    // ─────────────── Overridables ───────────────

    /** Renders this item. */
    public abstract void paint(Graphics g);

    public void onKeyAction(int keyCode) {
    }

    /** Forwards the UP and DOWN game actions to onKeyAction. */
    public void handleKeyEvent(int keyCode) {
        {
        	int keyCode2 = keyCode;
        	// Throws NullPointerException if no owner has been set; key codes that map to any
        	// other game action are ignored.
        	switch(owner.canvas.getGameAction(keyCode2))
            {
            case Canvas.UP:
                onKeyAction(keyCode);
                return;

            case Canvas.DOWN:
                onKeyAction(keyCode);
                return;
            }
        }
    }

    // ─────────────── Accessors ───────────────

    public void onActivate() {
    }

    public boolean isFocusable() {
        // Items are not focusable unless a subclass overrides this.
        return false;
    }

    public void setOwner(SelectableList ownerList) {
        this.owner = ownerList;
    }

    public final String getText() {
        // The null is replaced in the field itself, so later reads of text also see the empty
        // string.
        if (text == null) text = "";
        return text;
    }

    public final String getSubtitle() {
        if (subtitle == null) subtitle = "";
        return subtitle;
    }
}
