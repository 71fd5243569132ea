/*
 * Runs the captcha step with MIDP Forms pushed onto parent.screen. onCaptchaData is the entry
 * point: it decodes and shrinks the image, then either shows the entry form (type 1) or handles
 * the check result (type 2). commandAction moves between numbered stages: 0 entry form, 1 and 3
 * skip confirmations, 2 sending notice, 4 wrong-code notice. finishVerify resumes or flushes
 * MainController2's queue and closes the form, and inputLocked records whether the form is
 * showing.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

// 验证码表单
public final class VerifyCodeForm implements CommandListener {
	public  boolean inputLocked = false;  // 验证码输入表单是否已显示

	private MainController parent;
	private Image captcha;                // 验证码图片
	/**
	 * Last stage passed to showStage; okCommand reads it to decide whether to skip verification or
	 * go back to entry.
	 */
	private int stage = 0;                // 表单当前阶段
	private Form mainForm;               
	private Form tipForm;

	private TextField codeField = new TextField("请输入验证码", "", 16, TextField.ANY);
	private Command sendCommand = new Command("发送", Command.SCREEN, 1);
	private Command okCommand = new Command("确定", Command.SCREEN, 1);
	private Command skipBackCommand = new Command("返回", Command.BACK, 1);
	private Command tipBackCommand = new Command("返回", Command.BACK, 1);
	private Command cancelCommand = new Command("取消", Command.BACK, 1);
	private Command retryBackCommand = new Command("返回", Command.BACK, 1);

	public VerifyCodeForm(MainController parent) {
		this.parent = parent;

		mainForm = new Form("请输入验证码");
		mainForm.append("为保证您的帐户安全,请将下面的验证码输入至框中：");
		// captcha is still null here; setCaptcha later puts the real image into this ImageItem.
		ImageItem ii = new ImageItem("", captcha, ImageItem.LAYOUT_LEFT, "");
		mainForm.append(ii);
		mainForm.append(codeField);
		mainForm.addCommand(sendCommand);
		mainForm.addCommand(skipBackCommand);
		mainForm.setCommandListener(this);

		tipForm = new Form("");
		tipForm.addCommand(okCommand);
		tipForm.addCommand(tipBackCommand);
		tipForm.setCommandListener(this);
	}

	private void showCodeInput() {
		// Set before pushing so that a later type 1 callback goes through showStage(0) instead of
		// opening the form again.
		inputLocked = true;

		codeField.setString("");
		parent.screen.pushScreen(mainForm, false);
		tryAutoLogin();
	}

	private void hideCodeInput() {
		inputLocked = false;

		parent.screen.popScreen();
	}

	private void tryAutoLogin() {
		if (!MainController2.isReady() && MainController2.isBusy()) {
			MainController2.resetBuffers();
		}
	}

	private void finishVerify(boolean noCaptcha) {	
		if (MainController2.hasPendingData()) {
			MainController2.messageQueue.resume();
		}

		if (noCaptcha) {
			hideCodeInput();
			return;
		}

		if (MainController2.isReady()) {
			// If not ready, the loggingIn flag is cleared and the queue flushed before the form
			// closes.
			hideCodeInput();
		} else {
			parent.contactList.loggingIn = false;
			MainController2.flushQueue();
			hideCodeInput();
		}
	}

	private void showStage(int stage) {
		if (stage == 0) {
			parent.screen.pushScreen(mainForm, false);
		} else if (stage == 1) {
			// Each notice builds a fresh Form, so text from an earlier stage is not appended
			// twice.
			tipForm = new Form("");
			tipForm.append("跳过验证码输入将可导致部分功能,如收发QQ消息等,无法使用.点击'确认'跳过验证码,点击'返回'继续输入验证码");
			tipForm.addCommand(okCommand);
			tipForm.addCommand(tipBackCommand);
			tipForm.setCommandListener(this);
			parent.screen.pushScreen(tipForm, false);
		} else if (stage == 4) {
			tipForm = new Form("");
			tipForm.append("您输入的验证码有误,请重新输入.");
			tipForm.addCommand(okCommand);
			tipForm.setCommandListener(this);
			parent.screen.pushScreen(tipForm, false);
		} else if (stage == 3) {
			tipForm = new Form("");
			tipForm.append("跳过验证码输入将可导致部分功能,如收发QQ消息等,无法使用.点击'确认'跳过验证码,点击'返回'继续输入验证码");
			tipForm.addCommand(okCommand);
			tipForm.addCommand(retryBackCommand);
			tipForm.setCommandListener(this);
			parent.screen.pushScreen(tipForm, false);
		} else if (stage == 2) {
			tipForm = new Form("");
			tipForm.append("正在发送验证码消息...");
			tipForm.addCommand(cancelCommand);
			tipForm.setCommandListener(this);
			parent.screen.pushScreen(tipForm, false);
		}

		this.stage = stage;
	}

	private void setCaptcha(Image captcha_image) {
		if (captcha_image != null) {
			captcha = captcha_image;

			// Only the first ImageItem is updated; a null image leaves the current one in place.
			for (int i = 0; i < mainForm.size(); i++) {
				Item item = mainForm.get(i);
				if (item instanceof ImageItem) {
					ImageItem image_item = (ImageItem)item;
					image_item.setImage(captcha);
					break;
				}
			}
		}
	}

	public final void onCaptchaData(int type, int result, byte[] captchaData) {
		if (captchaData != null && captchaData.length > 0) {
			try {
				Image image = Image.createImage(captchaData, 0, captchaData.length);
				final int width = image.getWidth();
				// Images wider than 128 px are scaled to 120 px wide, with height scaled by
				// 128/width; e.g. 200×80 becomes 120×51.
				if (width > 128) {
					final int height = image.getHeight() * 128 / width;
					image = MiscUtils.scaleImage(image, 120, height);
				}
				setCaptcha(image);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		switch (type) {
			case 1:
				// showCodeInput shows the form already; showing it again loses its focus.
				if (!inputLocked)
					showCodeInput();
				else
					showStage(0);
				return;
			case 2:
				// Result 0 closes the form only if it is showing; any other result shows the
				// wrong-code notice.
				if (result == 0) {
					if (inputLocked) {
						finishVerify(true);
						return;
					}
				} else {
					showStage(4);
				}
				return;
			default:
				return;
		}		
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == sendCommand) {
			String text = codeField.getString();
			if (text != null && text.length() > 0) {
				// Hands the typed code to MainController2 with tag byte 0x02, clears the field and
				// shows the sending notice.
				MainController2.setRoomNameValue((byte)0x02, text);
				codeField.setString("");
				showStage(2);
			} else {
				parent.resultDisplay.showAlert(mainForm, "您不能发送空信息");
			}
		} else if (c == tipBackCommand) {
			showStage(0);
		} else if (c == skipBackCommand) {
			showStage(1);
		} else if (c == okCommand) {
			// Confirming from either skip notice finishes without a captcha check.
			if (stage == 1) {
				finishVerify(false);
			} else if (stage == 3) {
				finishVerify(false);
			} else if (stage == 4) {
				parent.showDisplayable(mainForm, false);
			}
		} else if (c == cancelCommand) {
			// Cancelling the send goes to the skip confirmation, whose back command returns to the
			// sending notice.
			showStage(3);
		} else if (c == retryBackCommand) {
			showStage(2);
		}
	}
}
