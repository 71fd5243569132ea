/*
 * Shows a screen where the user types the digits of a captcha image. paint draws a framed prompt
 * with the image beside it, the typed digits with a blinking caret, and a status bar whose right
 * label reads cancel when the input is empty and clear otherwise. setCaptcha stores the image,
 * empties the input and puts this screen on the canvas. onKeyAction collects up to eight digits,
 * then either submits them or clears or leaves the screen.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CaptchaInputScreen extends Widget {
   public ChatRoomScreen3 app;
   private Image image;
   private StringBuffer input = new StringBuffer(8);
   private Rect frame;
   private Rect field;
   private Font font;
   private int fontHeight;

   public CaptchaInputScreen(ChatRoomScreen3 chatApp) {
      super(chatApp.display);
      this.font = TextRenderer.titleFont;
      this.fontHeight = this.font.getHeight();
      this.app = chatApp;
      this.visible = true;
      // The frame is 52 pixels tall, centred vertically, with 4-pixel side margins; for 176x208
      // bounds its top is (208-52)/2 = 78 and its width 168.
      this.frame = new Rect(4, (this.bounds.height - 52) / 2, this.bounds.width - 8, 52);
      // The field sits in the frame's lower half; with frame top 78 its top is 78+26+2 = 106, and
      // it is 20 pixels tall.
      this.field = new Rect(this.frame.left + 4, this.frame.top + this.frame.height / 2 + 2, this.frame.width - 8, 20);
   }

   public final void paint(Graphics g) {
      g.setColor(AppConfig.listBackground);
      g.fillRect(0, 0, this.bounds.width, this.bounds.height);
      this.app.drawTitleBar("聊天室-输入验证码", g);
      g.setColor(AppConfig.textWhite);
      g.fillRoundRect(this.field.left, this.field.top, this.field.width, this.field.height, 5, 5);
      g.setColor(AppConfig.inputBackground);
      g.drawRoundRect(this.field.left, this.field.top, this.field.width - 1, this.field.height - 1, 5, 5);
      g.setColor(AppConfig.buttonColor);
      g.drawRoundRect(this.frame.left, this.frame.top, this.frame.width - 1, this.frame.height - 1, 5, 5);
      g.setColor(AppConfig.focusBorder);
      g.setFont(this.font);
      String s = "请输入验证码：";
      TextRenderer.drawString(s, this.field.left, this.frame.top + (this.frame.height / 2 - this.fontHeight) / 2 + 2, 20, g);
      if (this.image != null) {
         int offset = 0;
         // The 3-pixel shift applies unless legacyDevice is set, and on a legacy device only when
         // the platform name contains that model string.
         if (!AppConfig.legacyDevice || AppConfig.getPlatformName().indexOf("SonyEricssonW800c") != -1) {
            offset = 3;
         }

         g.drawImage(this.image, this.field.left + this.font.stringWidth(s) - offset, this.frame.top + this.frame.height / 4 + 2, 6);
      }

      String text = this.input.toString();
      TextRenderer.drawString(text, this.field.left + 2, this.field.top + (this.field.height - this.fontHeight) / 2, 20, g);
      // The caret is hidden whenever tick is a multiple of 3, which makes it blink.
      if (this.canvas.tick % 3 != 0) {
         g.drawLine(this.field.left + 2 + this.font.stringWidth(text) + 1, this.field.top + 2, this.field.left + 2 + this.font.stringWidth(text) + 1, this.field.top + this.field.height - 4);
      }

      g.setFont(TextRenderer.smallFont);
      this.app.app.drawStatusBar(false, "确定", this.input.length() == 0 ? "取消" : "清除", g);
   }

   public final void setCaptcha(Image i) {
      this.image = i;
      this.input.delete(0, this.input.length());
      this.canvas.setScene(this, true);
   }

   public final void onKeyAction(int code) {
      int gameAction = this.canvas.getGameAction(code);
      // Key codes 48 to 57 are the characters '0' to '9', so subtracting 48 gives the digit; 42
      // ('*') and 35 ('#') are skipped.
      if (GameCanvas.isNumericKey(code) && code != 42 && code != 35) {
         // Digits past the eighth are dropped.
         if (this.input.length() < 8) {
            this.input.append(code - 48);
         }

      } else {
         if (code == AppConfig.selectKeyCode() || gameAction == Canvas.FIRE) {
            // Submitting empty input shows an error alert and keeps this screen open.
            if (this.input.length() == 0) {
               this.canvas.showAlert(new Alert("参数错误", "输入的参数不能为空！", (Image)null, AlertType.ERROR));
            } else {
               // The screen is popped before the code is handed to joinRoom.
               this.canvas.popScreen();
               this.app.joinRoom(this.input.toString());
            }
         } else if (code == AppConfig.backKeyCode() || code == AppConfig.clearKeyCode()) {
            // On empty input back or clear leaves the screen; with text, back wipes all of it and
            // clear does nothing.
            if (this.input.length() == 0) {
               this.canvas.popScreen();
            } else if (code == AppConfig.backKeyCode()) {
               this.input.delete(0, this.input.length());
            }
         } else if (code == AppConfig.menuKeyCode() && this.input.length() > 0) {
            this.input.delete(0, this.input.length());
         }

      }
   }
}
