/*
 * Shows a member's profile as scrollable text between a 28-pixel header and a 24-pixel status bar.
 * show fills the text and pushes the scene in waiting state 0, where only the back key acts.
 * refresh, called with the same uid while shown, rebuilds the text and enters state 1. In state 1
 * the select key opens the chat list for that member, back or clear hides the screen, and UP/DOWN
 * scroll. hide pops the scene and clears the member and scroll state.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MemberInfoScreen extends Widget {
    private final String title = LocaleStrings.getString(210);
    private final String hint = LocaleStrings.getString(1);

    private MainController host;
    private ChatUser member;

    private Font font = TextRenderer.smallFont;
    private int lineHeight = font.getHeight();

    /**
     * True between show and hide; refresh ignores updates while false.
     */
    private boolean visible2 = false;

    private int scrollY;
    private int pageCount = 0;

    /**
     * 0 while waiting, with the tip shown and an empty left label; 1 after refresh, with a left
     * label for the select action.
     */
    private int viewState = 0;

    private Rect headerRect;
    private Rect bodyRect;
    private Rect footerRect;

    private ChatItem textView;

    public MemberInfoScreen(MainController host) {
        super(host.screen);
        this.host = host;
        // The body is inset 5 pixels on every side within the space between header and footer.
        headerRect = new Rect(bounds.left, bounds.top, bounds.width, 28);
        footerRect = new Rect(bounds.left, (bounds.top + bounds.height) - 24, bounds.width, 24);
        bodyRect = new Rect(
                bounds.left + 5,
                (bounds.top + headerRect.height) + 5,
                bounds.width - 10,
                (bounds.height - headerRect.height - footerRect.height) - 10);

        visible = true;
    }

    public final void show(ChatUser member) {
        if (member == null)
            return;

        viewState = 0;

        this.member = member;
        layoutPages();
        visible2 = true;
        host.showTip(LocaleStrings.getString(27));
        canvas.setScene(this, true);
        MainController2.ackCommand(member);
    }

    /**
     * pageCount is the number of scroll positions: the overflow height divided by lineHeight and
     * rounded up, plus one for the top. With 10 lines of 14 pixels in a 100-pixel body, 40/14 = 2,
     * plus 1, plus 1 for the remainder 12, gives 4. It is read only when the text is taller than
     * the body.
     */
    private void layoutPages() {
        textView = new ChatItem("", buildInfoText(), font, bodyRect.width, 20, -1, 0, false);

        // number of scroll steps needed to reach the end of the text
        pageCount = ((textView.lineCount * textView.lineHeight) - bodyRect.height) / lineHeight + 1;
        if (((textView.lineCount * textView.lineHeight) - bodyRect.height) % lineHeight > 0)
            pageCount++;
    }

    private void hide() {
        member = null;
        scrollY = 0;
        pageCount = 0;

        canvas.popScreen();

        visible2 = false;
    }

    public final void refresh(ChatUser member) {
        // Updates for any other uid, or arriving while hidden, are dropped.
        if (!visible2 || this.member.uid != member.uid)
            return;

        this.member = member;
        layoutPages();

        viewState = 1;
    }

    private String buildInfoText() {
        StringBuffer buffer = new StringBuffer();
        // Nickname and remark each go on a new line after their labels; the other fields share a
        // line with theirs.
        buffer.append(LocaleStrings.getString(211)).append(": ").append(member.userId).append("\n");
        buffer.append(LocaleStrings.getString(212)).append(": ").append(member.lastSeen).append("\n");
        buffer.append(LocaleStrings.getString(213)).append(": ").append(member.describe()).append("\n");
        buffer.append(LocaleStrings.getString(214)).append(": ").append("\n");
        buffer.append(member.nickname).append("\n");
        buffer.append(LocaleStrings.getString(215)).append(": ").append("\n");
        buffer.append(member.remark);

        return buffer.toString();
    }

    @Override
    public final void paint(Graphics graphics) {
        graphics.setColor(AppConfig.listBackground);
        graphics.fillRect(bounds.left, bounds.top, bounds.width, bounds.height);

        host.drawTabLabel(title, MainController.modeLeft, graphics);

        if (viewState == 0)
            host.drawStatusBar(false, "", hint, graphics);
        else
            host.drawStatusBar(false, "成员", hint, graphics);

        paintBody(graphics);

        if (viewState == 0)
            host.drawTip(graphics);
    }

    private void paintBody(Graphics graphics) {
        int clipw = graphics.getClipX();
        int cliph = graphics.getClipY();
        int clipx = graphics.getClipWidth();
        int clipy = graphics.getClipHeight();
        // Saves the current clip, draws the text shifted by scrollY inside the body, then restores
        // the saved clip.
        graphics.setClip(bodyRect.left, bodyRect.top, bodyRect.width, bodyRect.height);
        textView.paint(bodyRect.left, bodyRect.top + scrollY, graphics);
        graphics.setClip(clipw, cliph, clipx, clipy);

        if (textView.lineHeight * textView.lineCount > bodyRect.height) {
            // scrollY is 0 or a negative multiple of lineHeight, so the first argument counts the
            // lines scrolled.
            canvas.drawScrollBar(
                    (-scrollY / lineHeight),
                    pageCount,
                    bounds.left + bounds.width - 5,
                    28,
                    (bounds.height - 28) - 24,
                    graphics);
        }
    }

    @Override
    public final void onKeyAction(int keyCode) {
        switch (viewState) {
            case 0: {
                handleSelectKey(keyCode);
                return;
            }
            case 1:
                handleBackKey(keyCode);
                return;
        }

        return;
    }

    private void handleSelectKey(int keyCode) {
        if (keyCode == AppConfig.backKeyCode())
            hide();
    }

    private void handleBackKey(int keyCode) {
        if (keyCode == AppConfig.selectKeyCode())
            host.chatList.open(member);
        else if (keyCode == AppConfig.backKeyCode()
                || keyCode == AppConfig.clearKeyCode()) {
            hide();
        }

        // Scrolling applies only when the text is taller than the body. UP stops at scrollY 0.
        // DOWN moves only while the text's bottom, measured at the current offset, is still below
        // the body's bottom.
        int action = canvas.getGameAction(keyCode);
        if (textView.lineHeight * textView.lineCount > bodyRect.height) {
            if (action == Canvas.UP) {
                if (scrollY < 0) {
                    scrollY += lineHeight;
                    return;
                }
            } else if (action == Canvas.DOWN) {
                Rect rect = textView.getBounds(bodyRect.left, bodyRect.top + scrollY);
                if (rect.top + rect.height > bodyRect.top + bodyRect.height)
                    scrollY -= lineHeight;
            }
        }
    }
}
