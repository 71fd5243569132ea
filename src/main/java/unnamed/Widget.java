/*
 * Abstract base for components drawn on a GameCanvas: subclasses implement paint and may override
 * onKeyAction and onActivate. The constructor builds bounds from a copy of the canvas viewport,
 * then sets its top and left to 0. handleKeyEvent passes only the UP and DOWN game actions on to
 * onKeyAction, and getBounds hands out a new Rect built from bounds.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class Widget {

    public final GameCanvas canvas;
    public Rect bounds;
    public boolean visible = false;
    public int speed = 1;

    public Widget(GameCanvas canvas) {
        this.canvas    = canvas;
        this.bounds = new Rect(canvas.getViewportCopy());
        // area and bounds refer to the same Rect, so both assignments below change bounds.
        Rect area = this.bounds;
        this.bounds.top  = 0;
        area.left = 0;
    }

    public void onActivate() {}

    public void onKeyAction(int keyCode) {}

    /** Forwards the UP and DOWN game actions to onKeyAction. */
    public void handleKeyEvent(int keyCode) {
        {
        	int keyCode2 = keyCode;
        	// Key codes that map to any other game action are ignored.
        	switch(canvas.getGameAction(keyCode2))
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

    public abstract void paint(Graphics g);

    public final Rect getBounds() {
        return new Rect(bounds);
    }
}
