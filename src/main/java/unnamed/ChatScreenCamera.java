/*
 * Runs the photo step of a chat. showCamera makes this widget the scene in capture state, and
 * Select asks the host's dialogs for a snapshot. The photo bytes come back through
 * ChatScreen.onMediaResponse into onPhotoData, which builds a preview and switches to preview
 * state. There Select sends the original bytes through ChatScreen.forwardPhotoBytes and Back
 * discards them; both close the widget and return the owner to mode 0, MODE_CHAT.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChatScreenCamera extends Widget
{
    /**
     * False while capturing and true once onPhotoData has run, even if the preview couldn't be
     * decoded.
     */
    public boolean previewReady;
    /**
     * Raw photo bytes sent on confirm; the scaled previewImage is only for display.
     */
    private byte[] pendingPhoto;
    private Image previewImage;
    public final ChatScreen owner;

    public ChatScreenCamera(ChatScreen owner)
    {
        super(ChatScreen.getOwnerScreen(owner).screen);
        this.owner = owner;
        this.previewReady = false;
    }

    /**
     * Scales only when free memory exceeds fileLimit: first to the screen width, then to the
     * height between the 28-pixel header and the 24-pixel footer. Example: 640 by 480 into 240 by
     * 268 becomes 240 by 180, which already fits.
     */
    public final void onPhotoData(byte[] photo)
    {
        this.pendingPhoto = photo;
        if (photo != null && photo.length > 0)
        {
            try
            {
                this.previewImage = Image.createImage(photo, 0, photo.length);
                System.gc();
                long freeMemory = Runtime.getRuntime().freeMemory();
                int maxWidth = super.bounds.width;
                int maxHeight = super.bounds.height - 28 - 24;
                if (freeMemory > AppConfig.fileLimit)
                {
                    if (this.previewImage.getWidth() > maxWidth)
                        this.previewImage = MiscUtils.scaleImage(this.previewImage, maxWidth, this.previewImage.getHeight() * maxWidth / this.previewImage.getWidth());
                    if (this.previewImage.getHeight() > maxHeight)
                        this.previewImage = MiscUtils.scaleImage(this.previewImage, this.previewImage.getWidth() * maxHeight / this.previewImage.getHeight(), maxHeight);
                }
            }
            catch (Throwable ex)
            {
                ;
            }
        }
        this.previewReady = true;
        ((Canvas) super.canvas).repaint();
    }

    public final void showCamera()
    {
        this.previewReady = false;
        super.canvas.setScene(this, true);
        ((Canvas) super.canvas).repaint();
    }

    public final void closeCamera()
    {
        super.canvas.popScreen();
        this.previewReady = false;
    }

    public final void paint(Graphics graphics)
    {
        graphics.setColor(AppConfig.listBackground);
        graphics.fillRect(super.bounds.left, super.bounds.top, super.bounds.width, super.bounds.height);
        if (this.previewReady)
        {
            ChatScreen.getOwnerScreen(this.owner).drawTabLabel("照片预览", MainController.modeLeft, graphics);
            if (this.previewImage != null)
            {
                // Anchor 3 centers the preview in the band between header and footer.
                graphics.drawImage(this.previewImage, super.bounds.width / 2, 28 + (super.bounds.height - 28 - 24) / 2, 3);
            }
            ChatScreen.getOwnerScreen(this.owner).drawStatusBar(false, "发送", "取消", graphics);
        }
        else
        {
            ChatScreen.getOwnerScreen(this.owner).drawTabLabel("拍照", MainController.modeLeft, graphics);
            ChatScreen.getOwnerScreen(this.owner).drawStatusBar(false, "拍照", "返回", graphics);
        }
    }

    public final void onKeyAction(int keyCode)
    {
        int gameAction = super.canvas.getGameAction(keyCode);
        if (this.previewReady)
        {
            if (keyCode == AppConfig.selectKeyCode() || gameAction == Canvas.FIRE)
            {
                this.closeCamera();
                ChatScreen.forwardPhotoBytes(this.owner, this.pendingPhoto);
                this.pendingPhoto = null;
                this.previewImage = null;
                ChatScreen.setMode(this.owner, 0);
            }
            else if (keyCode == AppConfig.backKeyCode() || keyCode == AppConfig.clearKeyCode())
            {
                this.closeCamera();
                this.pendingPhoto = null;
                this.previewImage = null;
                ChatScreen.setMode(this.owner, 0);
            }
        }
        else if (keyCode == AppConfig.selectKeyCode() || gameAction == Canvas.FIRE)
        {
            ChatScreen.getOwnerScreen(this.owner).dialogs.takeSnapshot();
        }
        else if (keyCode == AppConfig.backKeyCode() || keyCode == AppConfig.clearKeyCode())
        {
            // Back while capturing also hides the host's camera preview before closing.
            ChatScreen.getOwnerScreen(this.owner).dialogs.hidePreview();
            this.closeCamera();
            ChatScreen.setMode(this.owner, 0);
        }
        ((Canvas) super.canvas).repaint();
    }
}
