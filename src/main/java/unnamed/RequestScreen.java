package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * The condition search for people (menu command 29): a province list, then a locked ListScreen
 * that setList fills with the Friends of the search reply and unlocks.
 */
public final class RequestScreen implements CommandListener, PhraseActionListener {
    private MainController app;
    private List provinceList;
    private Command backCommand;
    private ListScreen resultList;

    public RequestScreen(MainController app) {
        this.app = app;
        this.provinceList = new List(LocaleStrings.getString(115), List.IMPLICIT, MainController2.provinceNames, null);
        this.backCommand = new Command("\u8fd4\u56de", Command.BACK, 1);
        this.provinceList.addCommand(this.backCommand);
        this.provinceList.setCommandListener(this);
    }

    public final void show() {
        this.app.screen.pushScreen(this.provinceList, true);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.backCommand) {
            this.app.screen.popScreen();
            return;
        }
        if (command == List.SELECT_COMMAND) {
            this.search(this.provinceList.getSelectedIndex());
        }
    }

    /**
     * The province index is sent as the first value of the search request (cmd 91); the reply
     * arrives through BuddyAssistantController and ChatTabScreen.setList.
     */
    private void search(int province) {
        PopupMenu menu = new PopupMenu(this.app.screen);
        menu.addEntry(new MenuItem(LocaleStrings.getString(109), 301, this, 0));
        menu.addEntry(new MenuItem(LocaleStrings.getString(57), 53, this, 0));
        // Each search gets a fresh, empty result list, and setList only ever fills this latest
        // one.
        this.resultList = new ListScreen(this.app, MainController2.provinceNames[province], menu, new Vector());
        // Stays locked until setList delivers the reply.
        this.resultList.locked = true;
        this.app.screen.setScene(this.resultList, true);
        // The province index, cast to short, goes out as the search request's first value.
        MainController2.updateMemberFlags((short) province, (short) 0, (short) 0, false);
    }

    /**
     * Results that arrive after the result list was closed are dropped.
     */
    public final void setList(Vector list) {
        // A list that was closed, or a search never started, drops the reply.
        if (this.resultList == null || !this.resultList.active) {
            return;
        }
        this.resultList.items = list;
        this.resultList.locked = false;
    }

    public final void onAction(int action) {
        Friend friend = this.resultList.getSelected();
        // An empty result list, or one with no selection, offers nothing to act on.
        if (friend == null) {
            return;
        }
        // These action ids match the two menu entries built in search.
        switch (action) {
            case 301:
                this.app.friendRequests.lookupUser(friend.uid);
                return;
            case 53:
                this.app.chatPanel.showRecord(friend);
                return;
        }
    }
}
