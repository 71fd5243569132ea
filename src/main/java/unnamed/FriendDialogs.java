/*
 * Runs the add-friend lookup and the friend-request dialogs as LCDUI Forms pushed on owner.screen,
 * with this object as the CommandListener for every form. busy stops a second flow from opening:
 * showAddFriendForm, lookupUser and showFriendRequest return early while it is set, and the
 * commands that close a flow clear it. linkman holds the uin the current flow concerns. It is read
 * when commands fire and is matched against the uin in handleResult callbacks. remarkInput is
 * replaced each time a form holding it is built, so commandAction reads the most recent one.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

// add and delete friend

public final class FriendDialogs implements CommandListener {

	/**
	 * Set by lookupUser, showFriendRequest and showBindForm; handleResult ignores results for any
	 * other uin.
	 */
	public long linkman = 0;
	public boolean busy = false;
	public TextField remarkInput;
	public TextField uinInput;
	public Command backCommand = new Command(LocaleStrings.getString(1), Command.BACK, 1);
	/**
	 * Labelled with string 2 but of type CANCEL; every form uses it as its dismiss command.
	 */
	public Command okCommand = new Command(LocaleStrings.getString(2), Command.CANCEL, 1);
	public Command saveCommand = new Command(LocaleStrings.getString(45), Command.OK, 1);
	public Command searchCommand = new Command(LocaleStrings.getString(0), Command.OK, 1);
	public Command acceptCommand = new Command(LocaleStrings.getString(4), Command.ITEM, 1);
	public Command rejectCommand = new Command(LocaleStrings.getString(6), Command.ITEM, 2);
	public Command blockCommand = new Command(LocaleStrings.getString(5), Command.ITEM, 3);
	/**
	 * Same label as saveCommand but a separate object, so commandAction can route the two forms
	 * differently.
	 */
	public Command confirmCommand = new Command(LocaleStrings.getString(45), Command.OK, 1);

	public MainController owner;

	public FriendDialogs(MainController owner) {
		this.owner = owner;
	}

	public final void showAddFriendForm() {
		if (busy) {
			return;
		}
		busy = true;

		Form friendForm = new Form(LocaleStrings.getString(7));
		friendForm.append(LocaleStrings.getString(8));
		// Numeric only and at most 10 characters; parsing happens when searchCommand fires.
		uinInput = new TextField("", "", 10, TextField.NUMERIC);
		friendForm.append(uinInput);
		friendForm.addCommand(searchCommand);
		friendForm.addCommand(okCommand);
		friendForm.setCommandListener(this);
		
		owner.screen.pushScreen(friendForm, true);
	}

	public final void lookupUser(long uin) {
		if (busy) {
			return;
		}
		busy = true;

		String errorReason = null;
		boolean canFind = true;
		// Statuses 2, 3 and 4 abort with an alert; 1 and any other value fall through and the
		// lookup proceeds.
		switch (MainController2.getFriendStatus(uin)) {
		case 2:
			canFind = false;
			errorReason = LocaleStrings.getString(11);
			break;
		case 3:
			canFind = false;
			errorReason = LocaleStrings.getString(9);
			break;
		case 4:
			canFind = false;
			errorReason = LocaleStrings.getString(10);
			break;
		case 1:
			break;
		}

		if (!canFind) {
			// busy is released here because no form is pushed on failure.
			busy = false;
			owner.screen.showAlert(new Alert(LocaleStrings
					.getString(12), errorReason, null, AlertType.INFO));
			return;
		}
		// Recorded only once the lookup proceeds, so later results are matched to this uin.
		linkman = uin;

		Form addForm = new Form(LocaleStrings.getString(7));
		addForm.append(LocaleStrings.getFormattedString(13,
				new String[] {String.valueOf(linkman)}));
		addForm.append(LocaleStrings.getString(119));
		addForm.addCommand(okCommand);
		addForm.setCommandListener(this);
		
		owner.screen.pushScreen(addForm, true);
	}

	/**
	 * Opened from handleMessage for priority 6 with the sender uin and message text.
	 */
	private void showFriendRequest(long uin, String message) {
		if (busy) {
			return;
		}
		busy = true;

		linkman = uin;
		Form requestForm = new Form(LocaleStrings.getString(14));
		requestForm.append(String.valueOf(linkman)
				+ LocaleStrings.getString(15) + message);
		requestForm.addCommand(acceptCommand);
		requestForm.addCommand(rejectCommand);
		requestForm.addCommand(blockCommand);
		requestForm.addCommand(backCommand);
		requestForm.setCommandListener(this);

		owner.screen.pushScreen(requestForm, true);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c.equals(backCommand) || c.equals(okCommand)) {
			busy = false;
			owner.screen.popScreen();
		} else if (c.equals(saveCommand)){
			busy = false;
			MainController2.setFriendName(linkman, remarkInput.getString());
			owner.screen.popScreen();
		}else if (c.equals(searchCommand)) {
			long targetUin = MiscUtils.parseQq(uinInput.getString());
			// A non-positive parse result shows an error over the form; busy stays set, so the
			// search form remains the open flow.
			if (targetUin <= 0) {
				owner.screen.showAlert(new
						Alert(LocaleStrings.getString(16), LocaleStrings.getString(17),
								null, AlertType.ERROR));
			} else {
				// The search form is popped and busy cleared before lookupUser, which would
				// otherwise return at its busy check.
				owner.screen.pop();
				busy = false;
				lookupUser(targetUin);
			}
		} else if (c.equals(acceptCommand)) {
			busy = false;
			// Accept and reject both call removeFriend for linkman; reject then reopens the lookup
			// flow for the same uin.
			MainController2.removeFriend(linkman);
			owner.screen.popScreen();
		} else if (c.equals(rejectCommand)) {
			busy = false;
			MainController2.removeFriend(linkman);
			// busy must already be false here, or lookupUser returns early.
			owner.screen.pop();
			lookupUser(linkman);
		} else if (c.equals(blockCommand)) {
			// busy stays set; the confirm or dismiss command on the new form clears it.
			Form blockForm = new Form(LocaleStrings
					.getString(18));
			blockForm.append(LocaleStrings.getFormattedString(
					19, new String[] {String.valueOf(linkman)}));
			remarkInput = new TextField("", "", 15, TextField.ANY);
			blockForm.append(remarkInput);
			blockForm.addCommand(confirmCommand);
			blockForm.addCommand(okCommand);
			blockForm.setCommandListener(this);
			
			owner.screen.pop();
			owner.screen.pushScreen(blockForm, true);
		}else if (c.equals(confirmCommand)) {
			busy = false;
			owner.screen.popScreen();
			// The screen is popped first, but remarkInput still refers to the field just read.
			MainController2.setFriendNote(linkman,  remarkInput.getString());
		}
	}

	public final void handleResult(short resultType, long uin) {
		// Results count only while a flow is open for the same uin; codes other than 2, 3 and 4
		// are ignored. Each handled code replaces the top form, and busy stays set until that form
		// is dismissed.
		if (busy && uin == linkman) {
			switch (resultType) {
			case 3:
				Form addFailForm = new Form(LocaleStrings.getString(7));
				addFailForm.append(LocaleStrings.getFormattedString(21,
						new String[] {String.valueOf(uin)}));
				addFailForm.addCommand(backCommand);
				addFailForm.setCommandListener(this);
				
				owner.screen.pop();
				owner.screen.pushScreen(addFailForm, true);
				break;
			case 2:
				Form addSuccessForm = new Form(LocaleStrings
						.getString(7));
				addSuccessForm.append(LocaleStrings.getFormattedString(20,
						new String[] {String.valueOf(uin)}));
				addSuccessForm.addCommand(backCommand);
				addSuccessForm.setCommandListener(this);
				
				owner.screen.pop();
				owner.screen.pushScreen(addSuccessForm, true);
				break;
			case 4:
				Form remarkForm = new Form(LocaleStrings
						.getString(18));
				remarkForm.append(String.valueOf(uin) + LocaleStrings
						.getString(22));
				remarkForm.append(LocaleStrings.getString(23));
				remarkInput = new TextField("", "", 15, TextField.ANY);
				remarkForm.append(remarkInput);
				remarkForm.addCommand(saveCommand);
				remarkForm.addCommand(okCommand);
				remarkForm.setCommandListener(this);
				
				owner.screen.pop();
				owner.screen.pushScreen(remarkForm, true);
			}
		}
	}

	public final void handleMessage(MessageRecord message) {
		// groupId is shown as the sender and, for priority 6, passed on as the requester uin;
		// other priorities are ignored.
		switch (message.priority) {
			case 0: {
				showMessageForm(LocaleStrings.getString(26), message.groupId + LocaleStrings.getString(25) + message.content);
				break;
			}
			case 1: {
				showMessageForm(LocaleStrings.getString(12), message.groupId + LocaleStrings.getString(24) + message.content);
				break;
			}
			case 6: {
				showFriendRequest(message.groupId, message.content);
				break;
			}
			case 7: {
				showMessageForm("系统消息", message.groupId + "将你添加为好友");
				break;
			}
		}
	}
	
	/**
	 * Plain notice with only the back command; it neither checks nor sets busy.
	 */
	private void showMessageForm(String title, String message) {
		Form friendForm = new Form(title);
		friendForm.append(message);
		friendForm.addCommand(backCommand);
		friendForm.setCommandListener(this);
		
		owner.screen.pushScreen(friendForm, true);
	}

	/**
	 * Opens the remark form without checking busy, and it does not set busy either.
	 */
	public final void showBindForm(long uin) {
		linkman = uin;
		Form bindForm = new Form(LocaleStrings.getString(18));
		bindForm.append(String.valueOf(uin) + LocaleStrings.getString(22));
		bindForm.append(LocaleStrings.getString(23));
		remarkInput = new TextField("", "", 15, TextField.ANY);
		bindForm.append(remarkInput);
		bindForm.addCommand(saveCommand);
		bindForm.addCommand(okCommand);
		bindForm.setCommandListener(this);
		
		owner.screen.pushScreen(bindForm, true);
	}

}
