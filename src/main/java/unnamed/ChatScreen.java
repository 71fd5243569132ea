/*
 * Shows one friend or group conversation with its message list, input bar, toolbar and menus. A
 * window of at most 20 ChatItems, oldest first, is built from the session's records. itemOffsets
 * holds each item's first line, scrollOffset the top line shown and visibleCount the lines that
 * fit, and every insert, removal or re-render keeps the three consistent. Keys enter through
 * onKeyAction and go to the current mode's handler, while menu entries, toolbar icons and several
 * keys end in onAction with a numeric id. File items are re-rendered from MainController2 transfer
 * state on each paint. openFriendChat or openGroupChat must run before the screen is shown.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

/**
 * Acts as the CommandListener for its own TextBox, phrase List and test Form, and as the
 * PhraseActionListener given to every MenuItem it creates, so both command callbacks and menu
 * choices arrive here.
 */
public final class ChatScreen extends Widget implements CommandListener, PhraseActionListener
{
    /**
     * Pixel gap subtracted, together with a 7-pixel allowance for the scroll bar, from the widths
     * of messageArea and fileArea in initLayout.
     */
    private int margin	= 2;

    /**
     * Soft-key labels from LocaleStrings. leftKeyLabel and rightKeyLabel go to the status bar in
     * most modes. titleLabel names closeCommand and the left key of the exit confirmation.
     * actionLabel names the cancel-transfer menu entry and the right key of that confirmation.
     */
    private final String leftKeyLabel	= LocaleStrings.getString(30);
    private final String rightKeyLabel  = LocaleStrings.getString(1);
    private final String titleLabel     = LocaleStrings.getString(0);
    private final String actionLabel    = LocaleStrings.getString(2);

    /**
     * The mode and action values share one int space with onAction pages and menu ids. MODE_*
     * values are held in mode. SESSION_* values are both the sessionType and the page numbers
     * passed to onAction. ACTION_* values are the ids given to menu entries, which come back
     * through onAction. Keep new values distinct from those already in use.
     */
    private static final int
            MODE_CHAT	= 0,		// 聊天
            MODE_TOOLBAR= 1,    // 工具栏
            MODE_MESSAGE= 2,    // 选择消息
            MODE_VIDEO	= 3,		// 查看消息全文
            MODE_PIC	= 4,		// 图片预览
            MODE_EDIT	= 5,		// 编辑消息
            SESSION_FRIEND		= 200,	// 好友聊天会话
            SESSION_GROUP		= 201,	// 群聊天会话
            MODE_FILE	= 8,    // 拍照
            MODE_NOFILE = 7,    // 录音
            MODE_EIXT	= 9,		// 退出确认
            ACTION_PHRASE	= 1001,
            ACTION_INPUT	= 219,
            ACTION_SELECT	= 209,
            ACTION_COPY		= 210,
            ACTION_RESET	= 217,
            ACTION_VIDEO	= 221,
            ACTION_DELETE_FILE				= 223,
            ACTION_SEND						= 202,
            ACTION_PHRASES				= 203,
            ACTION_FILE					= 204,
            ACTION_VOICE				= 205,
            ACTION_VIDEO_MESSAGE		= 206,
            ACTION_CHAT_HISTORY			= 207,
            ACTION_FILE_MESSAGE			= 220,
            ACTION_DISCARD_FILE_TRANSFER = 222,
            ACTION_ACCEPT_TO_RECEIVE_FILE = 224;

    /**
     * Built-in phrases that setPhrases copies into phrases whenever the supplied vector is null or
     * empty.
     */
    public static final String quickPhrases[] =
        {
            "喂 ",
            "好的",
            "手机打字比较慢",
            "是的",
            "稍等",
            "很高兴认识你！",
            "我要下线了，Bye。",
            "我在用手机软件版的QQ。"
        };

    /**
     * Loaded on first use by drawNoFileIcon; if the resource can't be read it stays null and
     * loading is tried again on the next call.
     */
    private Image placeholderImage = null;
    private MainController host;
    /**
     * One of the MODE_* values. It selects the key handler in onKeyAction and the drawing path in
     * paint, and ChatScreenCamera sets it back to MODE_CHAT through setMode.
     */
    private int mode;
    /**
     * Set true by openFriendChat and openGroupChat and false by closeChat; while false, incoming
     * messages and media chunks are ignored.
     */
    public boolean active;
    private final Font baseFont = TextRenderer.titleFont;
    private Font labelFont;
    /**
     * Holds MainController2.getCurrentUin() for the open session; a record whose groupId equals it
     * is treated as the user's own message by createItem, formatMessageText and getSenderName.
     */
    private long myUserId;
    private String myNickname;
    /**
     * Opening a session sets the other kind's field to null, so sessionType tells which of
     * friendSession and groupSession is in use.
     */
    private Friend friendSession;
    private ChatUser groupSession;
    /**
     * SESSION_FRIEND or SESSION_GROUP once a session is open, 0 before. It decides sender names,
     * toolbar icons, menu entries and which record vector drafts and copied text come from.
     */
    public int sessionType;
    /**
     * The loaded ChatItems, oldest first. prependMessage and appendItem cap them at 20, the length
     * of itemOffsets.
     */
    private Vector messageItems;
    /**
     * Record vector of the open session. loadMessages, selectPrevItem, loadSelectedItem and
     * ACTION_SELECT all treat element 0 as the newest record, so item i maps to record size-1-i
     * while the window ends at the newest record.
     */
    private Vector messageList;
    /**
     * Records in messageList not yet turned into items. selectPrevItem loads the next older one
     * when the user moves above the first item. The scroll bar adds this count so its position
     * covers the whole history.
     */
    private int pendingCount;
    /**
     * Index into messageItems of the highlighted item, kept in range by appendItem, scrollTo and
     * the select methods.
     */
    private int selectedIndex;
    /**
     * Number of rows of itemHeight pixels that fit in messageArea, recomputed when a video strip
     * shrinks or restores the area.
     */
    private int visibleCount;
    /**
     * itemOffsets[i] is the line at which item i starts, so itemOffsets[i+1] equals itemOffsets[i]
     * plus getItemLines of item i. Its length of 20 matches the item cap.
     */
    private int[] itemOffsets;
    /**
     * Line shown at the top of messageArea; item i is drawn at messageArea.top + (itemOffsets[i] -
     * scrollOffset) * lineHeight.
     */
    private int scrollOffset;
    /**
     * Set true when a session opens; handleMessageSelectKey checks it before leaving the list or
     * clearing hasNewMessage.
     */
    private boolean atBottom;
    /**
     * Set when a message arrives during MODE_MESSAGE and the newest item reaches below the view.
     * paint then draws belowImage at the bottom of messageArea, and drawHint changes its text.
     */
    private boolean hasNewMessage;
    /**
     * Marker drawn where content continues below; stays null if its resource fails to load.
     */
    private Image belowImage;
    /**
     * Layout rectangles computed once in initLayout from the widget bounds. Only messageArea
     * changes later, shifted by 40 pixels while a video chat runs.
     */
    private Rect headerArea;
    private Rect messageArea;
    private Rect toolbarArea;
    private Rect inputArea;
    private Rect footerArea;
    private Rect listArea;
    private Rect statusArea;
    private Rect fileArea;
    private String sessionTitle;
    /**
     * Rendered form of inputText shown in the input bar, rebuilt with emoticons encoded whenever
     * inputText changes.
     */
    private ChatItem inputItem;
    /**
     * Unsent draft. appendInput and insertPhrase refuse additions past 100 characters, the TextBox
     * holds at most 100, and ACTION_COPY truncates to 100.
     */
    private String inputText;
    private TextBox inputBox;
    /**
     * Rebuilt by each showPhraseList call; commandAction reads its selected index.
     */
    private List phraseListView;
    private Command sendCommand;
    private Command sendFileCommand;
    private Command backCommand;
    private Command phraseCommand;
    private Command closeCommand;
    /**
     * Popup menus on the canvas. An open submenu receives keys before the main menu, and paint
     * draws the open main menu last.
     */
    private PopupMenu mainMenu;
    private PopupMenu subMenu;
    /**
     * Emoticon panel built in initLayout; toolbar icon 0, backCommand and onAction(SESSION_GROUP)
     * all switch the scene to it.
     */
    private EmoticonPanel parentScreen;
    /**
     * Horizontal strip of 14-pixel icons. toolbarIconsDim is a grayscale copy used for actions the
     * friend can't receive. Both stay null if the resource fails to load.
     */
    private Image toolbarIcons = null;
    private Image toolbarIconsDim = null;
    /**
     * toolbarIndex is the highlighted icon, kept within 0 to toolbarCount-1 by handleToolbarKey;
     * toolbarCount is 5 for a friend session and 1 for a group.
     */
    private int toolbarIndex;
    private int toolbarCount;
    private String hintText;
    /**
     * Text content of the record chosen with ACTION_SELECT. ACTION_COPY appends it to the draft,
     * and the copy menu entry is shown in state 2 while it is null.
     */
    public String lastFileId;
    /**
     * Header text for the full-text and picture views.
     */
    private String transferTitle;
    /**
     * First line of selectedItem shown in MODE_VIDEO; visibleFrames is how many of its lines fit
     * fileArea, and loadSelectedItem sets both.
     */
    private int frameOffset;
    /**
     * Item that the message menu and the file actions work on; loadSelectedItem refreshes it from
     * selectedIndex before use.
     */
    private ChatItem selectedItem;
    private int visibleFrames;
    /**
     * Decoded picture for MODE_PIC and its size. previewOffsetX and previewOffsetY are zero or
     * negative pan offsets that handlePreviewKey changes in steps of one line height.
     */
    private Image previewImage;
    private int previewWidth;
    private int previewHeight;
    private int previewOffsetX;
    private int previewOffsetY;

    private Vector phrases;
    /**
     * videoActive is true between startVideoChat and endVideoChat; activeFileId is then the file
     * id whose chunks are shown, and -1 otherwise.
     */
    private boolean videoActive;
    private int activeFileId;
    /**
     * Latest decoded video frame, drawn in a 50 by 40 box centered above messageArea.
     */
    private Image videoFrame;
    private int videoFrameWidth;
    private int videoFrameHeight;
    /**
     * Seconds shown in the recording ticker, and the flag that tells handleRecordKey whether
     * Select starts or stops recording.
     */
    private int recordSeconds;
    private boolean recording;
    /**
     * While showHint is set, paint draws the host tip and decrements hintTimer once per paint,
     * clearing showHint at zero; any key also clears it.
     */
    private boolean showHint;
    private int hintTimer;
    /**
     * Camera widget for taking photos; it calls back through the static helpers at the end of this
     * class.
     */
    private ChatScreenCamera cameraView;
    /**
     * File name passed to uploadPicture for photos.
     */
    private String defaultFileName;
    /**
     * Page ids excluded from the phrase range in onAction.
     */
    private int fallbackCodeA;
    private int fallbackCodeB;
    private Form testForm;

    /**
     * BACK-type command on the phrase list and test form; it only pops the shown screen.
     */
    private Command returnCommand;

    /**
     * Sets every field to its start value and builds the layout. The widget takes its canvas and
     * bounds from host.screen through the superclass.
     */
    public ChatScreen(MainController host)
    {
        super(host.screen);
        this.margin = 2;
        this.lastFileId = null;
        this.transferTitle = LocaleStrings.getString(37);
        this.previewImage = null;
        this.previewWidth = 0;
        this.previewHeight = 0;
        this.previewOffsetX = 0;
        this.previewOffsetY = 0;
        this.videoActive = false;
        this.activeFileId = -1;
        this.videoFrame = null;
        this.videoFrameWidth = 0;
        this.videoFrameHeight = 0;
        this.recordSeconds = 0;
        this.recording = false;
        this.showHint = false;
        this.hintTimer = 0;
        this.defaultFileName = "Test.jpg";
        this.fallbackCodeA = -1;
        this.fallbackCodeB = -2;
        this.testForm = new Form("测试");
        this.returnCommand	= new Command("返回", 2, 1);
        this.mode = MODE_CHAT;
        this.active = false;
        this.labelFont = TextRenderer.titleFont;
        this.myUserId = 0L;
        this.myNickname = "";
        this.sessionType = 0;
        this.pendingCount = 0;
        this.selectedIndex = 0;
        this.visibleCount = 0;
        this.scrollOffset = 0;
        this.atBottom = true;
        this.hasNewMessage = false;
        this.headerArea = null;
        this.messageArea = null;
        this.toolbarArea = null;
        this.inputArea = null;
        this.footerArea = null;
        this.listArea = null;
        this.statusArea = null;
        this.fileArea = null;
        this.sessionTitle = "";
        this.inputItem = null;
        this.inputText = "";
        this.toolbarIndex = 0;
        this.toolbarCount = 0;
        this.hintText = "";
        this.showHint = false;
        this.host = host;
        super.visible = true;
        // initLayout passes this.host to the EmoticonPanel and uses the inherited bounds and
        // canvas, so it must run after host is assigned and the superclass is built.
        this.initLayout();
        //测试
        this.testForm.addCommand(this.returnCommand);
        this.testForm.setCommandListener(this);
    }

    /**
     * Switches to a friend conversation: resets the item window and scroll state, rebuilds items
     * from the friend's messages and makes this widget the canvas scene.
     */
    public final void openFriendChat(Friend session)
    {
        // Reloads the phrase list; a missing or empty vector falls back to quickPhrases.
        this.setPhrases(MainController2.getGroupMembers(7));
        this.toolbarIndex = 0;
        long startTime = System.currentTimeMillis();
        this.messageItems.removeAllElements();
        this.selectedIndex = 0;
        this.atBottom = true;
        this.hasNewMessage = false;
        this.scrollOffset = 0;
        // A fresh offsets array, since the item window starts empty again.
        this.itemOffsets = new int[20];
        this.myUserId = currentTimestamp();
        this.myNickname = this.readNickname();
        this.sessionType = 200;
        this.sessionTitle = session.describe();
        // Reopening the same friend keeps the unsent draft; any other session starts with an empty
        // draft.
        if (this.friendSession != null && this.friendSession.equals(session))
        {
            this.groupSession = null;
        }
        else
        {
            this.inputItem = new ChatItem();
            this.inputText = "";
            this.friendSession = null;
            this.groupSession = null;
        }
        // messageList and friendSession must both be set before loadMessages, because createItem
        // reads friendSession for sender names.
        this.messageList = session.getMessages();
        this.friendSession = session;
        (new StringBuffer("初始化结束:")).append(System.currentTimeMillis() - startTime).toString();
        this.loadMessages(this.messageList);
        this.mode = MODE_CHAT;
        // Friend sessions expose all five toolbar icons.
        this.toolbarCount = 5;
        this.active = true;
        (new StringBuffer("拉取结束:")).append(System.currentTimeMillis() - startTime).toString();
        // Clears any ticker left from the previous screen.
        this.host.showTicker("", 0L);
        super.canvas.setScene(this, true);
    }

    /**
     * Same steps as openFriendChat for a group, using the group's openChat vector and a toolbar
     * with only the emoticon icon.
     */
    public final void openGroupChat(ChatUser group)
    {
        this.setPhrases(MainController2.getGroupMembers(7));
        this.toolbarIndex = 0;
        this.messageItems.removeAllElements();
        this.selectedIndex = 0;
        this.atBottom = true;
        this.hasNewMessage = false;
        this.scrollOffset = 0;
        this.itemOffsets = new int[20];
        this.myUserId = currentTimestamp();
        this.myNickname = this.readNickname();
        this.sessionType = 201;
        this.sessionTitle = group.describe();
        // Reopening the same group keeps the draft; otherwise it is cleared.
        if (this.groupSession != null && this.groupSession.equals(group))
        {
            this.friendSession = null;
        }
        else
        {
            this.inputItem = new ChatItem();
            this.inputText = "";
            this.friendSession = null;
            this.groupSession = null;
        }
        this.messageList = group.openChat();
        this.groupSession = group;
        this.loadMessages(this.messageList);
        this.mode = MODE_CHAT;
        // Groups show only toolbar icon 0, so Left and Right in the toolbar can't move.
        this.toolbarCount = 1;
        this.active = true;
        this.host.showTicker("", 0L);
        super.canvas.setScene(this, true);
    }

    /**
     * A non-empty vector is stored as given, not copied, so later changes to it show up in the
     * menus; otherwise a new vector of the quickPhrases is built.
     */
    public final void setPhrases(Vector phraseList)
    {
        if (phraseList == null || phraseList.size() == 0)
        {
            this.phrases = new Vector();
            for (int i = 0; i < quickPhrases.length; ++i)
                this.phrases.addElement(quickPhrases[i]);
        }
        else
        {
            this.phrases = phraseList;
        }
    }

    /**
     * Refreshes phrases from MainController2 before returning them, so callers get the current
     * list or the built-in fallback.
     */
    public final Vector getPhrases()
    {
        this.setPhrases(MainController2.getGroupMembers(7));
        return this.phrases;
    }

    /**
     * Creates the child widgets, icon images, the TextBox with its commands and the menus, then
     * stacks the layout areas from the bottom of the bounds upward.
     */
    private void initLayout()
    {
        // Rows are the base font height but at least 20 pixels, so a 16-pixel font still gets
        // 20-pixel rows.
        int itemHeight = baseFont.getHeight() > 20 ? baseFont.getHeight() : 20;
        this.parentScreen = new EmoticonPanel(this, this.host);
        this.cameraView = new ChatScreenCamera(this);
        // The built-in phrases apply until a session loads the stored list.
        this.setPhrases((Vector) null);
        this.inputItem = new ChatItem();
        this.inputText = "";
        this.messageItems = new Vector(20);
        try
        {
            InputStream resourceAsStream;
            // The same PNG bytes give both icon strips. The colour image is created first, then
            // toGrayscalePng is applied to the array and a second image is created from it for
            // disabled icons.
            byte[] data = MiscUtils.readAll(resourceAsStream = this.getClass().getResourceAsStream("/toolbar.png"));
            this.toolbarIcons = Image.createImage(data, 0, data.length);
            MiscUtils.toGrayscalePng(data);
            this.toolbarIconsDim = Image.createImage(data, 0, data.length);
            this.belowImage = Image.createImage("/chatbelow.png");
        }
        catch (Exception ex)
        {
        }
        // Editor limited to 100 characters with no input constraint (0), matching the draft cap.
        this.inputBox = new TextBox("", "", 100, 0);
        this.sendCommand = new Command(LocaleStrings.getString(1), 2, 1);
        this.sendFileCommand = new Command(LocaleStrings.getString(45), 4, 1);
        this.backCommand = new Command(LocaleStrings.getString(46), 1, 2);
        this.phraseCommand = new Command("常用语", 1, 2);
        this.closeCommand = new Command(this.titleLabel, 1, 1);
        this.inputBox.addCommand(this.sendCommand);
        this.inputBox.addCommand(this.sendFileCommand);
        this.inputBox.addCommand(this.backCommand);
        this.inputBox.addCommand(this.phraseCommand);
        this.inputBox.setCommandListener(this);
        this.mainMenu = new PopupMenu(super.canvas);
        this.subMenu = new PopupMenu(super.canvas, 1);
        // Example with bounds 240 by 320 and 20-pixel rows: header 0 to 28, footer top 296, status
        // top 272, input top 250 and height 22, toolbar top 228, list top 28 and height 200,
        // messageArea top 30, height 196 and width 231.
        this.headerArea = new Rect(super.bounds.left, super.bounds.top, super.bounds.width, 28);
        this.footerArea = new Rect(super.bounds.left, super.bounds.top + super.bounds.height - 24, super.bounds.width, 24);
        this.statusArea = new Rect(super.bounds.left, this.footerArea.top - 24, super.bounds.width, 24);
        this.inputArea = new Rect(super.bounds.left + 1, this.statusArea.top - itemHeight - 2, super.bounds.width - 2, itemHeight + 2);
        this.toolbarArea = new Rect(super.bounds.left, this.inputArea.top - 22, super.bounds.width, 22);
        this.listArea = new Rect(super.bounds.left, super.bounds.top + this.headerArea.height, super.bounds.width, super.bounds.height - this.headerArea.height - this.toolbarArea.height - this.inputArea.height - this.footerArea.height - this.statusArea.height);
        this.messageArea = new Rect(this.listArea.left + 1, this.listArea.top + 2, this.listArea.width - 7 - this.margin, this.listArea.height - 4);
        // fileArea spans from below the header to above the footer. The full-text and picture
        // views use it, and it is passed to the host's camera preview.
        this.fileArea = new Rect(this.headerArea.left + 1, this.headerArea.top + this.headerArea.height + 2, this.headerArea.width - 7 - this.margin, super.bounds.height - this.headerArea.height - this.footerArea.height - 4);
        // Whole rows only: 196 / 20 gives 9.
        this.visibleCount = this.messageArea.height / itemHeight;
        this.itemOffsets = new int[20];
    }

    /**
     * Entries depend on mode. For a message, entries also depend on the selected item's kind and
     * transfer flags. Menu item ids are the page numbers later passed to onAction. The last
     * MenuItem argument is presumed to set the entry's state; 2 is used where the action is
     * unavailable. The menu is placed so that its bottom meets the footer.
     */
    private void buildMainMenu()
    {
        this.mainMenu.clear();
        if (this.mode == MODE_VIDEO)
        {
            this.mainMenu.addEntry(new MenuItem(LocaleStrings.getString(40), 209, this, 0));
            this.mainMenu.addEntry(new MenuItem(LocaleStrings.getString(39), 219, this, 0));
        }
        else if (this.mode == MODE_PIC)
        {
            this.mainMenu.addEntry(new MenuItem(LocaleStrings.getString(39), 219, this, 0));
        }
        else if (this.mode == MODE_MESSAGE)
        {
            // The message entries depend on the highlighted item, so it is loaded first.
            this.loadSelectedItem();
            if (this.selectedItem.kind == 0)
            {
                this.mainMenu.addEntry(new MenuItem(LocaleStrings.getString(37), 220, this, 0));
                this.mainMenu.addEntry(new MenuItem(LocaleStrings.getString(40), 209, this, 0));
            }
            else if (this.selectedItem.kind == 1)
            {
                int pictureFlags;
                // For file items the entries follow the transfer flags. getPictureSize tells the
                // media apart: the labels in getItemLabel show 3 as picture, 1 as voice, 0 as file
                // and 2 as video chat.
                switch (pictureFlags = MainController2.getPictureFlags(this.selectedItem.fileId))
                {
                    default:
                        break;

                    case 0: // '\0'
                    case 2: // '\002'
                    case 3: // '\003'
                        // While a transfer is pending or running, a cancel entry (223) is offered,
                        // except for video chat items.
                        if (MainController2.getPictureSize(this.selectedItem.fileId) != 2)
                            this.mainMenu.addEntry(new MenuItem(this.actionLabel, 223, this, 0));
                        break;

                    case 6: // '\006'
                    case 31: // '\037'
                        // Finished transfers offer to open the content: a picture gets a view
                        // entry, anything else a play entry.
                        if (MainController2.getPictureSize(this.selectedItem.fileId) == 3)
                            this.mainMenu.addEntry(new MenuItem(LocaleStrings.getString(37), 220, this, 0));
                        else
                            this.mainMenu.addEntry(new MenuItem("播放", 220, this, 0));
                        break;

                    case 29: // '\035'
                    case 30: // '\036'
                        this.mainMenu.addEntry(new MenuItem(this.actionLabel, 223, this, 0));
                        break;

                    // An incoming offer gets refuse (222) and accept (224) entries.
                    case 28: // '\034'
                        this.mainMenu.addEntry(new MenuItem("拒绝", 222, this, 0));
                        this.mainMenu.addEntry(new MenuItem("接受", 224, this, 0));
                        break;
                }
            }
            this.mainMenu.addEntry(new MenuItem(LocaleStrings.getString(39), 219, this, 0));
            // While a video chat runs it can be ended from the message menu as well.
            if (this.videoActive)
                this.mainMenu.addEntry(new MenuItem("结束视频聊天", 221, this, 0));
        }
        else
        {
            // Send is offered only for a draft with non-whitespace content.
            if (this.inputText != null && this.inputText.trim().length() != 0)
                this.mainMenu.addEntry(new MenuItem(LocaleStrings.getString(45), 202, this, 0));
            this.mainMenu.addEntry(new MenuItem(LocaleStrings.getString(55), 219, this, 0));
            // Copy stays visible but in state 2 until ACTION_SELECT has stored a text.
            if (this.lastFileId != null)
                this.mainMenu.addEntry(new MenuItem(LocaleStrings.getString(41), 210, this, 0));
            else
                this.mainMenu.addEntry(new MenuItem(LocaleStrings.getString(41), 210, this, 2));
            this.mainMenu.addEntry(new MenuItem(LocaleStrings.getString(46), 201, this, 0));
            this.mainMenu.addEntry(new MenuItem("常用语", 203, this, 1));
            // File, voice and video entries appear for friends only, and each drops to state 2
            // when its capability check fails.
            if (this.sessionType == 200)
            {
                if (this.canSendFile())
                    this.mainMenu.addEntry(new MenuItem(LocaleStrings.getString(48), 204, this, 0));
                else
                    this.mainMenu.addEntry(new MenuItem(LocaleStrings.getString(48), 204, this, 2));
                if (this.canSendVoice())
                    this.mainMenu.addEntry(new MenuItem(LocaleStrings.getString(49), 205, this, 0));
                else
                    this.mainMenu.addEntry(new MenuItem(LocaleStrings.getString(49), 205, this, 2));
                if (this.videoActive)
                    this.mainMenu.addEntry(new MenuItem("结束视频聊天", 221, this, 0));
                else if (this.canVideoChat())
                    this.mainMenu.addEntry(new MenuItem("邀请视频聊天", 206, this, 0));
                else
                    this.mainMenu.addEntry(new MenuItem("邀请视频聊天", 206, this, 2));
                this.mainMenu.addEntry(new MenuItem(LocaleStrings.getString(50), 207, this, 0));
                this.mainMenu.addEntry(new MenuItem(LocaleStrings.getString(57), 213, this, 0));
            }
            else
            {
                // Group sessions get entries 211 and 212 instead, which onAction hands to the
                // host's notifier and chat list.
                this.mainMenu.addEntry(new MenuItem(LocaleStrings.getString(53), 211, this, 0));
                this.mainMenu.addEntry(new MenuItem(LocaleStrings.getString(54), 212, this, 0));
            }
        }
        // Opens the menu with its bottom edge on the top of the footer.
        this.mainMenu.setPosition(0, this.footerArea.top - this.mainMenu.getBoundsHeight());
        this.mainMenu.setOpen(true);
    }

    /**
     * Only ACTION_PHRASES fills the submenu. Entries get ids 1001 + index so onAction can map
     * them back to a phrase.
     */
    private void buildSubMenu(int menuType)
    {
        this.subMenu.clear();
        if (menuType == 203)
        {
            for (int index = 0; index < this.phrases.size(); ++index)
                this.subMenu.addEntry(new MenuItem((String) this.phrases.elementAt(index), 1001 + index, this, 0));
        }
        // Bottom-aligned on the footer like the main menu before it is opened beneath it.
        this.subMenu.setPosition(0, this.footerArea.top - this.subMenu.getBoundsHeight());
        this.mainMenu.openSubmenu(this.subMenu, menuType);
    }

    /**
     * Shows the phrases in an implicit List (type 3) over the TextBox. Choosing one fires
     * List.SELECT_COMMAND, which commandAction handles like closeCommand by inserting the phrase
     * and popping back.
     */
    private void showPhraseList()
    {
        this.phraseListView = new List("", 3);
        for (int i = 0; i < this.phrases.size(); ++i)
            this.phraseListView.append((String) this.phrases.elementAt(i), (Image) null);
        this.phraseListView.addCommand(this.returnCommand);
        this.phraseListView.addCommand(this.closeCommand);
        this.phraseListView.setCommandListener(this);
        super.canvas.pushScreen(this.phraseListView, true);
    }

    /**
     * Picture preview is allowed only when this AppConfig flag is set; loadPreviewImage checks it.
     */
    private static boolean isMediaSupported()
    {
        return AppConfig.soundEnabled;
    }

    /**
     * Each capability check needs an open friend session, an AppConfig support flag and a
     * capability bit of the friend: 2 for files, 8 for video, 1 for voice. It returns false while
     * friendSession is null, as in a group session.
     */
    private boolean canSendFile()
    {
        if (this.friendSession != null)
            return AppConfig.isVideoCaptureSupported() & this.friendSession.hasCapability(2L);
        else
            return false;
    }

    private boolean canVideoChat()
    {
        if (this.friendSession != null)
            return AppConfig.vibrateEnabled & this.friendSession.hasCapability(8L);
        else
            return false;
    }

    private boolean canSendVoice()
    {
        if (this.friendSession != null)
            return AppConfig.isAudioCaptureSupported() & this.friendSession.hasCapability(1L);
        else
            return false;
    }

    /**
     * Adds a message for the open friend session and reports whether it was shown. false means the
     * screen is inactive or shows another conversation, so the caller must handle the message.
     */
    public final boolean handleFriendMessage(Friend friend, MessageRecord message)
    {
        if (message != null && friend != null && this.active)
        {
            if (this.sessionType == 200 && friend.equals(this.friendSession))
            {
                this.addMessage(message);
                // Outside message browsing the view jumps to the new item. While the user browses,
                // the selection stays put, and hasNewMessage is set only if the new item ends
                // below the view.
                if (this.mode != MODE_MESSAGE)
                    this.scrollToLast();
                else if (this.computeScrollDelta(this.messageItems.size() - 1) > 0)
                    this.hasNewMessage = true;
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    /**
     * Group counterpart of handleFriendMessage, matched against groupSession.
     */
    public final boolean handleGroupMessage(ChatUser group, MessageRecord message)
    {
        if (message != null && group != null && this.active)
        {
            if (this.sessionType == 201 && group.equals(this.groupSession))
            {
                this.addMessage(message);
                if (this.mode != MODE_MESSAGE)
                    this.scrollToLast();
                else if (this.computeScrollDelta(this.messageItems.size() - 1) > 0)
                    this.hasNewMessage = true;
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    /**
     * The kind argument is used as the file id. The first chunk while no video runs starts a video
     * chat for that id, and each chunk for the active id replaces the shown frame.
     */
    public final void onMediaChunk(int kind, byte[] data)
    {
        if (this.active && this.sessionType == SESSION_FRIEND)
        {
            if (!this.videoActive)
                this.startVideoChat(kind);
            this.showPreviewImage(kind, data);
        }
    }

    /**
     * Ends the video chat only when the finished file is the one being shown.
     */
    public final void onFileEnded(int fileId)
    {
        if (!this.videoActive)
            return;
        if (fileId != this.activeFileId)
            return;
        this.endVideoChat();
    }

    /**
     * Turns media errors into a tip shown for 30 paints. 100 and 103 end a recording, 104 and 102
     * close the camera, and 101, a playback failure, returns to message browsing. The ticker is
     * cleared for every code, unknown ones included.
     */
    public final void onMediaError(int code, String message)
    {
        if (code == 100)
        {
            this.host.showTip("对不起，您的手机不支持录音功能");
            this.showHint = true;
            this.hintTimer = 30;
            this.recording = false;
            this.mode = MODE_CHAT;
        }
        else if (code == 103)
        {
            this.host.showTip("您已取消发送");
            this.showHint = true;
            this.hintTimer = 30;
            this.recording = false;
            this.mode = MODE_CHAT;
        }
        else if (code == 104)
        {
            this.cameraView.closeCamera();
            this.host.showTip("您已取消发送");
            this.showHint = true;
            this.hintTimer = 30;
            this.mode = MODE_CHAT;
        }
        else if (code == 101)
        {
            this.host.showTip("对不起，您的手机不支持播放功能");
            this.showHint = true;
            this.hintTimer = 30;
            this.mode = MODE_MESSAGE;
        }
        else if (code == 102)
        {
            this.cameraView.closeCamera();
            this.host.showTip("对不起，您的手机不支持拍照功能");
            this.showHint = true;
            this.hintTimer = 30;
            this.mode = MODE_CHAT;
        }
        this.host.showTicker("", 0L);
    }

    /**
     * Kind 1 carries a finished voice recording, which is sent when not empty before the recording
     * state is reset. Kind 2 carries a photo, which goes to the camera widget for preview.
     */
    public final void onMediaResponse(int kind, byte[] data)
    {
        if (kind == 1)
        {
            if (data.length > 0)
                this.sendVoiceBytes(data);
            this.recording = false;
            this.recordSeconds = 0;
            this.showHint = false;
            this.host.showTicker("", 0L);
            this.mode = MODE_CHAT;
        }
        else if (kind == 2)
        {
            this.cameraView.onPhotoData(data);
        }
    }

    /**
     * Decodes a frame for the active id only. The frame box is fixed at 50 by 40 whatever the
     * image size, and a decoding failure keeps the previous frame.
     */
    private void showPreviewImage(int fileId, byte[] data)
    {
        if (fileId != this.activeFileId)
            return;
        if (data != null)
        {
            try
            {
                this.videoFrame = Image.createImage(data, 0, data.length);
                this.videoFrameWidth = 50;
                this.videoFrameHeight = 40;
            }
            catch (Exception ex)
            {
                ;
            }
        }
    }

    /**
     * Pops the screen, restores messageArea if a video chat was running, and marks the screen
     * inactive so later messages are refused.
     */
    private void closeChat()
    {
        super.canvas.popScreen();
        this.endVideoChat();
        this.active = false;
    }

    private String readNickname()
    {
        return MainController2.getAccountId();
    }

    private static long currentTimestamp()
    {
        return MainController2.getCurrentUin();
    }

    /**
     * Returns how many lines the item's bottom lies below the last visible line; zero or less
     * means it ends inside the view. Example: offset 12, 3 lines, scrollOffset 6 and visibleCount
     * 9 give 3 + 12 - 6 - 9 = 0, ending on the last row. An index past the end gives 0.
     */
    private int computeScrollDelta(int index)
    {
        if (index > this.messageItems.size() - 1)
            return 0;
        ChatItem item;
        int height;
        return (height = getItemLines(item = (ChatItem) this.messageItems.elementAt(index))) + this.itemOffsets[index] - this.scrollOffset - this.visibleCount;
    }

    private void loadMessages(Vector messages)
    {
        int index = 0;
        if (messages == null)
            return;
        if (messages.size() <= 0)
            return;
        this.pendingCount = messages.size();
        for (int i = 0; i < messages.size(); ++i)
        {
            this.prependMessage((MessageRecord) messages.elementAt(i));
            --this.pendingCount;
            if (this.itemOffsets[this.messageItems.size() - 1] >= this.visibleCount)
                break;
        }
        // Selects the newest item and scrolls until its last line shows.
        this.scrollToLast();
    }

    /**
     * Draws the view for the current mode. The full-text and picture views draw their own screens,
     * MODE_FILE leaves the screen to the camera widget, and MODE_EIXT draws only the confirmation
     * bar. An open main menu is drawn last, above everything.
     */
    public final void paint(Graphics graphics)
    {
        if (this.mode == MODE_VIDEO)
        {
            this.drawFileInfo(this.selectedItem, graphics);
        }
        else if (this.mode == MODE_PIC)
        {
            this.drawImagePreview(this.selectedItem, graphics);
        }
        else if (this.mode == MODE_FILE)
        {
            // 拍照时由相机界面负责绘制
        }
        else if (this.mode == MODE_EIXT)
        {
            this.host.drawBottomBar(this.titleLabel, this.actionLabel, graphics);
        }
        else
        {
            // While a menu is open and neither menu has changed, the chat underneath is not
            // redrawn; only the ticker, tip, status bar and menu are.
            if (!this.mainMenu.open || this.mainMenu.dirty || this.subMenu.dirty)
            {
                graphics.setColor(AppConfig.listBackground);
                graphics.fillRect(super.bounds.left, super.bounds.top, super.bounds.width, super.bounds.height);
                this.drawMessageArea(graphics);
                // Anchor 40 places the marker's bottom-right corner at the lower right of
                // messageArea.
                if (this.hasNewMessage)
                    graphics.drawImage(this.belowImage, this.messageArea.left + this.messageArea.width - 2, this.messageArea.top + this.messageArea.height, 40);
                if (this.videoActive && this.videoFrame != null)
                {
                    // The frame sits in the 40-pixel strip that startVideoChat frees above
                    // messageArea, clipped to 50 by 40 and centered horizontally.
                    Rect savedClip = MiscUtils.saveClip(graphics);
                    graphics.setClip(this.messageArea.left + (this.messageArea.width - this.videoFrameWidth) / 2, this.messageArea.top - 40 + (40 - this.videoFrameHeight) / 2, 50, 40);
                    graphics.drawImage(this.videoFrame, this.messageArea.left + (this.messageArea.width - this.videoFrameWidth) / 2, this.messageArea.top - 40 + (40 - this.videoFrameHeight) / 2, 20);
                    MiscUtils.restoreClip(savedClip, graphics);
                    graphics.setColor(0);
                }
                this.host.drawTabLabel(this.sessionTitle, MainController.modeLeft, graphics);
                this.drawToolbar(graphics);
                this.drawInputBar(graphics);
                this.drawHint(graphics);
                // Marking both menus clean makes later paints skip the redraw until a menu changes
                // or closes.
                this.mainMenu.markClean();
                this.subMenu.markClean();
            }
            graphics.setFont(TextRenderer.smallFont);
            if (this.mode == MODE_NOFILE)
            {
                // On every tenth canvas tick while the host is recording, the seconds counter
                // grows and the ticker text is refreshed.
                if (super.canvas.tick % 10 == 0 && this.host.dialogs.recording)
                {
                    ++this.recordSeconds;
                    this.host.showTicker((new StringBuffer("正在录音...")).append(this.recordSeconds).append("秒").toString(), 10000L);
                }
                this.host.drawTicker(this.statusArea.top, graphics);
            }
            else
            {
                this.host.drawTicker(this.statusArea.top, graphics);
            }
            if (this.showHint)
            {
                this.host.drawTip(graphics);
                // The tip timer counts paints, not time.
                --this.hintTimer;
                if (this.hintTimer <= 0)
                    this.showHint = false;
            }
            if (this.mode != MODE_MESSAGE || this.mainMenu.open || this.mode != MODE_NOFILE)
                this.host.drawStatusBar(false, this.leftKeyLabel, this.rightKeyLabel, graphics);
            else
                this.host.drawStatusBar(false, "", this.rightKeyLabel, graphics);
        }
        if (this.mainMenu.open)
            this.mainMenu.paint(graphics);
    }

    /**
     * Icons are 14-pixel cells taken from the strip at x 0, 14, 28, 42 and 56 and drawn 18 pixels
     * apart, starting 5 pixels in. The highlight square at 5 + 18 * toolbarIndex lines up with
     * them, so index 2 sits at x 41.
     */
    private void drawToolbar(Graphics graphics)
    {
        graphics.setColor(AppConfig.panelBackground);
        graphics.fillRect(this.toolbarArea.left, this.toolbarArea.top, this.toolbarArea.width, this.toolbarArea.height);
        graphics.setColor(AppConfig.toastText);
        if (this.mode == MODE_TOOLBAR)
        {
            graphics.setColor(AppConfig.inputText);
            graphics.fillRect(this.toolbarArea.left + 5 + 18 * this.toolbarIndex + 0, this.toolbarArea.top + 4, 14, 14);
            graphics.setColor(AppConfig.inputBackground);
            graphics.drawRoundRect(this.toolbarArea.left + 5 + 18 * this.toolbarIndex - 2 + 0, this.toolbarArea.top + 4 - 2, 17, 17, 3, 3);
        }
        if (this.sessionType == SESSION_FRIEND)
        {
            graphics.drawRegion(this.toolbarIcons, 0, 0, 14, 14, 0, this.toolbarArea.left + 5 + 0, this.toolbarArea.top + 4, 20);
            // Voice, file and video icons come from the grayscale strip when the matching
            // capability check fails.
            if (this.canSendVoice())
                graphics.drawRegion(this.toolbarIcons, 14, 0, 14, 14, 0, this.toolbarArea.left + 5 + 18, this.toolbarArea.top + 4, 20);
            else
                graphics.drawRegion(this.toolbarIconsDim, 14, 0, 14, 14, 0, this.toolbarArea.left + 5 + 18, this.toolbarArea.top + 4, 20);
            if (this.canSendFile())
                graphics.drawRegion(this.toolbarIcons, 28, 0, 14, 14, 0, this.toolbarArea.left + 5 + 36, this.toolbarArea.top + 4, 20);
            else
                graphics.drawRegion(this.toolbarIconsDim, 28, 0, 14, 14, 0, this.toolbarArea.left + 5 + 36, this.toolbarArea.top + 4, 20);
            if (this.canVideoChat())
                graphics.drawRegion(this.toolbarIcons, 42, 0, 14, 14, 0, this.toolbarArea.left + 5 + 54, this.toolbarArea.top + 4, 20);
            else
                graphics.drawRegion(this.toolbarIconsDim, 42, 0, 14, 14, 0, this.toolbarArea.left + 5 + 54, this.toolbarArea.top + 4, 20);
            graphics.drawRegion(this.toolbarIcons, 56, 0, 14, 14, 0, this.toolbarArea.left + 5 + 72, this.toolbarArea.top + 4, 20);
        }
        else if (this.sessionType == SESSION_GROUP)
        {
            graphics.drawRegion(this.toolbarIcons, 0, 0, 14, 14, 0, this.toolbarArea.left + 5 + 0, this.toolbarArea.top + 4, 20);
        }
    }

    private void drawInputBar(Graphics graphics)
    {
        graphics.setColor(AppConfig.textWhite);
        graphics.fillRect(this.inputArea.left, this.inputArea.top, this.inputArea.width, this.inputArea.height);
        if (this.mode == MODE_CHAT)
        {
            // The cursor follows the rendered width of the draft but is clamped to the right edge
            // once the text is wider than the box.
            int cursorX = this.inputItem.blockWidth >= this.inputArea.width ? this.inputArea.left + this.inputArea.width - 1 : this.inputArea.left + 2 + this.inputItem.blockWidth;
            // The cursor blinks: it is drawn on four of every eight ticks.
            if (super.canvas.tick % 8 < 4)
            {
                graphics.setColor(AppConfig.focusBorder);
                graphics.drawLine(cursorX, this.inputArea.top + 2, cursorX, this.inputArea.top + this.inputArea.height - 4);
            }
            // An empty draft shows a hint to move up to the toolbar; in other modes the hint asks
            // for a number key to start editing.
            if (this.inputText.length() == 0)
            {
                graphics.setColor(8421504);
                graphics.setFont(this.baseFont);
                TextRenderer.drawString("向上选择工具栏", this.inputArea.left + 3, this.inputArea.top + (this.inputArea.height - this.labelFont.getHeight()) / 2, 20, graphics);
            }
        }
        else if (this.inputText.length() == 0)
        {
            graphics.setColor(8421504);
            graphics.setFont(this.baseFont);
            TextRenderer.drawString("按数字键编辑消息", this.inputArea.left, this.inputArea.top + (this.inputArea.height - graphics.getFont().getHeight()) / 2, 20, graphics);
        }
        graphics.setColor(AppConfig.buttonColor);
        graphics.drawRect(this.inputArea.left - 1, this.inputArea.top, this.inputArea.width + 1, this.inputArea.height - 1);
        // Draws the draft's first line, range 0 to 0, the same single-line paintRange form
        // drawMessages uses.
        this.inputItem.paintRange(this.inputArea.left, this.inputArea.top + 1, 0, 0, graphics);
    }

    /**
     * Item heights can change as transfers progress, so offsets are recalculated before the
     * selection and the items are drawn. The scroll bar also counts pendingCount, so the loaded
     * items sit at the end of the full history.
     */
    private void drawMessageArea(Graphics graphics)
    {
        this.recalcOffsets();
        if (this.mode == MODE_MESSAGE)
            this.drawSelection(graphics);
        this.drawMessages(graphics);
        super.canvas.drawScrollBar(this.selectedIndex + this.pendingCount, this.messageItems.size() + this.pendingCount, this.listArea.left + this.listArea.width - 5, this.listArea.top, this.listArea.height, graphics);
    }

    /**
     * Highlights the selected item with a rounded box clipped to messageArea. The box height comes
     * from getItemHeight, so long text items are capped at 4 lines.
     */
    private void drawSelection(Graphics graphics)
    {
        if (this.messageItems.size() == 0)
            return;
        ChatItem item;
        Rect rect = null;
        int color = graphics.getColor();
        Rect savedClip = new Rect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
        graphics.setClip(this.listArea.left, this.messageArea.top, this.listArea.width, this.messageArea.height);
        item = (ChatItem) this.messageItems.elementAt(this.selectedIndex);
        graphics.setColor(AppConfig.selectedItemBg);
        graphics.fillRoundRect(this.messageArea.left, this.messageArea.top + (this.itemOffsets[this.selectedIndex] - this.scrollOffset) * item.lineHeight, this.messageArea.width, getItemHeight(item), 3, 3);
        graphics.setColor(AppConfig.buttonColor);
        graphics.drawRoundRect(this.messageArea.left, this.messageArea.top + (this.itemOffsets[this.selectedIndex] - this.scrollOffset) * item.lineHeight, this.messageArea.width, getItemHeight(item) - 1, 3, 3);
        graphics.setColor(color);
        graphics.setClip(savedClip.left, savedClip.top, savedClip.width, savedClip.height);
    }

    /**
     * Sets hintText for the mode and toolbar icon. In MODE_CHAT, and in MODE_MESSAGE for friend
     * sessions, it returns after setting the text without drawing. In the other cases the text is
     * drawn right-aligned (anchor 24) in the toolbar strip, centered vertically.
     */
    private void drawHint(Graphics graphics)
    {
        if (this.mode == MODE_CHAT)
        {
            if (this.inputText.trim().length() == 0)
            {
                this.hintText = "向上选择工具栏";
                return;
            }
            this.hintText = "按确定键发送";
            return;
        }
        else if (this.mode == MODE_MESSAGE)
        {
            if (this.hasNewMessage)
            {
                this.hintText = "向下查看新消息";
                if (this.sessionType != SESSION_GROUP)
                    return;
            }
            else
            {
                this.hintText = "左软键弹出操作";
                if (this.sessionType != SESSION_GROUP)
                    return;
            }
        }
        else if (this.mode == MODE_TOOLBAR)
            if (this.toolbarIndex == 0)
                this.hintText = "添加表情";
            else if (this.toolbarIndex == 1)
                this.hintText = "语音消息";
            else if (this.toolbarIndex == 2)
                this.hintText = "拍照";
            else if (this.toolbarIndex == 3)
                this.hintText = "视频聊天";
            else if (this.toolbarIndex == 4)
                this.hintText = "聊天记录";
        graphics.setColor(AppConfig.focusBorder);
        TextRenderer.drawStringWithFont(this.hintText, this.toolbarArea.left + this.toolbarArea.width - 2, this.toolbarArea.top + (this.toolbarArea.height - this.labelFont.getHeight()) / 2, 24, this.labelFont, graphics);
    }

    /**
     * Draws the picture view: the item's header lines, then the picture below them, both shifted
     * by the pan offsets and clipped to fileArea. Without a decoded picture the no-file icon takes
     * its place.
     */
    private void drawImagePreview(ChatItem item, Graphics graphics)
    {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setColor(AppConfig.listBackground);
        graphics.fillRect(super.bounds.left, super.bounds.top, super.bounds.width, super.bounds.height);
        this.host.drawTabLabel(this.transferTitle, MainController.modeLeft, graphics);
        graphics.setClip(this.fileArea.left, this.fileArea.top, this.fileArea.width, this.fileArea.height);
        if (this.previewImage != null)
        {
            item.paint(this.fileArea.left + this.previewOffsetX, this.fileArea.top + this.previewOffsetY, graphics);
            graphics.drawImage(this.previewImage, this.fileArea.left + this.previewOffsetX, this.fileArea.top + this.previewOffsetY + item.lineHeight * item.titleLineCount, 20);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            if (this.previewHeight + item.lineHeight * item.titleLineCount > this.fileArea.height)
            {
                // The scroll bar length is the overflow in lines, rounded up, plus the header
                // lines and one. Example: a picture 300 high, fileArea 250 and lineHeight 20 give
                // 50 / 20 = 2 with remainder 10, so 3 rows; with 2 header lines the total is 6.
                // The position is -previewOffsetY / lineHeight.
                int rows = (this.previewHeight - this.fileArea.height) / item.lineHeight;
                if ((this.previewHeight - this.fileArea.height) % item.lineHeight > 0)
                    ++rows;
                int total = rows + (item.titleLineCount + 1);
                super.canvas.drawScrollBar(-this.previewOffsetY / item.lineHeight, total, super.bounds.left + super.bounds.width - 5, this.headerArea.top + this.headerArea.height, this.fileArea.height + 4, graphics);
            }
        }
        else
        {
            item.paint(this.fileArea.left, this.fileArea.top, graphics);
            this.drawNoFileIcon(graphics, this.fileArea.left, this.fileArea.top + item.lineHeight * item.titleLineCount);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        this.host.drawStatusBar(false, this.leftKeyLabel, this.rightKeyLabel, graphics);
    }

    /**
     * Draws the full text of the selected item from line frameOffset through frameOffset +
     * visibleFrames - 1. When the text doesn't fit, a scroll bar gets lineCount - visibleFrames +
     * 1 positions; 12 lines with 9 visible give 4.
     */
    private void drawFileInfo(ChatItem item, Graphics graphics)
    {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setColor(AppConfig.listBackground);
        graphics.fillRect(super.bounds.left, super.bounds.top, super.bounds.width, super.bounds.height);
        this.host.drawTabLabel(this.transferTitle, MainController.modeLeft, graphics);
        graphics.setClip(this.fileArea.left, this.fileArea.top, this.fileArea.width, this.fileArea.height);
        item.paintRange(this.fileArea.left, this.fileArea.top, this.frameOffset, this.frameOffset + this.visibleFrames - 1, graphics);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        if (this.selectedItem.lineCount > this.visibleFrames)
            super.canvas.drawScrollBar(this.frameOffset, this.selectedItem.lineCount - this.visibleFrames + 1, super.bounds.left + super.bounds.width - 5, this.fileArea.top + 2, this.fileArea.height + 4, graphics);
        this.host.drawStatusBar(false, this.leftKeyLabel, this.rightKeyLabel, graphics);
    }

    /**
     * Draws the placeholder icon at x, y, anchored top-left, when the image could be loaded.
     */
    private void drawNoFileIcon(Graphics graphics, int x, int y)
    {
        if (this.placeholderImage == null)
        {
            try
            {
                this.placeholderImage = Image.createImage("/nofile.png");
            }
            catch (Exception fileException)
            {
                ;
            }
        }
        if (this.placeholderImage != null)
            graphics.drawImage(this.placeholderImage, x, y, 20);
    }

    /**
     * Recordings of 10 bytes or fewer are dropped. Others are uploaded to the friend through
     * uploadPicture with 1 as its second argument, and the returned record is added as the newest
     * item.
     */
    private void sendVoiceBytes(byte[] audioData)
    {
        if (audioData != null && audioData.length > 10)
        {
            this.addMessage(MainController2.uploadPicture(this.friendSession, 1, "Test", audioData));
            this.scrollToLast();
            this.recordSeconds = 0;
        }
    }

    /**
     * Same as sendVoiceBytes for a photo, with 3 as the second argument and defaultFileName as the
     * name.
     */
    private void sendPhotoBytes(byte[] photoData)
    {
        if (photoData != null && photoData.length > 10)
        {
            this.addMessage(MainController2.uploadPicture(this.friendSession, 3, this.defaultFileName, photoData));
            this.scrollToLast();
            this.recordSeconds = 0;
        }
    }

    /**
     * Any key dismisses the tip. An open submenu, then an open main menu, takes the key first;
     * otherwise the current mode picks the handler. Keys in MODE_EDIT and MODE_FILE are ignored
     * here, because the TextBox or the camera widget is shown then.
     */
    public final void onKeyAction(int keyCode)
    {
        if (this.showHint)
            this.showHint = false;
        if (this.subMenu.open)
        {
            this.subMenu.handleKey(keyCode);
            return;
        }
        if (this.mainMenu.open)
        {
            this.mainMenu.handleKey(keyCode);
            return;
        }
        switch (this.mode)
        {
            case MODE_CHAT:
                this.handleChatKey(keyCode);
                return;

            case MODE_TOOLBAR:
                this.handleToolbarKey(keyCode);
                return;

            case MODE_MESSAGE:
                this.handleMessageSelectKey(keyCode);
                return;

            case MODE_VIDEO:
                this.handleVideoKey(keyCode);
                return;

            case MODE_PIC:
                this.handlePreviewKey(keyCode);
                return;

            default:
                if (this.mode == MODE_NOFILE)
                {
                    this.handleRecordKey(keyCode);
                    return;
                }
                if (this.mode == MODE_EIXT)
                {
                    this.handleExitConfirmKey(keyCode);
                    return;
                }
                break;
        }
    }

    /**
     * Select opens the picture menu and Back leaves the picture view. The arrow keys pan by one
     * line height: Down and Right move only while the picture still extends past fileArea, and Up
     * and Left stop at offset 0.
     */
    private void handlePreviewKey(int keyCode)
    {
        if (keyCode == AppConfig.selectKeyCode())
        {
            this.buildMainMenu();
        }
        else if (keyCode == AppConfig.backKeyCode() || keyCode == AppConfig.clearKeyCode())
        {
            this.previewImage = null;
            this.mode = MODE_MESSAGE;
        }
        int gameAction;

        // This test is separate from the checks above, so a key is checked both as a command and
        // as a direction.
        if ((gameAction = super.canvas.getGameAction(keyCode)) == Canvas.DOWN)
        {
            if (this.previewHeight + this.selectedItem.titleLineCount * this.selectedItem.lineHeight + this.previewOffsetY > this.fileArea.height)
                this.previewOffsetY -= this.selectedItem.lineHeight;
        }
        else if (gameAction == Canvas.UP)
        {
            if (this.previewOffsetY < 0)
            {
                this.previewOffsetY += this.selectedItem.lineHeight;
                if (this.previewOffsetY > 0)
                    this.previewOffsetY = 0;
            }
        }
        else if (gameAction == Canvas.LEFT)
        {
            if (this.previewOffsetX < 0)
            {
                this.previewOffsetX += this.selectedItem.lineHeight;
                if (this.previewOffsetX > 0)
                    this.previewOffsetX = 0;
            }
        }
        else if (gameAction == Canvas.RIGHT && this.previewWidth + this.previewOffsetX > this.fileArea.width)
        {
            this.previewOffsetX -= this.selectedItem.lineHeight;
        }
    }

    /**
     * Confirming the exit calls cancelPicture with the session's getMemberLevel value, then closes
     * the chat. Back returns to chat.
     */
    private void handleExitConfirmKey(int keyCode)
    {
        int gameAction = super.canvas.getGameAction(keyCode);
        if (keyCode == AppConfig.selectKeyCode() || gameAction == Canvas.FIRE)
        {
            MainController2.cancelPicture(MainController2.getMemberLevel(this.friendSession));
            this.closeChat();
        }
        else if (keyCode == AppConfig.backKeyCode() || keyCode == AppConfig.clearKeyCode())
        {
            this.mode = MODE_CHAT;
        }
    }

    /**
     * Select or Fire toggles recording. The first press starts a recording through the host with
     * startRecording(10000L) and keeps the instructions up for 10000 paints. The second press
     * finishes it, and its bytes then reach onMediaResponse with kind 1. Back also finishes the
     * recording and returns to chat.
     */
    private void handleRecordKey(int keyCode)
    {
        if (keyCode != AppConfig.selectKeyCode() && super.canvas.getGameAction(keyCode) != Canvas.FIRE)
        {
            if (keyCode == AppConfig.backKeyCode())
            {
                this.host.dialogs.finishRecording();
                this.recordSeconds = 0;
                this.showHint = false;
                this.mode = MODE_CHAT;
                this.recording = false;
                this.host.showTicker("", 0L);
            }
        }
        else if (this.recording)
        {
            this.host.dialogs.finishRecording();
            this.recording = false;
            this.recordSeconds = 0;
            this.showHint = false;
            this.host.showTicker("", 0L);
            this.mode = MODE_CHAT;
        }
        else
        {
            this.recordSeconds = 0;
            this.host.showTicker("正在录音...", 10000L);
            this.host.showTip("正在录音...\n按下确定键结束录音并发送");
            this.hintTimer = 10000;
            this.host.dialogs.startRecording(10000L);
            this.recording = true;
            this.showHint = true;
        }
    }

    /**
     * The Menu key clears the draft. Fire sends a non-blank draft, or opens the editor when the
     * draft is blank. Up moves to the toolbar, Select opens the menu, and Back asks to close.
     */
    private void handleChatKey(int keyCode)
    {
        int gameAction = super.canvas.getGameAction(keyCode);
        if (keyCode == AppConfig.menuKeyCode())
        {
            this.inputItem = new ChatItem();
            this.inputText = "";
        }
        else if (gameAction == Canvas.FIRE)
        {
            if (this.inputText == null)
                return;
            if (this.inputText.trim().length() != 0)
            {
                // Sends the same way as onAction(ACTION_SEND). saveDraft must run before inputText
                // is cleared, because it passes the text just sent.
                this.sendTextMessage(EmoticonPanel.encodeEmoticons(this.inputText), System.currentTimeMillis(), this.myNickname, 1);
                this.scrollToLast();
                this.saveDraft();
                this.inputItem = new ChatItem();
                this.inputText = "";
                this.mainMenu.setOpen(false);
                return;
            }
            this.openTextEditor();
        }
        else if (gameAction == Canvas.UP)
        {
            this.mode = MODE_TOOLBAR;
        }
        else if (keyCode >= 48 && keyCode <= 57)
        {
            // Key codes 48 to 57 are the Canvas number keys 0 to 9, so typing a digit starts
            // editing.
            this.openTextEditor();
        }
        else if (keyCode == AppConfig.selectKeyCode())
        {
            this.buildMainMenu();
        }
        else if (keyCode == AppConfig.backKeyCode() || keyCode == AppConfig.clearKeyCode())
        {
            // Back goes through onAction(SESSION_FRIEND), the close request, in chat, toolbar and
            // message modes alike; it may ask for confirmation first.
            this.onAction(SESSION_FRIEND);
        }
    }

    /**
     * Up leaves for message browsing only when there are items to select. Left and Right stay
     * within toolbarCount icons, and Fire runs the highlighted icon's action.
     */
    private void handleToolbarKey(int keyCode)
    {
        int gameAction;
        if ((gameAction = super.canvas.getGameAction(keyCode)) == Canvas.DOWN)
        {
            this.toolbarIndex = 0;
            this.mode = MODE_CHAT;
        }
        else if (gameAction == Canvas.UP)
        {
            if (this.messageItems.size() > 0)
            {
                this.toolbarIndex = 0;
                this.mode = MODE_MESSAGE;
            }
        }
        else if (gameAction == Canvas.LEFT)
        {
            if (this.toolbarIndex > 0)
                --this.toolbarIndex;
        }
        else if (gameAction == Canvas.RIGHT)
        {
            if (this.toolbarIndex < this.toolbarCount - 1)
                ++this.toolbarIndex;
        }
        else if (gameAction == Canvas.FIRE)
        {
            this.runToolbarAction(this.toolbarIndex);
        }
        else if (keyCode >= 48 && keyCode <= 57)
        {
            this.openTextEditor();
        }
        else if (keyCode == AppConfig.selectKeyCode())
        {
            this.buildMainMenu();
        }
        else if (keyCode == AppConfig.backKeyCode() || keyCode == AppConfig.clearKeyCode())
        {
            this.onAction(SESSION_FRIEND);
        }
    }

    /**
     * Up and Down move the selection, Fire acts on the selected item through handleFileKey, and
     * the other keys work as in chat mode.
     */
    private void handleMessageSelectKey(int keyCode)
    {
        int action;
        if ((action = super.canvas.getGameAction(keyCode)) == Canvas.UP)
        {
            this.selectPrevItem();
        }
        else if (action == Canvas.DOWN)
        {
            // Checked before moving, so Down on the last item switches to the toolbar, and the
            // selectNextItem call after it then does nothing.
            if (this.atBottom && this.selectedIndex == this.messageItems.size() - 1)
                this.mode = MODE_TOOLBAR;
            this.selectNextItem();
            if (this.atBottom && this.selectedIndex == this.messageItems.size() - 1)
                this.hasNewMessage = false;
        }
        else if (action == Canvas.FIRE)
        {
            this.handleFileKey(keyCode);
        }
        else if (keyCode == AppConfig.backKeyCode() || keyCode == AppConfig.clearKeyCode())
        {
            this.onAction(SESSION_FRIEND);
        }
        else if (keyCode >= 48 && keyCode <= 57)
        {
            this.openTextEditor();
        }
        else if (keyCode == AppConfig.selectKeyCode())
        {
            this.buildMainMenu();
        }
    }

    /**
     * In the full-text view Select opens the menu and Back returns to browsing. Up and Down scroll
     * the text one line, direction 0 meaning up.
     */
    private void handleVideoKey(int keyCode)
    {
        if (keyCode == AppConfig.selectKeyCode())
        {
            this.buildMainMenu();
        }
        else if (keyCode == AppConfig.backKeyCode() || keyCode == AppConfig.clearKeyCode())
        {
            this.mode = MODE_MESSAGE;
        }
        int gameAction;

        if ((gameAction = super.canvas.getGameAction(keyCode)) == Canvas.DOWN)
            this.scrollItemFrame(1);
        else if (gameAction == Canvas.UP)
            this.scrollItemFrame(0);
    }

    /**
     * Fire on a text item opens its full text through ACTION_FILE_MESSAGE, and on a file item runs
     * the action its transfer state allows. Back on a file item hands a pending incoming offer to
     * acceptFileMessage.
     */
    private void handleFileKey(int keyCode)
    {
        this.loadSelectedItem();
        if (super.canvas.getGameAction(keyCode) == Canvas.FIRE)
        {
            if (this.selectedItem.kind == 0)
            {
                this.onAction(ACTION_FILE_MESSAGE);
            }
            else if (this.selectedItem.kind == 1)
            {
                this.handleFileActionKey(this.selectedItem.fileId);
            }
        }
        else if (keyCode == AppConfig.backKeyCode() && this.selectedItem.kind == 1)
        {
            this.acceptFileMessage(this.selectedItem.fileId);
        }
    }

    /**
     * Actions depend on the transfer flags: 6 and 31 open the content, 0, 2, 3, 29 and 30 call
     * cancelPicture, 28 calls clearPicture, and 1, 4, 5 and 7 do nothing.
     */
    private void handleFileActionKey(int fileId)
    {
        // Fire on the item of the running video chat ends the chat first; the switch below still
        // runs for the item's flags.
        if (this.videoActive && fileId == this.activeFileId)
            this.onAction(ACTION_VIDEO);
        int pictureType;
        switch (pictureType = MainController2.getPictureFlags(fileId))
        {
            default:
                break;

            case 6:
            case 31:
                this.openFileMessage(fileId);
                return;

            case 0:
            case 2:
            case 3:
                MainController2.cancelPicture(fileId);
                return;

            case 1:
            case 4:
            case 5:
            case 7:
                return;

            case 29:
            case 30:
                MainController2.cancelPicture(fileId);
                break;

            case 28:
                MainController2.clearPicture(fileId);
                break;
        }
    }

    /**
     * Acts only while the item's flags are 28 and calls releasePicture, the same call that backs
     * the menu's refuse entry 222.
     */
    private void acceptFileMessage(int fileId)
    {
        int pictureType;
        if ((pictureType = MainController2.getPictureFlags(fileId)) == 28)
            MainController2.releasePicture(fileId);
    }

    /**
     * A picture (size 3) goes to ACTION_FILE_MESSAGE for preview, and a voice clip (size 1) is
     * played from its bytes by the host; other media do nothing here.
     */
    private void openFileMessage(int fileId)
    {
        int pictureSize;
        if ((pictureSize = MainController2.getPictureSize(fileId)) == 3)
            this.onAction(ACTION_FILE_MESSAGE);
        else if (pictureSize == 1)
        {
            byte[] data = MainController2.getPictureData(fileId);
            this.host.dialogs.playAudio(data, 0, data.length);
        }
    }

    /**
     * Index 0 opens the emoticon panel. Voice, photo and video need their capability check to pass
     * and otherwise do nothing, and index 4 opens the chat history.
     */
    private void runToolbarAction(int index)
    {
        if (index == 0)
        {
            super.canvas.setScene(this.parentScreen, true);
        }
        else if (index == 1)
        {
            if (this.canSendVoice())
                this.onAction(ACTION_VOICE);
        }
        else if (index == 2)
        {
            if (this.canSendFile())
                this.onAction(ACTION_FILE);
        }
        else if (index == 3)
        {
            if (this.canVideoChat())
                this.onAction(ACTION_VIDEO_MESSAGE);
        }
        else if (index == 4)
        {
            this.onAction(ACTION_CHAT_HISTORY);
        }
    }

    private void selectNextItem()
    {
        int index = 0;
        ChatItem item;
        if (this.messageItems.size() == 0)
            return;
        if (this.selectedIndex == this.messageItems.size() - 1)
            return;
        ++this.selectedIndex;
        int height = getItemLines(item = (ChatItem) this.messageItems.elementAt(this.selectedIndex));
        int delta;
        if ((delta = this.itemOffsets[this.selectedIndex] + height - this.scrollOffset - this.visibleCount) > 0)
            this.scrollOffset += delta;
    }

    /**
     * Moves the selection up and scrolls so the item's first line shows. On the top item it loads
     * the next older record instead. Index size - pendingCount is that record because messageList
     * is newest first, and the new item lands at index 0, so the selection now covers it.
     */
    private void selectPrevItem()
    {
        if (this.messageItems.size() == 0)
            return;
        if (this.selectedIndex == 0)
        {
            if (this.pendingCount <= 0)
                return;
            this.prependMessage((MessageRecord) this.messageList.elementAt(this.messageList.size() - this.pendingCount));
            if (this.scrollOffset > this.itemOffsets[this.selectedIndex])
            {
                this.scrollOffset = this.itemOffsets[this.selectedIndex];
            }
            --this.pendingCount;
            return;
        }
        --this.selectedIndex;
        if (this.scrollOffset > this.itemOffsets[this.selectedIndex])
            this.scrollOffset = this.itemOffsets[this.selectedIndex];
    }

    /**
     * Draws each item that overlaps the visible line range one line at a time, clipped to
     * messageArea, so partly visible items show only their visible lines.
     */
    private void drawMessages(Graphics graphics)
    {
        ChatItem item;
        Rect rect = null;
        rect = new Rect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
        graphics.setClip(this.messageArea.left, this.messageArea.top, this.messageArea.width, this.messageArea.height);
        int index = 0;
        while (index < this.messageItems.size())
        {
            int height;
            if ((height = getItemLines(item = (ChatItem) this.messageItems.elementAt(index))) - 1 + this.itemOffsets[index] >= this.scrollOffset && this.itemOffsets[index] <= this.scrollOffset + this.visibleCount - 1)
            {
                int line;
                for (line = 0; line < height; ++line)
                {
                    if (line + this.itemOffsets[index] >= this.scrollOffset && line + this.itemOffsets[index] <= this.scrollOffset + this.visibleCount - 1)
                        item.paintRange(this.messageArea.left + 2, this.messageArea.top + (line + this.itemOffsets[index] - this.scrollOffset) * item.lineHeight, line, line, graphics);
                }
                // After the loop, line equals the item's height, so the marker sits at the item's
                // bottom. It flags text cut at 4 lines or marked incomplete, which the full-text
                // view shows in full.
                if ((!item.complete) || item.lineCount > 4)
                {
                    // 提示
                    graphics.drawImage(this.belowImage, this.messageArea.left + this.messageArea.width - 2, this.messageArea.top + (line + this.itemOffsets[index] - this.scrollOffset) * item.lineHeight - 2, 40);
                }
            }
            ++index;
        }
        graphics.setClip(rect.left, rect.top, rect.width, rect.height);
    }

    /**
     * Re-renders a file item when its transfer state or progress changes and returns the change in
     * line count, or 0 when nothing changed. Text items always give 0, so recalcOffsets shifts
     * offsets only for file items that change height.
     */
    private int refreshItem(ChatItem item)
    {
        int zero1 = 0;
        int zero2 = 0;
        int zero3 = 0;
        if (item.kind != 1)
            return 0;
        // The running video chat's item is shown in state 30 once, whatever MainController2
        // reports.
        if (this.videoActive && item.fileId == this.activeFileId)
        {
            if (item.state != 30)
            {
                item.setState(30, 0);
                return item.appendText("", (new StringBuffer(String.valueOf(this.getItemLabel(item)))).append(this.getStatusText(item)).toString());
            }
            return 0;
        }
        // Negative states other than -1 and -1000 are final codes and are not refreshed again.
        if (item.state < -1 && item.state != -1000)
            return 0;
        int pictureFlags;
        // When MainController2 reports -1, a negative priority on the source record becomes the
        // state and any other priority gives -1; getItemLabel applies the same rule in its default
        // case.
        if ((pictureFlags = MainController2.getPictureFlags(item.fileId)) == -1)
            if ((pictureFlags = item.source.priority) >= 0)
                pictureFlags = -1;
        if (pictureFlags == item.state)
        {
            // In states 3 and 30 the percentage from getPictureCount is stored as progress, and
            // only a changed value triggers a re-render.
            if (pictureFlags == 3 || pictureFlags == 30)
            {
                int count;
                if ((count = MainController2.getPictureCount(item.fileId)) == item.progress)
                    return 0;
                item.setState(pictureFlags, count);
                return item.appendText("", (new StringBuffer(String.valueOf(this.getItemLabel(item)))).append(this.getStatusText(item)).toString());
            }
            return 0;
        }
        item.setState(pictureFlags, 0);
        // Finished states 6 and 31 get the sender and time header; other states get an empty one.
        if (pictureFlags == 6 || pictureFlags == 31)
            return item.appendText(this.formatMessageText(item.source), (new StringBuffer(String.valueOf(this.getItemLabel(item)))).append(this.getStatusText(item)).toString());
        return item.appendText("", (new StringBuffer(String.valueOf(this.getItemLabel(item)))).append(this.getStatusText(item)).toString());
    }

    /**
     * Builds a header of name and formatted time. The name is the user's own for their messages,
     * the friend's description in friend sessions, and the record's text field in group sessions.
     */
    private String formatMessageText(MessageRecord message)
    {
        String time = MainController.formatTime(message.timestamp);
        String name = "";
        if (this.myUserId == message.groupId)
        {
            name = this.readNickname();
        }
        else if (this.sessionType == SESSION_FRIEND)
        {
            name = this.friendSession.describe();
        }
        else if (this.sessionType == SESSION_GROUP)
        {
            name = message.text;
        }
        String result;
        return result = (new StringBuffer(String.valueOf(name))).append(" ").append(time).toString();
    }

    /**
     * Instruction line for the item's state: view or replay for finished pictures and voice, end
     * or cancel for pending and running transfers, start for incoming offers. Other states give an
     * empty string.
     */
    private String getStatusText(ChatItem item)
    {
        int kind = item.state;
        int pictureSize = MainController2.getPictureSize(item.fileId);
        String text = "";
        switch (kind)
        {
            default:
                break;
            case 6: // '\006'
            case 31: // '\037'
                if (pictureSize == 3)
                {
                    text = "选中本条按确定键查看图片";
                }
                else if (pictureSize == 1)
                {
                    text = "选中本条按确定键回放";
                }
                break;

            case 0:
            case 2:
            case 3:
            case 29:
            case 30:
                if (pictureSize == 2)
                    text = "选中本条结束视频传输";
                else
                    text = "选中本条按确定键取消文件传输";
                break;

            case 28: // '\034'
                if (pictureSize == 2)
                {
                    text = "选中本条按确定键开始视频聊天，拒绝请在菜单中选择拒绝";
                }
                else
                {
                    text = "选中本条按确定键开始接收，拒绝接收请在菜单中选择拒绝";
                }
                break;
        }
        return text;
    }

    /**
     * Status text for a file item, chosen by state and by the getPictureSize media. Sizes appear
     * in K from getPictureTime divided by 1024 with integer division, so 5000 shows as 4K. Labels
     * that name the peer read friendSession.
     */
    public final String getItemLabel(ChatItem item)
    {
        int spaceWidth = baseFont.charWidth(' ');
        String label = "";
        int kind = item.state;
        int pictureSize = MainController2.getPictureSize(item.fileId);
        String message;
        switch (kind)
        {
            case 0:
                if (pictureSize == 3)
                {
                    message = (new StringBuffer("等待")).append(friendSession.describe()).append("接收您的图片").toString();
                    label = (new StringBuffer(String.valueOf(message))).append("(").append(MainController2.getPictureTime(item.fileId) / 1024L).append("K)").append("\n").toString();
                }
                else if (pictureSize == 1)
                {
                    message = (new StringBuffer("等待")).append(friendSession.describe()).append("接收您的语音").toString();
                    label = (new StringBuffer(String.valueOf(message))).append("(").append(MainController2.getPictureTime(item.fileId) / 1024L).append("K)").append("\n").toString();
                }
                else if (pictureSize == 0)
                {
                    message = (new StringBuffer("等待")).append(friendSession.describe()).append("接收您的文件").toString();
                    label = (new StringBuffer(String.valueOf(message))).append("(").append(MainController2.getPictureTime(item.fileId) / 1024L).append("K)").append("\n").toString();
                }
                else if (pictureSize == 2)
                {
                    label = (new StringBuffer("等待")).append(friendSession.describe()).append("接受您的视频聊天邀请").append("\n").toString();
                }
                break;

            case 2: // '\002'
                if (pictureSize == 2)
                    label = "对方同意了您的邀请，正建立连接...\n";
                else
                    label = "对方同意了接收文件，正在建立连接...\n";
                break;

            case 26: // '\032'
            case 5: // '\005'
                if (pictureSize == 2)
                    label = "对方取消了视频聊天的请求";
                else
                    label = "对方已经取消了文件传输";
                break;

            case 28: // '\034'
                if (pictureSize == 3)
                {
                    label = (new StringBuffer(String.valueOf(friendSession.describe()))).append("向您发送图片").append("(").append(MainController2.getPictureTime(item.fileId) / 1024L).append("K)\n").toString();
                }
                else if (pictureSize == 1)
                {
                    label = (new StringBuffer(String.valueOf(friendSession.describe()))).append("向您发送语音消息").append("(").append(MainController2.getPictureTime(item.fileId) / 1024L).append("K)\n").toString();
                }
                else if (pictureSize == 2)
                {
                    label = (new StringBuffer(String.valueOf(friendSession.describe()))).append("邀请您进行视频聊天").append("\n").toString();
                }
                break;

            case 3: // '\003'
                if (pictureSize == 2)
                    label = "正在进行视频聊天...";
                else
                    label = (new StringBuffer("正在发送文件 : ")).append(MainController2.getPictureCount(item.fileId)).append("%\n").toString();
                break;

            case 1: // '\001'
                if (pictureSize == 2)
                    label = "对方拒绝了您的邀请";
                else
                    label = "对方拒绝了您的文件传输";
                break;

            case 27: // '\033'
            case 4: // '\004'
                if (pictureSize == 2)
                    label = "您已经取消了视频聊天";
                else
                    label = "您已经取消了文件传输";
                break;

            case 29: // '\035'
                if (pictureSize == 2)
                    label = "您同意了对方的邀请，正在建立连接...\n";
                else
                    label = "您同意了接收文件，正在建立连接...\n";
                break;

            case 30: // '\036'
                if (pictureSize == 2)
                    label = "正在进行视频聊天...\n";
                else
                    label = (new StringBuffer("正接收文件 : ")).append(MainController2.getPictureCount(item.fileId)).append("%\n").toString();
                break;

            case 31: // '\037'
                if (pictureSize == 3)
                    label = "接收图片成功\n";
                else if (pictureSize == 1)
                    label = "接收语音消息成功\n";
                break;

            case 24: // '\030'
                if (pictureSize == 2)
                    label = "对方拒绝了您的邀请";
                else
                    label = "您拒绝了文件的传输";
                break;

            case 25: // '\031'
            case 7: // '\007'
                label = "连接超时，传输中断";
                break;

            case 6: // '\006'
                if (pictureSize == 3)
                    label = "发送图片成功\n";
                else if (pictureSize == 1)
                    label = "发送语音消息成功\n";
                else if (pictureSize == 0)
                    label = "发送文件成功\n";
                break;

            // In states without a case, code -108 shows the record's own content and any other
            // code goes through getFileTransferMessage; a non-negative priority becomes -1.
            default:
                int code;
                if ((code = item.source.priority) >= 0)
                    code = -1;
                if (code == -108)
                    label = item.source.content;
                else
                    label = getFileTransferMessage(code);
                break;
        }
        return label;
    }

    /**
     * Maps a negative transfer result code to a message; codes not listed get the same text as -1.
     */
    private static String getFileTransferMessage(int code)
    {
        String message = null;
        switch (code)
        {
            case -190:
                message = "视频请求发送成功";
                break;

            case -164:
            case -64:
                message = "您的好友向您发送了文件传输请求，您屏蔽了语音图片，无法接收到这个文件";
                break;

            case -65:
            case -165:
                message = "您的好友给你发了一个语音或图片，当前已经有一个文件正在传输，暂时无法接收";
                break;

            case -63:
                message = "对方向您发送的语音或者图片消息过大，不能正常接收";
                break;

            case -62:
                message = "对方向您发送了一个文件，本版本不支持普通的文件传输功能";
                break;

            case -156:
            case -105:
                message = "您已经取消了视频聊天";
                break;

            case -106:
            case -155:
                message = "对方取消了视频聊天的请求";
                break;

            case -104:
                message = "对方取消了视频聊天的请求";
                break;

            case -154:
                message = "您拒绝了对方的视频聊天请求";
                break;

            case -7:
            case -57:
            case -107:
            case -157:
                message = "连接超时，传输中断";
                break;

            case -8:
            case -108:
                message = "对不起,对方版本不支持该功能";
                break;

            case -12:
            case -112:
                message = "此功能需要文件传输功能的支持，您关闭了文件传输，无法进行此操作";
                break;

            case -13:
            case -113:
                message = "当前已经有一个文件正在传输，暂时无法进行文件操作，请稍候再进行文件操作";
                break;

            case -59:
                message = "接收图片成功";
                break;

            case -60:
                message = "接收语音消息成功";
                break;

            case -61:
                message = "接收文件成功";
                break;

            case -54:
                message = "您拒绝了文件的传输";
                break;

            case -55:
            case -6:
                message = "对方已经取消了文件传输";
                break;

            case -56:
            case -5:
                message = "您已经取消了文件传输";
                break;

            case -1:
                message = "文件传输结束";
                break;

            case -11:
                message = "发送文件成功";
                break;

            case -10:
                message = "发送语音消息成功";
                break;

            case -9:
                message = "发送图片成功";
                break;

            case -4:
                message = "对方拒绝了您的文件传输";
                break;

            default:
                message = "文件传输结束";
                break;
        }
        return message;
    }

    private void recalcOffsets()
    {
        ChatItem item = null;
        int index = 0;
        while (index < this.messageItems.size())
        {
            int delta;
            if ((delta = this.refreshItem((ChatItem) this.messageItems.elementAt(index))) != 0)
            {
                if (this.scrollOffset > this.itemOffsets[index])
                    this.scrollOffset += delta;
                for (int next = index + 1; next < this.messageItems.size(); ++next)
                    this.itemOffsets[next] += delta;
            }
            ++index;
        }
        int scroll;
        if ((scroll = this.computeScrollDelta(this.selectedIndex)) > 0)
            this.scrollOffset += scroll;
    }

    /**
     * Replaces a text item's header with name and formatted time and its text with the given
     * content; file items are left unchanged.
     */
    private static void setItemTime(ChatItem item, String text, long time, String name)
    {
        if (item.kind != 0)
            return;
        String timeText = MainController.formatTime(time);
        item.setText((new StringBuffer(String.valueOf(name))).append(" ").append(timeText).toString(), text);
    }

    /**
     * Same name choice as formatMessageText, without the time.
     */
    private String getSenderName(MessageRecord message)
    {
        String name = "";
        if (this.myUserId == message.groupId)
        {
            name = this.readNickname();
        }
        else if (this.sessionType == SESSION_FRIEND)
        {
            name = this.friendSession.describe();
        }
        else if (this.sessionType == SESSION_GROUP)
        {
            name = message.text;
        }
        return name;
    }

    /**
     * Turns a record into a ChatItem after recalculating offsets, so callers insert against
     * current heights. Own messages pass 1 as the item's kind argument and others 2. Record kind 1
     * is text, 2 a file and 3 an unsupported custom emoticon notice; any other kind yields null,
     * which getItemLines counts as 0 lines.
     */
    private ChatItem createItem(MessageRecord message)
    {
        ChatItem item = null;
        MessageRecord resolved = null;
        String name = "";
        int kind = 0;
        this.recalcOffsets();
        if (this.myUserId == message.groupId)
        {
            name = this.readNickname();
            kind = 1;
        }
        else if (this.sessionType == SESSION_FRIEND)
        {
            name = this.friendSession.describe();
            kind = 2;
        }
        else if (this.sessionType == SESSION_GROUP)
        {
            name = message.text;
            kind = 2;
        }
        if (message.kind == 1)
        {
            String time = MainController.formatTime(message.timestamp);
            String label = (new StringBuffer(String.valueOf(name))).append(" ").append(time).toString();
            item = new ChatItem(label, message.content, this.baseFont, this.messageArea.width, 20, 4, kind, false);
        }
        else if (message.kind == 2)
        {
            // resolvePicture may supply another record for the file; the original is kept when it
            // returns null.
            if ((resolved = MainController2.resolvePicture(message)) != null)
                message = resolved;
            String time = MainController.formatTime(message.timestamp);
            String label = (new StringBuffer(String.valueOf(name))).append(" ").append(time).toString();
            item = new ChatItem(message, this.baseFont, this.messageArea.width, 20, kind);
        }
        else if (message.kind == 3)
        {
            item = new ChatItem("", "您的好友给您发送了一个自定义表情，手机QQ目前不支持表情传输,不能接收此表情", this.baseFont, this.messageArea.width, 20);
        }
        return item;
    }

    /**
     * Inserts an item at the top when fewer than 20 are loaded, moving every offset down by its
     * line count; at the cap the record is not inserted. Example: offsets 0, 2, 5 and a 3-line new
     * item give 0, 3, 5, 8.
     */
    private void prependMessage(MessageRecord message)
    {
        ChatItem item = this.createItem(message);
        if (this.messageItems.size() < 20)
        {
            int height = getItemLines(item);
            for (int size = this.messageItems.size(); size > 0; --size)
                this.itemOffsets[size] = this.itemOffsets[size - 1] + height;
            this.itemOffsets[0] = 0;
            this.messageItems.insertElementAt(item, 0);
        }
    }

    /**
     * Adds an item at the bottom, offset by the previous item's start plus its lines. At 20 items
     * the oldest is dropped first. Offsets shift up by its line count, the scroll position follows
     * unless the first item is selected, and the selection moves up one so it stays on the same
     * item.
     */
    private void appendItem(ChatItem item)
    {
        if (this.messageItems.size() < 20)
        {
            if (this.messageItems.size() > 0)
            {
                ChatItem last;
                int height = getItemLines(last = (ChatItem) this.messageItems.elementAt(this.messageItems.size() - 1));
                this.itemOffsets[this.messageItems.size()] = this.itemOffsets[this.messageItems.size() - 1] + height;
            }
            else
            {
                this.itemOffsets[0] = 0;
            }
            this.messageItems.addElement(item);
        }
        else
        {
            ChatItem first;
            int height = getItemLines(first = (ChatItem) this.messageItems.elementAt(0));
            // Example: dropping a 2-line first item turns offsets 0, 2, 5 into 0, 3.
            for (int i = 1; i < 20; ++i)
                this.itemOffsets[i - 1] = this.itemOffsets[i] - height;
            if (this.selectedIndex != 0)
            {
                this.scrollOffset -= height;
                if (this.scrollOffset < 0)
                    this.scrollOffset = 0;
            }
            this.messageItems.removeElementAt(0);
            ChatItem last;
            int lastHeight = getItemLines(last = (ChatItem) this.messageItems.elementAt(this.messageItems.size() - 1));
            // After the removal 19 items remain, so slot 19 gets the start line of the new item.
            this.itemOffsets[this.messageItems.size()] = this.itemOffsets[this.messageItems.size() - 1] + lastHeight;
            this.messageItems.addElement(item);
            if (this.selectedIndex > 0)
                this.selectPrevItem();
        }
    }

    /**
     * Adds the user's own text as a local item with a name and time header; kind 1 matches own
     * messages in createItem.
     */
    private void sendTextMessage(String text, long time, String name, int kind)
    {
        String timeText = MainController.formatTime(time);
        String label = (new StringBuffer(String.valueOf(name))).append(" ").append(timeText).toString();
        this.appendItem(new ChatItem(label, text, this.baseFont, this.messageArea.width, 20, 4, kind, false));
    }

    private void addMessage(MessageRecord message)
    {
        this.appendItem(this.createItem(message));
    }

    /**
     * Pixel form of getItemLines: lines times lineHeight, with text items capped at 4 lines.
     */
    private static int getItemHeight(ChatItem item)
    {
        if (item == null)
            return 0;
        if (item.kind != 0)
            return item.lineCount * item.lineHeight;
        if (item.lineCount < 4)
            return item.lineCount * item.lineHeight;
        return 4 * item.lineHeight;
    }

    /**
     * Text items count at most 4 lines, so a 7-line message takes 4; file items use their full
     * line count, and null counts as 0.
     */
    private static int getItemLines(ChatItem item)
    {
        if (item == null)
            return 0;
        if (item.kind != 0)
            return item.lineCount;
        if (item.lineCount < 4)
            return item.lineCount;
        return 4;
    }

    private void scrollToLast()
    {
        this.scrollTo(this.messageItems.size() - 1);
    }

    /**
     * Selects index and scrolls down only if its last line is below the view; it never scrolls up.
     * Example: offset 14, 3 lines, scrollOffset 5 and visibleCount 9 give 5 + 9 < 17, so
     * scrollOffset becomes 8. The guard tests the previous selection.
     */
    private void scrollTo(int index)
    {
        ChatItem item = null;
        if (this.selectedIndex < 20)
        {
            this.selectedIndex = index;
            ChatItem itm;
            int height = getItemLines(itm = (ChatItem) this.messageItems.elementAt(this.selectedIndex));
            if (this.scrollOffset + this.visibleCount < height + this.itemOffsets[this.selectedIndex])
                this.scrollOffset = height + this.itemOffsets[this.selectedIndex] - this.visibleCount;
        }
    }

    /**
     * Appends text to the buffer being edited: the TextBox in MODE_EDIT, the draft otherwise. An
     * addition that would pass 100 characters is dropped whole, not cut.
     */
    public final void appendInput(String text)
    {
        if (this.mode == MODE_EDIT)
        {
            String current = this.inputBox.getString();
            if (text.length() + current.length() > 100)
                return;
            this.inputBox.setString((new StringBuffer(String.valueOf(current))).append(text).toString());
        }
        else
        {
            if (text.length() + this.inputText.length() > 100)
                return;
            String previous = this.inputText;
            this.inputText = (new StringBuffer(String.valueOf(previous))).append(text).toString();
            this.inputItem = new ChatItem("", EmoticonPanel.encodeEmoticons(this.inputText), this.baseFont, this.inputArea.width, 20, -1, 0, true);
        }
    }

    /**
     * Same as appendInput for the phrase at index. Indexes above 9 are ignored, so only the first
     * ten phrases can be inserted, and outside MODE_EDIT the TextBox is also synced with the
     * draft.
     */
    private void insertPhrase(int index)
    {
        if (index > 9)
            return;
        String text = (String) this.phrases.elementAt(index);
        if (this.mode == MODE_EDIT)
        {
            String current = this.inputBox.getString();
            if (text.length() + current.length() > 100)
                return;
            this.inputBox.setString((new StringBuffer(String.valueOf(current))).append(text).toString());
        }
        else
        {
            if (text.length() + this.inputText.length() > 100)
                return;
            String previous = this.inputText;
            this.inputText = (new StringBuffer(String.valueOf(previous))).append(text).toString();
            this.inputBox.setString(this.inputText);
            this.inputItem = new ChatItem("", EmoticonPanel.encodeEmoticons(this.inputText), this.baseFont, this.inputArea.width, 20, -1, 0, true);
        }
    }

    /**
     * Frees a 40-pixel strip above the messages for the video frame by moving messageArea down and
     * shortening it, then recounts rows and keeps the selection visible. Example: height 196
     * becomes 156, so visibleCount drops from 9 to 7 with 20-pixel rows.
     */
    private void startVideoChat(int fileId)
    {
        int itemHeight = this.baseFont.getHeight() > 20 ? this.baseFont.getHeight() : 20;
        this.messageArea.top += 40;
        this.messageArea.height -= 40;
        this.visibleCount = this.messageArea.height / itemHeight;
        this.activeFileId = fileId;
        this.recalcOffsets();
        this.scrollTo(this.selectedIndex);
        this.videoActive = true;
    }

    /**
     * Reverses startVideoChat; the videoActive guard keeps the area from being enlarged twice.
     */
    private void endVideoChat()
    {
        if (!this.videoActive)
            return;
        int itemHeight = this.baseFont.getHeight() > 20 ? this.baseFont.getHeight() : 20;
        this.messageArea.top -= 40;
        this.messageArea.height += 40;
        this.visibleCount = this.messageArea.height / itemHeight;
        this.recalcOffsets();
        this.scrollTo(this.selectedIndex);
        this.videoFrame = null;
        this.activeFileId = -1;
        this.videoActive = false;
    }

    /**
     * Passes the encoded draft to MainController2 for the friend or the group. Callers run it
     * right after sending and before inputText is cleared.
     */
    private void saveDraft()
    {
        if (this.sessionType == SESSION_FRIEND)
        {
            MainController2.setStatusText(this.friendSession, EmoticonPanel.encodeEmoticons(this.inputText));
        }
        else if (this.sessionType == SESSION_GROUP)
        {
            MainController2.setCommandText(this.groupSession, EmoticonPanel.encodeEmoticons(this.inputText));
        }
    }

    /**
     * Seeds the TextBox with the draft. MODE_EDIT makes appendInput and insertPhrase write into
     * the box while it is shown.
     */
    private void openTextEditor()
    {
        this.inputBox.setString(this.inputText);
        this.mode = MODE_EDIT;
        super.canvas.pushScreen(this.inputBox, true);
    }

    /**
     * Scrolls the full-text view one line, 0 meaning up. Nothing moves when the whole text fits in
     * fileArea, and Down stops once the last line is shown.
     */
    private void scrollItemFrame(int direction)
    {
        if (this.selectedItem.lineCount * this.selectedItem.lineHeight <= this.fileArea.height)
            return;
        if (direction == 0)
        {
            if (this.frameOffset > 0)
                --this.frameOffset;
        }
        else if (this.frameOffset + this.visibleFrames < this.selectedItem.lineCount)
        {
            ++this.frameOffset;
        }
    }

    /**
     * Points selectedItem at the highlighted item. For a text item marked incomplete it restores
     * the content from record size-1-selectedIndex of the session's vector, which relies on items
     * and records both ending at the newest. It then resets the full-text scroll, with
     * visibleFrames set to fileArea height over line height.
     */
    private void loadSelectedItem()
    {
        this.selectedItem = (ChatItem) this.messageItems.elementAt(this.selectedIndex);
        if (this.selectedItem.kind == 0)
        {
            if (!this.selectedItem.complete)
            {
                Vector vector = null;
                if (this.sessionType == SESSION_FRIEND)
                    vector = this.friendSession.getMessages();
                else if (this.sessionType == SESSION_GROUP)
                    vector = this.groupSession.openChat();
                MessageRecord message = (MessageRecord) vector.elementAt(this.messageItems.size() - 1 - this.selectedIndex);
                ChatScreen.setItemTime(this.selectedItem, message.content, message.timestamp, this.getSenderName(message));
            }
            this.frameOffset = 0;
            this.visibleFrames = this.fileArea.height / this.selectedItem.lineHeight;
        }
    }

    /**
     * Decodes the selected item's picture for MODE_PIC and returns whether that worked. Missing
     * data and low memory are thrown as Throwable into one failure path, which clears the image
     * and shows a tip for 30 paints. Wider pictures are scaled to fileArea width, keeping the
     * ratio: 480 by 360 into 231 pixels gives 231 by 173.
     */
    private boolean loadPreviewImage()
    {
        if (this.selectedItem == null)
            return false;
        if (isMediaSupported())
        {
            byte[] imageData;
            try
            {
                if ((imageData = MainController2.getPictureData(this.selectedItem.fileId)) == null || imageData.length <= 0)
                    throw new Throwable("FileMsg's data is null!");
                this.previewImage = Image.createImage(imageData, 0, imageData.length);
                System.gc();
                long freeMemory;
                // When free memory after the collection is below AppConfig.fileLimit, pictures are
                // synced through MainController2 before the failure.
                if ((freeMemory = Runtime.getRuntime().freeMemory()) < AppConfig.fileLimit)
                {
                    MainController2.syncPictures();
                    throw new Throwable("no enough heap size!");
                }
                if (this.previewImage.getWidth() > this.fileArea.width)
                    this.previewImage = MiscUtils.scaleImage(this.previewImage, this.fileArea.width, this.previewImage.getHeight() * this.fileArea.width / this.previewImage.getWidth());
                this.previewWidth = this.previewImage.getWidth();
                this.previewHeight = this.previewImage.getHeight();
                this.previewOffsetX = 0;
                this.previewOffsetY = 0;
                return true;
            }
            catch (Throwable ex)
            {
                (new StringBuffer("创建图片失败")).append(ex.toString()).toString();
                this.previewImage = null;
                this.showHint = true;
                this.host.showTip("图片过大或者图片格式不正确，无法预览图片！");
                this.hintTimer = 30;
                return false;
            }
        }
        this.previewImage = null;
        this.showHint = true;
        this.host.showTip("图片过大或者图片格式不正确，无法预览图片！");
        this.hintTimer = 30;
        return false;
    }

    /**
     * Handles TextBox and phrase list commands. sendFileCommand sends the edited text, sendCommand
     * only takes it back into the draft, and backCommand keeps the text and switches to the
     * emoticon panel.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        if (command == this.sendFileCommand)
        {
            this.inputText = this.inputBox.getString();
            // Only an empty string is refused here; whitespace-only text passes, but
            // onAction(ACTION_SEND) then sends nothing.
            if (this.inputText.length() > 0)
            {
                this.inputItem = new ChatItem("", EmoticonPanel.encodeEmoticons(this.inputText), this.baseFont, this.inputArea.width, 20, -1, 0, true);
                super.canvas.popScreen();
                this.mode = MODE_CHAT;
                // The TextBox is popped and chat mode set before sending, so the new item is added
                // in chat mode.
                this.onAction(ACTION_SEND);
                return;
            }
            Alert alert;
            (alert = new Alert("")).setString("对不起,您不能发送空信息");
            super.canvas.showAlert(alert);
            return;
        }
        if (command == this.sendCommand)
        {
            this.inputText = this.inputBox.getString();
            this.inputItem = new ChatItem("", EmoticonPanel.encodeEmoticons(this.inputText), this.baseFont, this.inputArea.width, 20, -1, 0, true);
            super.canvas.popScreen();
            this.mode = MODE_CHAT;
        }
        else if (command == this.backCommand)
        {
            this.inputText = this.inputBox.getString();
            super.canvas.setScene(this.parentScreen, true);
        }
        else if (command == this.returnCommand)
        {
            super.canvas.popScreen();
        }
        else if (command == this.phraseCommand)
        {
            this.showPhraseList();
        }
        else if (command == this.closeCommand || command == List.SELECT_COMMAND)
        {
            // The phrase list is shown over the TextBox while mode stays MODE_EDIT, so
            // insertPhrase writes into the TextBox before the list is popped.
            this.insertPhrase(this.phraseListView.getSelectedIndex());
            super.canvas.popScreen();
        }
    }

    /**
     * Handles every menu id, toolbar action and page number. SESSION_FRIEND asks to close, but a
     * friend session whose getMemberLevel is not -1, meaning an active transfer, gets a
     * confirmation in MODE_EIXT instead. SESSION_GROUP opens the emoticon panel, and ids from 1001
     * up insert phrase id - 1001 and close both menus.
     */
    public final void onAction(int page)
    {
        if (page == SESSION_FRIEND)
        {
            if (this.sessionType == SESSION_FRIEND)
            {
                int fileId = MainController2.getMemberLevel(this.friendSession);
                if (-1 != fileId)
                {
                    (new StringBuffer("退出当前活动的FileID是：")).append(fileId).toString();
                    this.host.showTip("当前窗口还有文件在传输，选择确定将中断当前的文件传输并返回，你确定要退出当前窗口么？");
                    this.mode = MODE_EIXT;
                    return;
                }
            }
            this.closeChat();
        }
        else if (page == SESSION_GROUP)
        {
            super.canvas.setScene(this.parentScreen, true);
        }
        else if (page == ACTION_SEND)
        {
            // Sends like Fire in handleChatKey; a blank draft is left in place.
            if (this.inputText == null)
                return;
            if (this.inputText.trim().length() != 0)
            {
                this.sendTextMessage(EmoticonPanel.encodeEmoticons(this.inputText), System.currentTimeMillis(), this.myNickname, 1);
                this.scrollToLast();
                this.saveDraft();
                this.inputItem = new ChatItem();
                this.inputText = "";
                this.mainMenu.setOpen(false);
                return;
            }
        }
        else if (page == ACTION_INPUT)
        {
            this.openTextEditor();
        }
        else if (page == ACTION_PHRASES)
        {
            this.buildSubMenu(ACTION_PHRASES);
        }
        else if (page == 207)
        {
            this.host.historyPanel.openSession(this.friendSession);
        }
        else if (page == 208)
        {
            this.buildSubMenu(208);
        }
        else if (page == 211)
        {
            this.host.notifier.show(this.groupSession);
        }
        else if (page == 212)
        {
            this.host.chatList.open(this.groupSession);
        }
        else if (page == ACTION_SELECT)
        {
            if (this.messageItems == null)
                return;
            if (this.messageItems.size() == 0)
                return;
            if (this.sessionType == SESSION_FRIEND)
            {
                Vector vector;
                // Index size-1-selectedIndex maps the item back to its record because both lists
                // end at the newest message; the record's content becomes the copy source.
                this.lastFileId = ((MessageRecord) (vector = this.friendSession.getMessages()).elementAt(this.messageItems.size() - 1 - this.selectedIndex)).content;
                return;
            }
            if (this.sessionType == SESSION_GROUP)
            {
                Vector vector;
                this.lastFileId = ((MessageRecord) (vector = this.groupSession.openChat()).elementAt(this.messageItems.size() - 1 - this.selectedIndex)).content;
                return;
            }
        }
        else
        {
            if (page == ACTION_COPY)
            {
                // Unlike appendInput, copying truncates the combined draft to 100 characters
                // instead of refusing it.
                String text = EmoticonPanel.decodeEmoticons(this.lastFileId);
                String previous = this.inputText;
                this.inputText = (new StringBuffer(String.valueOf(previous))).append(text).toString();
                if (this.inputText.length() > 100)
                    this.inputText = this.inputText.substring(0, 100);
                this.inputBox.setString(this.inputText);
                this.inputItem = new ChatItem("", EmoticonPanel.encodeEmoticons(this.inputText), this.baseFont, this.inputArea.width, 20, -1, 0, true);
                return;
            }
            // Empties the item window and returns to chat with the selection and scroll at the
            // top.
            if (page == ACTION_RESET)
            {
                this.messageItems.removeAllElements();
                this.mode = MODE_CHAT;
                this.selectedIndex = 0;
                this.scrollOffset = 0;
            }
            else if (page == 213)
            {
                this.host.chatPanel.showRecord(this.friendSession);
            }
            else if (page == 218)
            {
                this.host.friendRequests.lookupUser(this.friendSession.uin);
            }
            else if (page == ACTION_FILE_MESSAGE)
            {
                // Text items open the full-text view and voice clips play. Finished pictures,
                // flags 31 or 6, open the picture view only if they decode; anything else has no
                // effect.
                if (this.selectedItem != null)
                {
                    if (this.selectedItem.kind == 0)
                    {
                        this.mode = MODE_VIDEO;
                        return;
                    }
                    // A voice clip (播放) plays as Enter on it does.
                    if (MainController2.getPictureSize(this.selectedItem.fileId) == 1)
                    {
                        this.openFileMessage(this.selectedItem.fileId);
                        return;
                    }
                    int pictureFlags;
                    if (MainController2.getPictureSize(this.selectedItem.fileId) == 3 && ((pictureFlags = MainController2.getPictureFlags(this.selectedItem.fileId)) == 31 || pictureFlags == 6) && this.loadPreviewImage())
                    {
                        this.mode = MODE_PIC;
                        return;
                    }
                }
            }
            else if (page == ACTION_FILE)
            {
                // The camera widget becomes the scene, and the host shows its preview inside
                // fileArea.
                this.mode = MODE_FILE;
                this.cameraView.showCamera();
                this.host.dialogs.showPreview(this.fileArea);
                return;
            }
            if (page == ACTION_VOICE)
            {
                // Recording mode waits for Select to start. The ticker time -1 and a tip of 300
                // paints keep the instructions up.
                this.mode = MODE_NOFILE;
                this.recording = false;
                this.host.showTicker("按下确定键开始录音，按下右软键返回", -1L);
                this.showHint = true;
                this.host.showTip("按下确定键开始录音，按下右软键返回");
                this.hintTimer = 300;
            }
            else if (page == ACTION_VIDEO)
            {
                // Cancels the transfer behind the running video and restores the message area.
                MainController2.cancelPicture(this.activeFileId);
                this.endVideoChat();
            }
            else if (page == ACTION_VIDEO_MESSAGE)
            {
                // A video invitation is uploaded without data and shown as the newest item.
                this.addMessage(MainController2.uploadPicture(this.friendSession, 2, "", (byte[]) null));
                this.scrollToLast();
            }
            else if (page == ACTION_ACCEPT_TO_RECEIVE_FILE)
            {
                // Accept and refuse act on the highlighted item's file id, with the same calls
                // that Fire (clearPicture) and Back (releasePicture) make on an incoming offer.
                MainController2.clearPicture(this.selectedItem.fileId);
            }
            else if (page == ACTION_DISCARD_FILE_TRANSFER)
            {
                MainController2.releasePicture(this.selectedItem.fileId);
            }
            else if (page == ACTION_DELETE_FILE)
            {
                MainController2.cancelPicture(this.selectedItem.fileId);
            }
            else if (page != this.fallbackCodeA && page != this.fallbackCodeB && page >= 1001)
            {
                // Phrase entries from buildSubMenu carry ids 1001 + index.
                this.insertPhrase(page - ACTION_PHRASE);
                this.subMenu.setOpen(false);
                this.mainMenu.setOpen(false);
            }
        }
    }

    /**
     * Static helpers let ChatScreenCamera reach the host, send a photo and reset the mode; setMode
     * changes mode and nothing else.
     */
    public static MainController getOwnerScreen(ChatScreen screen)
    {
        return screen.host;
    }

    public static void forwardPhotoBytes(ChatScreen screen, byte[] data)
    {
        screen.sendPhotoBytes(data);
    }

    public static void setMode(ChatScreen screen, int mode)
    {
        screen.mode = mode;
    }
}
