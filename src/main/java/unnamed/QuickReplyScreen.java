/*
 * Drives several phone screens from one object: an SMS form for following a contact, a contact
 * remark editor, a phrase list editor capped at 10 entries, the user's own profile editor, and an
 * auto-reply list with a fixed first entry. Most forms and commands are built once in the
 * constructor, while the contact and message forms are rebuilt on each show. Both commandAction
 * methods dispatch by comparing command identity. The shared selectedIndex carries the entry being
 * edited from a list to its edit form. Results are stored through MainController2, and SMS sending
 * runs on a separate thread through run().
 */
package unnamed;

import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class QuickReplyScreen implements CommandListener, Runnable, ItemCommandListener {
  /**
   * Index 0 is an empty choice, and firstGroup's selected index is stored directly as vipFlag, so
   * stored values 0–12 map to these positions.
   */
  private final String[] typeOptions = {"", LocaleStrings.getString(154), LocaleStrings.getString(155),
      LocaleStrings.getString(156), LocaleStrings.getString(157), LocaleStrings.getString(158),
      LocaleStrings.getString(159), LocaleStrings.getString(160), LocaleStrings.getString(161),
      LocaleStrings.getString(162), LocaleStrings.getString(163), LocaleStrings.getString(164),
      LocaleStrings.getString(165)};
  /**
   * Options for secondGroup, whose selected index is stored as vipLevel. Like typeOptions, it has
   * 13 positions.
   */
  private final String[] statusOptions = {"", LocaleStrings.getString(142), LocaleStrings.getString(143),
      LocaleStrings.getString(144), LocaleStrings.getString(145), LocaleStrings.getString(146),
      LocaleStrings.getString(147), LocaleStrings.getString(148), LocaleStrings.getString(149),
      LocaleStrings.getString(150), LocaleStrings.getString(151), LocaleStrings.getString(152),
      LocaleStrings.getString(153)};
  /**
   * Options for typeGroup, whose selected index (0 or 1) is stored as constellation.
   */
  private final String[] yesNoOptions = {LocaleStrings.getString(105), LocaleStrings.getString(106)};
  private MainController controller;
  private Form friendForm;
  private Command backCommand;
  private Command saveCommand;
  private Command sendSmsCommand;
  private Command saveListCommand;
  private Command addPhraseCommand;
  private Command editPhraseCommand;
  private Command deletePhraseCommand;
  private Command replacePhraseCommand;
  private Command addNewPhraseCommand;
  private TextField editField;
  private List phraseList;
  private Form editPhraseForm;
  private TextField editPhraseField;
  private Form addPhraseForm;
  private TextField addPhraseField;
  private Form profileForm;
  private ChoiceGroup typeGroup;
  private ChoiceGroup firstGroup;
  private ChoiceGroup secondGroup;
  private TextField nameField;
  private TextField areaField;
  private TextField ageField;
  private TextField signatureField;
  private TextBox descriptionBox;
  private StringItem descriptionItem;
  private StringItem infoItem;
  private Command saveDescCommand;
  private Command saveProfileCommand;
  private Command cancelCommand;
  private Command editDescCommand;
  /**
   * Set by showProfile and cleared by the back command. refreshProfile rebuilds the profile screen
   * only while this is true.
   */
  private boolean profileOpen;
  private List autoReplyList;
  private Command backAutoCommand;
  private Command setAutoReplyCommand;
  private Command editAutoCommand;
  private Command addAutoCommand;
  private Command deleteAutoCommand;
  private TextBox autoReplyBox;
  private Command saveAutoReplyCommand;
  /**
   * Copied from showAutoReplies. It decides whether the back command is offered and whether
   * selecting a list entry applies it as the reply or opens it for editing.
   */
  private boolean autoReplyEnabled;
  /**
   * Carries the list position from a list screen to the form that edits it. For the auto-reply
   * list, a value equal to the list size means the saved text is appended as a new entry.
   */
  private int selectedIndex;
  private Friend currentContact;
  private ContactSnapshot currentProfile;
  /**
   * The destination and body are written by sendSms before the worker thread starts, and
   * sendSmsNow reads them on that thread.
   */
  private String smsNumber;
  private String smsText;
  private String smsAddress;

  /**
   * Command types follow MIDP: 2 is BACK, 1 is SCREEN, 4 is OK. backCommand and saveListCommand
   * share a label but are separate objects, so commandAction can tell them apart: back only pops,
   * while saveList also stores the phrases.
   */
  public QuickReplyScreen(MainController mediator) {
    this.backCommand = new Command(LocaleStrings.getString(1), 2, 1);
    this.saveListCommand = new Command(LocaleStrings.getString(1), 2, 1);
    this.saveCommand = new Command(LocaleStrings.getString(128), 1, 1);
    this.sendSmsCommand = new Command(LocaleStrings.getString(129), 1, 1);
    this.addPhraseCommand = new Command(LocaleStrings.getString(270), 1, 2);
    this.editPhraseCommand = new Command(LocaleStrings.getString(276), 1, 1);
    this.deletePhraseCommand = new Command(LocaleStrings.getString(271), 1, 3);
    this.replacePhraseCommand = new Command(LocaleStrings.getString(44), 1, 1);
    // Shares its label with replacePhraseCommand but is a separate object, so adding a phrase is
    // never handled as replacing one.
    this.addNewPhraseCommand = new Command(LocaleStrings.getString(44), 1, 1);
    this.editPhraseForm = new Form("编辑常用语");
    // Holds at most 15 characters with the ANY constraint (0). The add form's field below uses the
    // same limits.
    this.editPhraseField = new TextField(LocaleStrings.getString(274), "", 15, 0);
    this.addPhraseForm = new Form("添加常用语");
    this.addPhraseField = new TextField(LocaleStrings.getString(274), "", 15, 0);
    this.saveDescCommand = new Command(LocaleStrings.getString(128), 1, 1);
    this.saveProfileCommand = new Command(LocaleStrings.getString(128), 1, 1);
    this.cancelCommand = new Command(LocaleStrings.getString(1), 2, 1);
    this.editDescCommand = new Command(LocaleStrings.getString(276), 1, 1);
    this.profileOpen = false;
    this.backAutoCommand = new Command(LocaleStrings.getString(1), 2, 1);
    this.setAutoReplyCommand = new Command("设为自动回复", 1, 1);
    this.editAutoCommand = new Command(LocaleStrings.getString(276), 1, 1);
    this.addAutoCommand = new Command(LocaleStrings.getString(270), 1, 1);
    this.deleteAutoCommand = new Command(LocaleStrings.getString(271), 1, 1);
    this.saveAutoReplyCommand = new Command(LocaleStrings.getString(44), 4, 1);
    this.autoReplyEnabled = false;
    this.selectedIndex = 0;
    this.smsNumber = "1700";
    this.smsText = "";
    this.smsAddress = "";
    this.controller = mediator;
    // Must run last, because buildForms appends and wires the objects created above.
    this.buildForms();
  }

  /**
   * Builds the reusable screens once. Every form registers this object as its listener, so all
   * their commands reach commandAction.
   */
  private void buildForms() {
    this.editPhraseForm.append(this.editPhraseField);
    this.editPhraseForm.addCommand(this.replacePhraseCommand);
    this.editPhraseForm.addCommand(this.backCommand);
    this.editPhraseForm.setCommandListener(this);
    this.addPhraseForm.append(this.addPhraseField);
    this.addPhraseForm.addCommand(this.addNewPhraseCommand);
    this.addPhraseForm.addCommand(this.backCommand);
    this.addPhraseForm.setCommandListener(this);
    this.profileForm = new Form("修改个人资料");
    // ChoiceGroup type 4 is POPUP. The option arrays were filled at field initialization, before
    // the constructor body ran.
    this.typeGroup = new ChoiceGroup(LocaleStrings.getString(111), 4, this.yesNoOptions, null);
    this.firstGroup = new ChoiceGroup(LocaleStrings.getString(137), 4, this.typeOptions, null);
    this.secondGroup = new ChoiceGroup(LocaleStrings.getString(138), 4, this.statusOptions, null);
    this.nameField = new TextField(LocaleStrings.getString(29), "", 12, 0);
    // Limited to 3 characters with the NUMERIC constraint (2), so values stay small enough for
    // Short.parseShort in the save branch.
    this.ageField = new TextField(LocaleStrings.getString(112), "", 3, 2);
    this.areaField = new TextField(LocaleStrings.getString(133), "", 12, 0);
    this.signatureField = new TextField(LocaleStrings.getString(139), "", 20, 0);
    this.descriptionItem = new StringItem(new StringBuffer().append(LocaleStrings.getString(131)).append(": ").toString(), "\n");
    // Activating the description item calls commandAction(Command, Item), which opens
    // descriptionBox with the current text.
    this.descriptionItem.setDefaultCommand(this.editDescCommand);
    this.descriptionItem.setItemCommandListener(this);
    StringBuffer sb = new StringBuffer();
    sb.append(LocaleStrings.getString(28));
    sb.append(": ");
    this.infoItem = new StringItem(sb.toString(), "\n");
    this.profileForm.append(this.infoItem);
    this.profileForm.append(this.nameField);
    this.profileForm.append(this.descriptionItem);
    this.profileForm.append(this.typeGroup);
    this.profileForm.append(this.areaField);
    this.profileForm.append(this.ageField);
    this.profileForm.append(this.signatureField);
    this.profileForm.append(this.secondGroup);
    this.profileForm.append(this.firstGroup);
    this.profileForm.addCommand(this.backCommand);
    this.profileForm.addCommand(this.saveProfileCommand);
    this.profileForm.setCommandListener(this);
    // The description editor accepts up to 100 characters, unlike the 12- or 20-character limits
    // on the inline fields.
    this.descriptionBox = new TextBox(LocaleStrings.getString(131), "", 100, 0);
    this.descriptionBox.addCommand(this.cancelCommand);
    this.descriptionBox.addCommand(this.saveDescCommand);
    this.descriptionBox.setCommandListener(this);
    // List type 3 is IMPLICIT, so choosing an entry fires List.SELECT_COMMAND, which commandAction
    // tells apart from the phrase list's by checking the displayable.
    this.autoReplyList = new List("修改自动回复", 3);
    this.autoReplyList.addCommand(this.addAutoCommand);
    this.autoReplyList.addCommand(this.setAutoReplyCommand);
    this.autoReplyList.addCommand(this.editAutoCommand);
    this.autoReplyList.addCommand(this.deleteAutoCommand);
    this.autoReplyList.addCommand(this.backAutoCommand);
    this.autoReplyList.setCommandListener(this);
    this.autoReplyBox = new TextBox("离开自动回复", "", 15, 0);
    this.autoReplyBox.addCommand(this.saveAutoReplyCommand);
    this.autoReplyBox.addCommand(this.cancelCommand);
    this.autoReplyBox.setCommandListener(this);
  }

  /**
   * Stores the contact so that sendSmsCommand can later send that contact's formatted uin.
   */
  public final void showFollowForm(Friend friend) {
    this.friendForm = new Form("关注好友");
    this.friendForm.append("关注此QQ好友，好友一上QQ（包括隐身上线）马上就会有短信通知你手机！随时随地和他/她在QQ上\"偶遇\".\n当前操作需要通过短信操作完成，选择取定将发送一条短信，请根据收到的短信提示完成操作！");
    this.friendForm.addCommand(this.backCommand);
    this.friendForm.addCommand(this.sendSmsCommand);
    this.friendForm.setCommandListener(this);
    this.currentContact = friend;
    this.controller.screen.pushScreen(this.friendForm, true);
  }

  /**
   * Builds a new form showing the contact's uin and nickname, with an 8-character editable field.
   */
  public final void showFriendForm(Friend friend) {
    this.friendForm = new Form(LocaleStrings.getString(126));
    this.friendForm.append(new StringBuffer().append(LocaleStrings.getString(28)).append(": ")
              .append(friend.uin).append("\n").toString());
    this.friendForm.append(new StringBuffer().append(LocaleStrings.getString(29)).append(": ")
              .append(friend.nickname).append("\n").toString());
    this.editField = new TextField(LocaleStrings.getString(130), "", 8, 0);
    String sig = friend.signature;
    // MIDP setString rejects text longer than the field's maximum size. A 10-character signature
    // is therefore cut to its first 8 characters, while null or shorter text is passed through
    // unchanged.
    this.editField.setString(sig != null && sig.length() > 8 ? sig.substring(0, 8) : sig);
    this.currentContact = friend;
    this.friendForm.append(this.editField);
    this.friendForm.addCommand(this.backCommand);
    this.friendForm.addCommand(this.saveCommand);
    this.friendForm.setCommandListener(this);
    this.controller.screen.pushScreen(this.friendForm, true);
  }

  /**
   * Builds a fresh list from the given strings on each call.
   */
  public final void showPhraseList(Vector phrases) {
    this.phraseList = new List("修改常用语", 3);
    for (int i = 0; i < phrases.size(); i++) {
      this.phraseList.append((String) phrases.elementAt(i), null);
    }
    // Add is offered only below 10 entries. Edit and delete are offered only when there is at
    // least one entry, since both read the selected index.
    if (this.phraseList.size() < 10) {
      this.phraseList.addCommand(this.addPhraseCommand);
    }
    if (phrases.size() != 0) {
      this.phraseList.addCommand(this.editPhraseCommand);
      this.phraseList.addCommand(this.deletePhraseCommand);
    }
    this.phraseList.addCommand(this.saveListCommand);
    this.phraseList.setCommandListener(this);
    this.controller.screen.pushScreen(this.phraseList, true);
  }

  /**
   * A null snapshot shows a message form with only a back command. Otherwise the shared
   * profileForm is filled. profileOpen is set in both cases.
   */
  public final void showProfile(ContactSnapshot snapshot) {
    this.friendForm = new Form("修改个人资料");
    if (snapshot == null) {
      this.friendForm.append(LocaleStrings.getString(27));
      this.friendForm.addCommand(this.backCommand);
      this.friendForm.setCommandListener(this);
      this.controller.screen.pushScreen(this.friendForm, true);
    } else {
      this.fillProfile(snapshot);
      this.controller.screen.pushScreen(this.profileForm, true);
    }
    this.profileOpen = true;
  }

  /**
   * Remembers the snapshot as currentProfile, which the save branches later modify in place.
   */
  private void fillProfile(ContactSnapshot snapshot) {
    this.currentProfile = snapshot;
    // When province is null, the item and the box keep whatever text they showed before.
    if (snapshot.province != null) {
      this.descriptionItem.setText(snapshot.province);
      this.descriptionBox.setString(snapshot.province);
    }
    // Shows the signed-in uin from MainController2, not the uin stored in the snapshot.
    this.infoItem.setText(new StringBuffer().append(MainController2.getCurrentUin()).toString());
    this.nameField.setString(snapshot.nickname);
    this.areaField.setString(snapshot.remark);
    this.ageField.setString(new StringBuffer().append(snapshot.age).toString());
    this.signatureField.setString(snapshot.email);
    // MIDP throws IndexOutOfBoundsException for an index outside the options, so constellation
    // must be 0–1, and vipFlag and vipLevel must each be 0–12.
    this.typeGroup.setSelectedIndex(snapshot.constellation, true);
    this.firstGroup.setSelectedIndex(snapshot.vipFlag, true);
    this.secondGroup.setSelectedIndex(snapshot.vipLevel, true);
  }

  private void showEditPhrase(String phrase) {
    this.editPhraseField.setString(phrase);
    this.controller.screen.pushScreen(this.editPhraseForm, true);
  }

  private void showAddPhrase() {
    this.controller.screen.pushScreen(this.addPhraseForm, true);
  }

  /**
   * The alert appears first, and the display then returns to the given screen when the alert is
   * dismissed.
   */
  public final void showAlert(Displayable screen, String text) {
    Alert alert = new Alert("");
    alert.setString(text);
    this.controller.screen.getDisplay().setCurrent(alert, screen);
  }

  /**
   * Does nothing until fillProfile has stored a profile. It redraws only when that profile belongs
   * to the signed-in uin and the editor is still open, replacing the top screen with the refilled
   * profileForm.
   */
  public final void refreshProfile() {
    if (this.currentProfile == null) {
      return;
    }
    if (this.currentProfile.uin == MainController2.getCurrentUin() && this.profileOpen) {
      this.friendForm.deleteAll();
      this.fillProfile(this.currentProfile);
      this.controller.screen.pop();
      this.controller.screen.pushScreen(this.profileForm, true);
    }
  }

  /**
   * Clears all five commands so updateAutoCommands can re-add only the ones that apply.
   */
  private void removeAutoCommands() {
    this.autoReplyList.removeCommand(this.addAutoCommand);
    this.autoReplyList.removeCommand(this.setAutoReplyCommand);
    this.autoReplyList.removeCommand(this.editAutoCommand);
    this.autoReplyList.removeCommand(this.deleteAutoCommand);
    this.autoReplyList.removeCommand(this.backAutoCommand);
  }

  /**
   * Example: with auto-reply off and 3 entries (the fixed one plus 2), the list gets set, edit,
   * delete and add, but no back. At 5 entries, add is no longer offered, because the size includes
   * the fixed entry.
   */
  private void updateAutoCommands() {
    this.removeAutoCommands();
    if (this.autoReplyEnabled) {
      this.autoReplyList.addCommand(this.backAutoCommand);
    }
    if (this.autoReplyList.size() > 0) {
      if (!this.autoReplyEnabled) {
        this.autoReplyList.addCommand(this.setAutoReplyCommand);
      }
      this.autoReplyList.addCommand(this.editAutoCommand);
      this.autoReplyList.addCommand(this.deleteAutoCommand);
    }
    if (this.autoReplyList.size() < 5) {
      this.autoReplyList.addCommand(this.addAutoCommand);
    }
  }

  /**
   * Rebuilds the list from scratch. A null or empty vector leaves only the fixed entry, so edit
   * and delete are still offered but refuse index 0.
   */
  public final void showAutoReplies(Vector replies, boolean enabled) {
    this.autoReplyEnabled = enabled;
    this.autoReplyList.deleteAll();
    this.removeAutoCommands();
    // entry 0 is the fixed "no reply" choice and cannot be edited
    this.autoReplyList.append("(无回复消息)", null);
    if (replies != null && replies.size() > 0) {
      for (int i = 0; i < replies.size(); i++) {
        this.autoReplyList.append((String) replies.elementAt(i), null);
      }
    }
    this.updateAutoCommands();
    this.controller.screen.pushScreen(this.autoReplyList, true);
  }

  /**
   * Branches are tested in order by command identity. SELECT_COMMAND is shared by both implicit
   * lists, so those branches also compare the displayable. Only a blank replacement or a blank new
   * phrase reaches the alert at the end; every other unmatched command returns silently.
   */
  public final void commandAction(Command cmd, Displayable displayable) {
    if (cmd == this.backCommand) {
      // The same back command sits on the contact, message, phrase-edit, phrase-add and profile
      // forms, so leaving any of them clears profileOpen.
      this.profileOpen = false;
      this.controller.screen.popScreen();
      ((Canvas) this.controller.screen).repaint();
      return;
    }
    if (cmd == this.saveCommand) {
      // The remark is handed to MainController2 and, after the form is popped, to the chat panel
      // for display.
      String remark = this.editField.getString();
      MainController2.findMember(this.currentContact, remark);
      this.controller.screen.popScreen();
      this.controller.chatPanel.updateDescription(this.currentContact, remark);
      return;
    }
    if (cmd == this.sendSmsCommand) {
      // Sends to a fixed destination with the contact's formatted uin as the body. The form pops
      // at once, without waiting for the thread or checking the returned flag.
      this.sendSms("170056", AppConfig.formatId(this.currentContact.uin));
      this.controller.screen.popScreen();
      return;
    }
    // Choosing a phrase behaves like the edit command. It records the index so the replace branch
    // knows which entry to overwrite.
    if (cmd == List.SELECT_COMMAND && displayable.equals(this.phraseList)) {
      this.selectedIndex = this.phraseList.getSelectedIndex();
      this.showEditPhrase(this.phraseList.getString(this.selectedIndex));
      return;
    }
    if (cmd == this.editPhraseCommand) {
      this.selectedIndex = this.phraseList.getSelectedIndex();
      this.showEditPhrase(this.phraseList.getString(this.selectedIndex));
      return;
    }
    if (cmd == this.replacePhraseCommand) {
      String text = this.editPhraseField.getString();
      // Text containing only whitespace skips the replacement, keeps the form open and falls
      // through to the alert at the end.
      if (text.trim().length() != 0) {
        // Deleting and then inserting at the same index replaces the entry in place, keeping its
        // position.
        this.phraseList.delete(this.selectedIndex);
        this.phraseList.insert(this.selectedIndex, text, null);
        this.editPhraseField.setString("");
        this.controller.screen.popScreen();
        return;
      }
    } else if (cmd == this.deletePhraseCommand) {
      this.selectedIndex = this.phraseList.getSelectedIndex();
      this.phraseList.delete(this.selectedIndex);
      // With no entries left, edit and delete are removed, since both read a selected index.
      if (this.phraseList.size() == 0) {
        this.phraseList.removeCommand(this.deletePhraseCommand);
        this.phraseList.removeCommand(this.editPhraseCommand);
      }
      if (this.phraseList.size() < 10) {
        // Removing before adding leaves exactly one add command, whether or not it was present
        // before.
        this.phraseList.removeCommand(this.addPhraseCommand);
        this.phraseList.addCommand(this.addPhraseCommand);
      }
      return;
    } else {
      if (cmd == this.addPhraseCommand) {
        this.showAddPhrase();
        return;
      }
      if (cmd == this.addNewPhraseCommand) {
        String newText = this.addPhraseField.getString();
        if (newText.trim().length() != 0) {
          this.phraseList.append(newText, null);
          this.addPhraseField.setString("");
          // Reaching the cap of 10 removes add. The add branch can only be reached while add was
          // offered, so the size never passes 10.
          if (this.phraseList.size() == 10) {
            this.phraseList.removeCommand(this.addPhraseCommand);
          }
          // Always true after an append. It re-adds edit and delete, which were missing if the
          // list had been empty before.
          if (this.phraseList.size() > 0) {
            this.phraseList.removeCommand(this.editPhraseCommand);
            this.phraseList.removeCommand(this.deletePhraseCommand);
            this.phraseList.addCommand(this.editPhraseCommand);
            this.phraseList.addCommand(this.deletePhraseCommand);
          }
          this.controller.screen.popScreen();
          return;
        }
      } else {
        // Collects the phrases in display order and stores them under group 7. The recent list
        // then reloads them from storage rather than from this vector.
        if (cmd == this.saveListCommand) {
          Vector phrases = new Vector();
          for (int i = 0; i < this.phraseList.size(); i++) {
            phrases.addElement(this.phraseList.getString(i));
          }
          MainController2.setGroupMembers(7, phrases);
          this.controller.recentList.setPhrases(MainController2.getGroupMembers(7));
          this.controller.screen.popScreen();
          return;
        }
        // Updates the item and the stored profile's province directly, so the later profile save
        // reads the same text back from the item.
        if (cmd == this.saveDescCommand) {
          String desc = this.descriptionBox.getString();
          this.descriptionItem.setText(desc);
          this.currentProfile.province = desc;
          MainController2.stopTimers();
          this.controller.screen.popScreen();
          return;
        }
        // The age is parsed first, so a value such as "abc" shows an alert and leaves every
        // profile field unchanged, while "25" is stored as 25.
        if (cmd == this.saveProfileCommand) {
          short age;
          try {
            age = Short.parseShort(this.ageField.getString());
          } catch (NumberFormatException e) {
            this.showAlert(displayable, LocaleStrings.getString(275));
            return;
          }
          // The popup indices are narrowed to the stored field types. The largest index, 12, fits
          // in a byte.
          this.currentProfile.constellation = (short) this.typeGroup.getSelectedIndex();
          this.currentProfile.vipFlag = (byte) this.firstGroup.getSelectedIndex();
          this.currentProfile.vipLevel = (byte) this.secondGroup.getSelectedIndex();
          this.currentProfile.nickname = this.nameField.getString();
          this.currentProfile.remark = this.areaField.getString();
          // A blank or non-numeric age was rejected above, before any field was changed.
          this.currentProfile.age = age;
          this.currentProfile.province = this.descriptionItem.getText();
          this.currentProfile.email = this.signatureField.getString();
          MainController2.startTimers();
          return;
        }
        if (cmd == this.editDescCommand) {
          this.descriptionBox.setString(this.descriptionItem.getText());
          this.controller.screen.pushScreen(this.descriptionBox, true);
          return;
        }
        if (cmd == this.cancelCommand) {
          this.controller.screen.popScreen();
          return;
        }
        // Setting the index to the current size marks the edit as a new entry, so
        // saveAutoReplyCommand appends instead of replacing.
        if (cmd == this.addAutoCommand) {
          this.selectedIndex = this.autoReplyList.size();
          this.autoReplyBox.setString("");
          this.controller.screen.pushScreen(this.autoReplyBox, true);
          return;
        }
        if (cmd == this.editAutoCommand) {
          this.selectedIndex = this.autoReplyList.getSelectedIndex();
          String sel = this.autoReplyList.getString(this.selectedIndex);
          // Entry 0 is the fixed entry, so it shows an alert instead of opening the editor.
          if (this.selectedIndex == 0) {
            this.showAlert(this.autoReplyList, "对不起，此选项不能编辑");
          } else {
            this.autoReplyBox.setString(sel);
            this.controller.screen.pushScreen(this.autoReplyBox, true);
          }
          return;
        }
        if (cmd == List.SELECT_COMMAND && displayable.equals(this.autoReplyList)) {
          this.selectedIndex = this.autoReplyList.getSelectedIndex();
          String sel = this.autoReplyList.getString(this.selectedIndex);
          // With auto-reply off, choosing an entry applies it: the fixed entry applies an empty
          // reply. The user entries from index 1 onward are stored under group 6 before popping.
          // With auto-reply on, choosing an entry opens it for editing, as the edit command does.
          if (!this.autoReplyEnabled) {
            if (this.selectedIndex == 0) {
              this.saveDefaultReply("");
            } else {
              this.saveDefaultReply(sel);
            }
            Vector inviteList = new Vector();
            for (int i = 1; i < this.autoReplyList.size(); i++) {
              inviteList.addElement(this.autoReplyList.getString(i));
            }
            MainController2.setGroupMembers(6, inviteList);
            this.controller.screen.popScreen();
          } else if (this.selectedIndex == 0) {
            this.showAlert(this.autoReplyList, "对不起，此选项不能编辑");
          } else {
            this.autoReplyBox.setString(sel);
            this.controller.screen.pushScreen(this.autoReplyBox, true);
          }
          return;
        }
        if (cmd == this.deleteAutoCommand) {
          this.selectedIndex = this.autoReplyList.getSelectedIndex();
          // Index 0 cannot be deleted. Other deletions change only the list, and nothing is stored
          // until back, set or select.
          if (this.selectedIndex == 0) {
            this.showAlert(this.autoReplyList, "对不起，此选项不能编辑");
          } else {
            this.autoReplyList.delete(this.selectedIndex);
          }
          return;
        }
        // Stores the user entries (index 1 onward) under group 6 without changing the applied
        // reply.
        if (cmd == this.backAutoCommand) {
          Vector inviteList = new Vector();
          for (int i = 1; i < this.autoReplyList.size(); i++) {
            inviteList.addElement(this.autoReplyList.getString(i));
          }
          MainController2.setGroupMembers(6, inviteList);
          this.controller.screen.popScreen();
          return;
        }
        // Applies the chosen entry and stores the list, as selecting does when auto-reply is off.
        if (cmd == this.setAutoReplyCommand) {
          this.selectedIndex = this.autoReplyList.getSelectedIndex();
          String sel = this.autoReplyList.getString(this.selectedIndex);
          if (this.selectedIndex == 0) {
            this.saveDefaultReply("");
          } else {
            this.saveDefaultReply(sel);
          }
          Vector skipList = new Vector();
          for (int i = 1; i < this.autoReplyList.size(); i++) {
            skipList.addElement(this.autoReplyList.getString(i));
          }
          MainController2.setGroupMembers(6, skipList);
          this.controller.screen.popScreen();
          return;
        }
        if (cmd == this.saveAutoReplyCommand) {
          String text = this.autoReplyBox.getString();
          // Only an empty string is rejected; this check does not trim the text.
          if (text.length() > 0) {
            // An index equal to the size was set by the add command, so the text is appended. Any
            // other index replaces that entry in place.
            if (this.selectedIndex == this.autoReplyList.size()) {
              this.autoReplyList.append(text, null);
            } else {
              this.autoReplyList.delete(this.selectedIndex);
              this.autoReplyList.insert(this.selectedIndex, text, null);
            }
            // The size may have changed, so the commands are rebuilt. For example, adding a fifth
            // entry removes add.
            this.updateAutoCommands();
            this.controller.screen.popScreen();
          } else {
            this.showAlert(displayable, LocaleStrings.getString(275));
          }
          return;
        }
        return;
      }
    }
    // Reached only when a replacement or new phrase was blank.
    this.showAlert(displayable, LocaleStrings.getString(275));
  }

  /**
   * Handles the description item's default command, opening the description box filled with the
   * item's current text.
   */
  public final void commandAction(Command cmd, Item item) {
    if (cmd == this.editDescCommand) {
      this.descriptionBox.setString(this.descriptionItem.getText());
      this.controller.screen.pushScreen(this.descriptionBox, true);
    }
  }

  /**
   * An empty string is passed when the fixed entry is chosen.
   */
  private void saveDefaultReply(String text) {
    MainController2.setRoomName(text);
  }

  /**
   * Body of the thread started by sendSms.
   */
  public final void run() {
    this.sendSmsNow();
  }

  /**
   * Rejects destinations longer than 20 characters or containing anything other than ASCII digits,
   * and returns false without sending. A true result means only that the sending thread was
   * started, not that the message was delivered. For example, "170056" has 6 digits and is
   * accepted.
   */
  public final boolean sendSms(String dest, String body) {
    if (dest.length() <= 20 && QuickReplyScreen.isDigits(dest)) {
      this.smsNumber = dest;
      this.smsText = body;
      Thread t = new Thread(this);
      t.start();
      return true;
    }
    return false;
  }

  private void sendSmsNow() {
    MessageConnection conn = null;
    try {
      this.smsAddress = new StringBuffer().append("sms://").append(this.smsNumber).toString();
      conn = (MessageConnection) Connector.open(this.smsAddress);
      TextMessage msg = (TextMessage) conn.newMessage("text");
      TextMessage tmp = msg;
      msg.setPayloadText(this.smsText);
      if (this.smsAddress != null) {
        tmp.setAddress(this.smsAddress);
      }
      conn.send(tmp);
    } catch (Exception e) {
    } finally {
      if (conn != null) {
        try {
          conn.close();
        } catch (Exception e) {
        }
      }
    }
  }

  /**
   * Checks each UTF-8 byte against 48–57, the ASCII codes for '0' to '9'. Multi-byte characters
   * encode to bytes outside that range, so they fail the check.
   */
  private static boolean isDigits(String text) {
    try {
      byte[] bytes = text.getBytes("UTF-8");
      for (int i = 0; i < bytes.length; i++) {
        Byte b = new Byte(bytes[i]);
        if (b.byteValue() < 48 || b.byteValue() > 57) {
          return false;
        }
      }
      return true;
    } catch (Exception e) {
      return false;
    }
  }
}
