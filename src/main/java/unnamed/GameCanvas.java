/*
 * Runs one full-screen canvas that draws the current scene Widget inside a movable viewport and
 * drives it from a java.util.Timer. startTimer must run before scheduleTask accepts any task. Its
 * tick task counts ticks and repaints the scene's bounds every scene.speed ticks. Key presses and
 * repeats go to the scene, while releases and pointer events are dropped. setScene and pushScreen
 * switch what the Display shows and can record each screen on screenStack, which popScreen,
 * popUntil and moveToTop later walk. A log Form gathers numbered messages when logging is on.
 */
package unnamed;

import java.util.EmptyStackException;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements CommandListener {

    /**
     * Milliseconds between ticks, used as both the first delay and the period of the tick task.
     */
    private int frameInterval = 100;
    public int tick = 0;

    /**
     * Set once the Timer exists; startTimer checks it to avoid a second Timer, and scheduleTask
     * drops work while it is false.
     */
    private volatile boolean running = false;
    private Timer timer = null;

    /**
     * Navigation history that mixes Widgets and Displayables; pushes and the walking methods lock
     * on the stack itself.
     */
    private Stack screenStack = new Stack();
    private boolean logEnabled = false;
    /**
     * With -1 no cap applies, because appendLog drops the oldest entry only when the form size
     * equals this value.
     */
    private int logMaxLines = -1;
    public Widget scene;
    private TimerTask tickTask = null;
    /**
     * Area the scene occupies; paint translates and clips to it, and getWidth and getHeight report
     * its size.
     */
    private Rect viewport;
    public MIDlet midlet = null;
    private Form logForm = new Form("UI Log");

    private Command backCommand = new Command("返回", Command.BACK, 1);
    private Displayable returnScreen = null;
    private int logCounter = 0;

    public GameCanvas(MIDlet midlet) {
        this.midlet = midlet;
        this.setFullScreenMode(true);
        // super is used because this class overrides getWidth and getHeight to return the viewport
        // size, so the viewport starts as the whole canvas.
        this.viewport = new Rect(0, 0, super.getWidth(), super.getHeight());
        this.logForm.addCommand(this.backCommand);
        this.logForm.setCommandListener(this);
    }

    public final synchronized void startTimer() {
        if (this.running) {
            return;
        }

        this.timer = new Timer();

        this.tickTask = new TimerTask() {
            public final void run() {
                GameCanvas.this.tick++;
                // scene.speed is a divisor and must be positive: with speed 3 the bounds repaint
                // on ticks 3, 6, 9, that is every 300 ms at the default interval.
                if (GameCanvas.this.scene != null
                        && GameCanvas.this.scene.visible
                        && GameCanvas.this.tick % GameCanvas.this.scene.speed == 0) {
                    GameCanvas.this.repaintRegion(GameCanvas.this.scene.getBounds());
                }
            }
        };

        this.timer.schedule(this.tickTask, this.frameInterval, this.frameInterval);
        this.running = true;
    }

    public final Display getDisplay() {
        return Display.getDisplay(this.midlet);
    }

    /**
     * Tasks share the tick task's Timer thread, so a slow task delays ticks. Calls made before
     * startTimer are silently dropped.
     */
    public final synchronized void scheduleTask(TimerTask task, long interval, boolean repeat) {
        if (!this.running) {
            return;
        }

        if (repeat) {
            this.timer.scheduleAtFixedRate(task, interval, interval);
        } else {
            this.timer.schedule(task, interval, interval);
        }
    }

    public final void setViewport(int left, int top, int width, int height) {
        this.viewport.left = left;
        this.viewport.top = top;
        this.viewport.width = width;
        this.viewport.height = height;
        this.repaint();
    }

    public final void show() {
        this.getDisplay().setCurrent(this);
    }

    /**
     * Re-activates the scene each time the canvas becomes visible again, for example after another
     * screen is dismissed.
     */
    public final void showNotify() {
        if (this.scene != null) {
            this.scene.onActivate();
        }
    }

    public final void hideNotify() {
        // no-op
    }

    public final void keyPressed(int keyCode) {
        this.dispatchKey(keyCode, 0);
    }

    public final void keyReleased(int keyCode) {
        this.dispatchKey(keyCode, 1);
    }

    public final void keyRepeated(int keyCode) {
        this.dispatchKey(keyCode, 2);
    }

    /**
     * type is 0 for press, 1 for release and 2 for repeat.
     */
    private void dispatchKey(int keyCode, int type) {
        if (this.scene == null) {
            return;
        }

        switch (type) {
            case 0:
                this.scene.onKeyAction(keyCode);
                break;
            case 1:
                break;
            case 2:
                this.scene.handleKeyEvent(keyCode);
                break;
        }
    }

    public final void pointerPressed(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
    }

    public final void pointerDragged(int x, int y) {
    }

    public final void paint(Graphics g) {
        g.setFont(TextRenderer.smallFont);

        // Only a positive offset is applied; a negative left or top leaves the origin at the
        // canvas corner.
        if (this.viewport.left > 0 || this.viewport.top > 0) {
            g.translate(this.viewport.left, this.viewport.top);
        }

        // The clip is set after the translate, so it is in viewport coordinates.
        g.setClip(0, 0, this.viewport.width, this.viewport.height);

        if (this.scene != null) {
            this.scene.paint(g);
        }
    }

    /**
     * A null screen does nothing. The 100 ms sleep at the end blocks the caller after the switch.
     */
    public final void pushScreen(Displayable displayable, boolean pushToStack) {
        if (displayable == null) {
            return;
        }

        this.getDisplay().setCurrent(displayable);

        if (pushToStack) {
            synchronized (this.screenStack) {
                this.screenStack.push(displayable);
            }
        }

        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
        }
    }

    /**
     * The screen after the alert is the top of the stack, or the current screen if the stack is
     * empty. A Widget on top maps to this canvas, which draws it.
     */
    public final void showAlert(Alert alert) {
        Display display = this.getDisplay();

        Object nextScreen = null;
        try {
            nextScreen = this.screenStack.peek();
        } catch (EmptyStackException e) {
        }

        if (nextScreen == null) {
            nextScreen = display.getCurrent();
        } else if (nextScreen instanceof Widget) {
            nextScreen = this;
        }

        display.setCurrent(alert, (Displayable) nextScreen);
    }

    /**
     * Goes back one level. If the top entry is what is already on screen, it is dropped and the
     * entry below is shown again, but only if one exists; otherwise the top entry is shown again.
     * Example: with [A, sceneB] and the canvas showing sceneB, sceneB is popped and A is shown,
     * leaving [A].
     */
    public final void popScreen() {
        synchronized (this.screenStack) {
            if (this.screenStack.empty()) {
                return;
            }

            Object nextScreen = this.screenStack.peek();
            Display display = this.getDisplay();
            Displayable current = display.getCurrent();

            if (current == null) {
                return;
            }

            if (current.equals(this)) {
                if (nextScreen.equals(this.scene)) {
                    if (this.screenStack.size() > 1) {
                        this.screenStack.pop();
                        this.popUntil(this.screenStack.peek());
                    }
                } else {
                    this.popUntil(nextScreen);
                }
            } else if (nextScreen.equals(current)) {
                if (this.screenStack.size() > 1) {
                    this.screenStack.pop();
                    this.popUntil(this.screenStack.peek());
                }
            } else {
                this.popUntil(nextScreen);
            }
        }
    }

    /**
     * Pops down to and including the first match from the top, shows it, and pushes it back
     * through setScene or pushScreen. Example: [A, B, C] with target B shows B and leaves [A, B].
     * The nested lock there is allowed because Java monitors are reentrant.
     */
    public final void popUntil(Object target) {
        synchronized (this.screenStack) {
            if (this.screenStack.search(target) == -1) {
                return;
            }

            Object popped;
            // The search above ensures a match comes before the stack runs empty.
            while (!(popped = this.screenStack.pop()).equals(target)) {
                // keep popping
            }

            if (popped instanceof Widget) {
                this.setScene((Widget) popped, true);
            } else {
                this.pushScreen((Displayable) popped, true);
            }
        }
    }

    /**
     * Unlike the other stack methods, this takes no lock and does not change the display; an empty
     * stack gives null.
     */
    public final Object pop() {
        try {
            return this.screenStack.pop();
        } catch (EmptyStackException e) {
            return null;
        }
    }

    /**
     * Uses the same pop loop as popUntil but pushes the target back without showing it, discarding
     * all entries above it.
     */
    public final void moveToTop(Object target) {
        synchronized (this.screenStack) {
            if (this.screenStack.search(target) == -1) {
                return;
            }

            Object popped;
            while (!(popped = this.screenStack.pop()).equals(target)) {
                // keep popping
            }

            this.screenStack.push(popped);
        }
    }

    public final Rect getViewportCopy() {
        return new Rect(this.viewport);
    }

    public final int getWidth() {
        return this.viewport.width;
    }

    public final int getHeight() {
        return this.viewport.height;
    }

    /**
     * rect is in viewport coordinates: viewport left 10 with rect left 5 repaints from canvas x
     * 15.
     */
    public final void repaintRegion(Rect rect) {
        this.repaint(this.viewport.left + rect.left, this.viewport.top + rect.top, rect.width, rect.height);
    }

    /**
     * The canvas becomes current even when widget is null, and then the old scene stays.
     * onActivate runs on every call, before the push.
     */
    public final void setScene(Widget widget, boolean pushToStack) {
        this.getDisplay().setCurrent(this);

        if (widget == null) {
            return;
        }

        this.scene = widget;
        this.scene.onActivate();

        if (pushToStack) {
            synchronized (this.screenStack) {
                this.screenStack.push(this.scene);
            }
        }
    }

    /**
     * Returns false when logging is off and otherwise true, even for a null message, which adds
     * nothing. Entries read like "7: text", and the oldest is removed once a positive logMaxLines
     * is reached.
     */
    public final boolean appendLog(String message) {
        if (!this.logEnabled) {
            return false;
        }

        synchronized (this.logForm) {
            if (message != null) {
                if (this.logForm.size() > 0 && this.logForm.size() == this.logMaxLines) {
                    this.logForm.delete(0);
                }

                StringBuffer sb = new StringBuffer();
                sb.append(this.logCounter++);
                sb.append(": ");
                this.logForm.append(sb.append(message).toString());
            }
        }

        return true;
    }

    /**
     * Digit, star and hash keys give -1 so they never count as game actions. An
     * IllegalArgumentException from Canvas for an invalid code also gives -1.
     */
    public final int getGameAction(int keyCode) {
        int action = -1;

        if (!isNumericKey(keyCode)) {
            try {
                action = super.getGameAction(keyCode);
            } catch (IllegalArgumentException e) {
                action = -1;
            }
        }

        return action;
    }

    /**
     * Matches 48 to 57 plus 35 and 42, the MIDP KEY_NUM0 to KEY_NUM9, KEY_POUND and KEY_STAR
     * codes.
     */
    public static boolean isNumericKey(int keyCode) {
        if ((keyCode >= Math.min(48, 57) && keyCode <= Math.max(48, 57))
                || keyCode == 35 || keyCode == 42) {
            return true;
        }
        return false;
    }

    public final void commandAction(Command cmd, Displayable displayable) {
        if (displayable.equals(this.logForm) && cmd.equals(this.backCommand)) {
            if (this.returnScreen != null) {
                this.getDisplay().setCurrent(this.returnScreen);
            }
        }
    }

    public final void drawScrollBar(int current, int max, int left, int top, int height, Graphics g) {
        // A threshold of -1 never suppresses drawing, because max is at least 2 whenever anything
        // is drawn.
        drawScrollBarImpl(current, max, -1, left, top, height, g);
    }

    /**
     * Nothing is drawn when current is outside 0 to max-1, max is 1, or max does not exceed
     * lineThreshold, so max-1 is never zero below. The thumb is height/max tall and at least 8 px.
     * Example: height 100, max 5, current 2 gives a 20 px thumb at offset 80*2/4 = 40.
     */
    public static void drawScrollBarImpl(int current, int max, int lineThreshold, int left, int top, int height, Graphics g) {
        if (current < 0 || current > max - 1 || max == 1 || max <= lineThreshold) {
            return;
        }

        g.setColor(AppConfig.dividerColor);
        g.drawLine(left, top, left, top + height - 1);
        g.drawLine(left + 4, top, left + 4, top + height - 1);

        int barHeight = height / max;
        if (barHeight < 8) {
            barHeight = 8;
        }

        int barTop = top + (height - barHeight) * current / (max - 1);
        g.setColor(AppConfig.scrollColor);
        g.fillRect(left + 1, barTop, 3, barHeight);
    }
}
