/*
 * Shows a chat or system-message history as a scrolling list of ChatItem rows and lets the user
 * open one row full screen. An open method sets the source and message vector, sizes the rows,
 * fills a window of items and pushes the screen; resetState undoes this and pops it. Keys go to
 * the open PopupMenu first, then to a handler chosen by mode: list (0), single item (1), or two
 * confirm states (2 and 3). Menu entries come back through onAction as action codes, and paint
 * draws whatever the current mode and hasMessages allow.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChatScreen2 extends Widget implements PhraseActionListener
{
    /**
     * Right status-bar label, also reused as the caption of the menu entry that closes the screen
     * (action 400).
     */
    private final String rightLabel = LocaleStrings.getString(1);
    private final String leftLabel = LocaleStrings.getString(30);
    private final String hintLine1 = LocaleStrings.getString(0);
    private final String hintLine2 = LocaleStrings.getString(2);
    private MainController ui;
    private String selfName;
    private long selfId;
    private String title;
    private boolean hasMessages;
    /**
     * 0 is the list, 1 shows the selected item alone, and 2 and 3 are confirm states whose select
     * key runs a bulk picture or message operation.
     */
    private int mode;
    private Vector messages;
    // visible items, held in reverse order of the messages they show
    private Vector items;
    /**
     * Row index into items, counted from the top of the list; row 0 holds the highest message
     * index in the window.
     */
    private int selectedIndex;
    /**
     * Message index held by the last element of items, so the window covers messages firstIndex
     * through firstIndex + visibleCount - 1.
     */
    private int firstIndex;
    /**
     * Rows that fit in listBounds; fillItems lowers it to the message count when there are fewer
     * messages.
     */
    private int visibleCount;
    private int itemHeight;
    /**
     * Either a Friend or a RecentFaceList; showMenu and onAction pick entries and behaviour by
     * testing its type.
     */
    private Record source;
    /**
     * First line of selectedItem drawn in mode 1.
     */
    private int scrollOffset;
    private ChatItem selectedItem;
    private int selectedItemLines;
    private Image previewImage;
    private int previewWidth;
    private int previewHeight;
    /**
     * Pan offsets of the preview, kept at or below zero by scrollPreviewKey.
     */
    private int previewOffsetX;
    private int previewOffsetY;
    private Image chatBelowImage;
    private PopupMenu menu;
    private Rect titleBounds;
    private Rect listBounds;
    private Rect toolbarBounds;
    private Rect bottomBarBounds;
    public Font font;
    /**
     * True when the screen was opened on a single record, so back leaves the screen instead of
     * returning to a list.
     */
    private boolean previewMode;

    /**
     * Builds the layout once from the widget bounds; row sizes are recomputed by each open method.
     */
    public ChatScreen2(MainController ui)
    {
	super(ui.screen);
	this.selfName = "";
	this.selfId = 0L;
	this.title = "";
	this.hasMessages = false;
	this.mode = 0;
	this.selectedIndex = 0;
	this.firstIndex = 0;
	this.visibleCount = 0;
	this.itemHeight = 0;
	this.scrollOffset = 0;
	this.selectedItemLines = 0;
	this.previewImage = null;
	this.previewWidth = 0;
	this.previewHeight = 0;
	this.previewOffsetX = 0;
	this.previewOffsetY = 0;
	this.chatBelowImage = null;
	this.font = TextRenderer.titleFont;
	this.previewMode = false;
	this.ui = ui;
	this.items = new Vector();
	menu = new PopupMenu(canvas);
	// Must run before any open method, since they all divide listBounds.height by the row height.
	initLayout();
	visible = true;
    }

    /**
     * Shows a friend's conversation; the first item selected is the row for messages[0].
     */
    public final void openSession(Friend friend)
    {
	selfName = MainController2.getAccountId();
	selfId = MainController2.getCurrentUin();
	title = friend.describe();
	ui.showTip(LocaleStrings.getString(43));
	source = friend;

	// Rows are three lines of the title font plus 2 pixels when the font is taller than 20,
	// otherwise a fixed 62.
	if (font.getHeight() > 20)
	{
	    itemHeight = 3 * font.getHeight() + 2;

	} else
	{
	    itemHeight = 62;
	}

	visibleCount = listBounds.height / itemHeight;
	// Stretches rows so the whole list height is used: with a 200-pixel list and 62-pixel rows,
	// visibleCount is 3 and itemHeight becomes 66.
	itemHeight = listBounds.height / visibleCount;
	messages = ((Friend) source).getMessages();
	fillItems();
	// Runs after fillItems because fillItems may shrink visibleCount, so this always points at the
	// last element of items.
	selectedIndex = visibleCount - 1;
	setMode(0);
	canvas.setScene(this, true);
    }

    /**
     * Same setup as openSession but lists the system messages from RecentFaceList.
     */
    public final void openSystemMessages(RecentFaceList facelist)
    {
	selfName = MainController2.getAccountId();
	selfId = MainController2.getCurrentUin();
	title = "系统消息";
	source = facelist;

	if (font.getHeight() > 20)
	{
	    itemHeight = 3 * font.getHeight() + 2;

	} else
	{
	    itemHeight = 62;
	}

	ui.showTip("您是否要清除所有的系统消息？");
	visibleCount = listBounds.height / itemHeight;
	itemHeight = listBounds.height / visibleCount;
	messages = RecentFaceList.getSystemMessages();
	fillItems();
	selectedIndex = visibleCount - 1;
	setMode(0);
	canvas.setScene(this, true);
    }

    /**
     * Opens a single record straight into mode 1, with previewMode set so back leaves the screen;
     * a null record leaves the screen unchanged.
     */
    public final void openMessage(MessageRecord messagerecord)
    {
	if (messagerecord == null)
	{
	    return;
	}

	title = "系统消息";
	selfName = MainController2.getAccountId();
	selfId = MainController2.getCurrentUin();

	if (font.getHeight() > 20)
	{
	    itemHeight = 3 * font.getHeight() + 2;

	} else
	{
	    itemHeight = 62;
	}

	visibleCount = listBounds.height / itemHeight;
	itemHeight = listBounds.height / visibleCount;
	// items is expected to be empty here; addItem adds nothing once items.size() reaches
	// visibleCount.
	addItem(messagerecord, true);
	selectedIndex = 0;
	selectCurrent();
	setMode(1);
	previewMode = true;
	hasMessages = true;
	canvas.setScene(this, true);
    }

    /**
     * Pops the screen and clears the list, selection and source, so the next open method starts
     * clean.
     */
    private void resetState()
    {
	canvas.popScreen();
	hasMessages = false;
	mode = 0;
	messages = new Vector();
	items.removeAllElements();
	selectedIndex = 0;
	firstIndex = 0;
	visibleCount = 0;
	itemHeight = 0;
	source = null;
	previewMode = false;
	ui.showTicker("", 0L);
    }

    /**
     * Splits bounds into a 28-pixel title, a 24-pixel bottom bar at the foot, a 24-pixel toolbar
     * above it, and the list in between, inset 3 pixels left and 11 narrower.
     */
    private void initLayout()
    {
	titleBounds = new Rect(bounds.left, bounds.top, bounds.width, 28);
	bottomBarBounds = new Rect(bounds.left, (bounds.top + bounds.height) - 24,
		bounds.width, 24);
	toolbarBounds = new Rect(bounds.left, bottomBarBounds.top - 24,
		bounds.width, 24);
	listBounds = new Rect(bounds.left + 3, bounds.top + titleBounds.height,
		bounds.width - 5 - 6, (bounds.height - titleBounds.height) - bottomBarBounds.height - toolbarBounds.height);

	// Provisional two-line rows; every open method recomputes them for three-line rows.
	if (font.getHeight() > 20)
	{
	    itemHeight = 2 * font.getHeight() + 2;

	} else
	{
	    itemHeight = 42;
	}

	visibleCount = listBounds.height / itemHeight;
	itemHeight = listBounds.height / visibleCount;
    }

    /**
     * Builds the first window from messages[0] upward, inserting each at the front so items ends
     * up as messages[visibleCount-1] down to messages[0].
     */
    private void fillItems()
    {
	int i = 0;

	if (messages == null)
	{
	    hasMessages = false;
	    return;
	}

	if (messages.size() == 0)
	{
	    hasMessages = false;
	    return;
	}

	// With fewer messages than rows, all of them are shown and visibleCount drops to the message
	// count, which later paging relies on.
	if (visibleCount > messages.size())
	{
	    for (i = 0; i < messages.size(); i++)
	    {
		addItem((MessageRecord) messages.elementAt(i), true);
	    }

	    visibleCount = messages.size();

	} else
	{
	    for (i = 0; i < visibleCount; i++)
	    {
		addItem((MessageRecord) messages.elementAt(i), true);
	    }
	}

	hasMessages = true;
    }

    /**
     * Turns one record into a ChatItem: system records (mode 1) get a header of text and time plus
     * a body chosen by priority, and chat records get a sender header and a body chosen by kind.
     */
    private ChatItem createItem(MessageRecord messagerecord)
    {
	String text = null;
	String header = null;
	String senderName = null;
	ChatItem chatitem = null;

	// kind 1 is a system message
	if (messagerecord.mode == 1)
	{
	    String time = MainController.formatTime(messagerecord.timestamp);
	    String nick = messagerecord.text;
	    header = (new StringBuffer(String.valueOf(nick))).append(" ").append(time).toString();

	    if (messagerecord.priority == 1)
	    {
		// Priorities 0, 1 and 6 share the same pattern: groupId, then a localized phrase, then the
		// record content.
		text = (new StringBuffer(String.valueOf(messagerecord.groupId))).append(LocaleStrings.getString(24)).append(messagerecord.content).toString();

	    } else if (messagerecord.priority == 0)
	    {
		text = (new StringBuffer(String.valueOf(messagerecord.groupId))).append(LocaleStrings.getString(25)).append(messagerecord.content).toString();

	    } else if (messagerecord.priority == 6)
	    {
		text = (new StringBuffer(String.valueOf(messagerecord.groupId))).append(LocaleStrings.getString(15)).append(messagerecord.content).toString();

	    } else if (messagerecord.priority == 8)
	    {
		text = "您的好友将您从列表中删除";

	    } else if (messagerecord.priority == 10)
	    {
		text = messagerecord.getContent();

	    } else if (messagerecord.priority == 2)
	    {
		text = LocaleStrings.getFormattedString(20, new String[]
		{
		    String.valueOf(messagerecord.groupId)
		});

	    } else if (messagerecord.priority == 3)
	    {
		text = LocaleStrings.getFormattedString(21, new String[]
		{
		    String.valueOf(messagerecord.groupId)
		});

	    } else if (messagerecord.priority == 4)
	    {
		text = (new StringBuffer(String.valueOf(messagerecord.groupId))).append(LocaleStrings.getString(22)).append(LocaleStrings.getString(23)).toString();

	    } else if (messagerecord.priority == 7)
	    {
		text = (new StringBuffer(String.valueOf(messagerecord.groupId))).append("将你添加为好友").toString();

	    } else
	    {
		text = messagerecord.content;
	    }

	    // System rows use the constructor that keeps the record, which onAction later reads back
	    // through selectedItem.source.
	    chatitem = new ChatItem(header, text, font, listBounds.width, 20, messagerecord);

	} else
	{
	    int side;

	    // A record whose groupId equals the current account's id is drawn on side 1 under the
	    // account name; any other goes on side 2 under the source's description.
	    if (selfId == messagerecord.groupId)
	    {
		senderName = selfName;
		side = 1;

	    } else
	    {
		senderName = source.describe();
		side = 2;
	    }

	    if (messagerecord.kind == 1)
	    {
		String time = MainController.formatTime(messagerecord.timestamp);
		header = (new StringBuffer(String.valueOf(senderName))).append(" ").append(time).toString();
		chatitem = new ChatItem(header, messagerecord.content, font, listBounds.width, 20, -1, side, false);

	    } else if (messagerecord.kind == 2)
	    {
		String time = MainController.formatTime(messagerecord.timestamp);
		header = (new StringBuffer(String.valueOf(senderName))).append(" ").append(time).toString();
		chatitem = new ChatItem(messagerecord, font, listBounds.width, 20, side);
		// Both the flags and the picture count are taken from the record's count field.
		int flags = MainController2.getPictureFlags(messagerecord.count);
		int count = MainController2.getPictureCount(messagerecord.count);
		chatitem.setState(flags, count);
		chatitem.appendText(header, ui.recentList.getItemLabel(chatitem));

	    } else if (messagerecord.kind == 3)
	    {
		chatitem = new ChatItem("", "您的好友给你发送了一个自定义表情，手机QQ目前不支持表情传输,不能接收此表情", font, listBounds.width, 20);
	    }
	}

	// A chat record whose kind is not 1, 2 or 3 returns null.
	return chatitem;
    }

    /**
     * Ignores the call once the window is full. When atFront is true the item is inserted at the
     * front, which keeps the vector in reverse message order.
     */
    private void addItem(MessageRecord messagerecord, boolean atFront)
    {
	if (items.size() < visibleCount)
	{
	    ChatItem chatitem = createItem(messagerecord);

	    if (atFront)
	    {
		items.insertElementAt(chatitem, 0);

	    } else
	    {
		items.addElement(chatitem);
	    }
	}
    }

    /**
     * Moves the window one message toward higher indices: drops the last element
     * (messages[firstIndex]) and inserts the next higher message at the front.
     */
    private void scrollForward()
    {
	if (firstIndex + visibleCount < messages.size())
	{
	    firstIndex++;
	    items.removeElementAt(items.size() - 1);
	    addItem((MessageRecord) messages.elementAt(firstIndex
		    + visibleCount - 1), true);
	}
    }

    /**
     * Moves the window one message toward lower indices: drops the front element and appends
     * messages[firstIndex] at the end, keeping reverse order.
     */
    private void scrollBackward()
    {
	if (firstIndex == 0)
	{
	    return;

	} else
	{
	    firstIndex--;
	    items.removeElementAt(0);
	    // addItem accepts the item because the removal above freed one slot.
	    addItem((MessageRecord) messages.elementAt(firstIndex), false);
	    return;
	}
    }

    /**
     * Jumps one window toward lower message indices, clamping at 0. For example firstIndex 2 with
     * 4 rows becomes 0 and selects the bottom row, messages[0].
     */
    private void pageUp()
    {
	int i = 0;

	if (firstIndex == 0)
	{
	    return;
	}

	if (firstIndex - visibleCount >= 0)
	{
	    firstIndex -= visibleCount;

	} else
	{
	    firstIndex = 0;
	    selectedIndex = visibleCount - 1;
	}

	// Rebuilds the window from scratch; this needs visibleCount no larger than messages.size(),
	// which fillItems ensures.
	items = new Vector();

	for (i = 0; i < visibleCount; i++)
	{
	    addItem((MessageRecord) messages.elementAt(firstIndex + i),
		    true);
	}
    }

    /**
     * Jumps one window toward higher message indices. With 10 messages, 4 rows and firstIndex 4, 4
     * + 8 > 10, so firstIndex becomes 6 and row 0 holds messages[9].
     */
    private void pageDown()
    {
	int i = 0;

	if (firstIndex + visibleCount >= messages.size())
	{
	    return;
	}

	if (firstIndex + visibleCount * 2 > messages.size())
	{
	    firstIndex = messages.size() - visibleCount;
	    selectedIndex = 0;

	} else
	{
	    firstIndex += visibleCount;
	}

	items = new Vector();

	for (i = 0; i < visibleCount; i++)
	{
	    addItem((MessageRecord) messages.elementAt(firstIndex + i),
		    true);
	}
    }

    private void scrollSelected(int i)
    {
	// Nothing scrolls when all lines fit. For example 12 lines at 20 pixels in a 160-pixel list
	// give 8 visible lines and offsets 0 to 4.
	if (selectedItem.lineCount * selectedItem.lineHeight <= listBounds.height)
	{
	    return;
	}

	if (i == 0)
	{
	    if (scrollOffset > 0)
	    {
		scrollOffset--;
	    }

	} else if (scrollOffset + selectedItemLines < selectedItem.lineCount)
	{
	    scrollOffset++;
	}
    }

    /**
     * Rebuilds the popup for the current mode and selection, then places it just above the bottom
     * bar.
     */
    private void showMenu()
    {
	menu.clear();

	if (mode == 0)
	{
	    // Refreshes selectedItem from selectedIndex so the menu matches the highlighted row.
	    selectCurrent();

	    // The system-message list gets a fixed three-entry menu and returns early.
	    if (source instanceof RecentFaceList)
	    {
		menu.addEntry(new MenuItem(LocaleStrings.getString(37), 403,
			this, 0));
		menu.addEntry(new MenuItem("清除系统消息", 408, this, 0));
		menu.addEntry(new MenuItem(rightLabel, 400, this, 0));
		menu.setPosition(listBounds.left, bottomBarBounds.top
			- menu.getBoundsHeight());
		menu.setOpen(true);
		return;
	    }

	    if (selectedItem.kind == 0)
	    {
		menu.addEntry(new MenuItem(LocaleStrings.getString(37), 403,
			this, 0));

		if (source instanceof Friend)
		{
		    menu.addEntry(new MenuItem(LocaleStrings.getString(40),
			    406, this, 0));

		} else
		{
		    menu.addEntry(new MenuItem(LocaleStrings.getString(40),
			    406, this, 2));
		}

	    } else if (selectedItem.kind == 1)
	    {
		// The 403 entry is passed 0 only for pictures of size 3 with flags 6 or 31, the same test
		// onAction uses before loading a preview.
		if (MainController2.getPictureSize(selectedItem.fileId) == 3)
		{
		    if (MainController2.getPictureFlags(selectedItem.fileId) == 6
			    || MainController2.getPictureFlags(selectedItem.fileId) == 31)
		    {
			menu.addEntry(new MenuItem(LocaleStrings.getString(37), 403,
				this, 0));

		    } else
		    {
			menu.addEntry(new MenuItem(LocaleStrings.getString(37), 403,
				this, 2));
		    }

		} else
		{
		    menu.addEntry(new MenuItem(LocaleStrings.getString(37), 403,
			    this, 2));
		}
	    }

	    menu.addEntry(new MenuItem(LocaleStrings.getString(39), 407,
		    this, 0));

	    if (source instanceof Friend)
	    {
		menu.addEntry(new MenuItem(LocaleStrings.getString(42),
			405, this, 0));

	    } else if (source instanceof RecentFaceList)
	    {
		menu.addEntry(new MenuItem("清除系统消息", 408, this, 0));
	    }

	    menu.addEntry(new MenuItem(rightLabel, 400, this, 0));

	} else
	{
	    // In mode 1 the system-message list gets no menu at all.
	    if (source instanceof RecentFaceList)
	    {
		return;
	    }

	    if (selectedItem.kind == 0)
	    {
		menu.addEntry(new MenuItem(LocaleStrings.getString(40), 406,
			this, 0));
	    }
	}

	menu.setPosition(listBounds.left, bottomBarBounds.top - menu.getBoundsHeight());
	menu.setOpen(true);
    }

    /**
     * Closing the menu here means every mode change also dismisses an open popup.
     */
    private void setMode(int i)
    {
	menu.setOpen(false);
	mode = i;

	// The ticker runs only in the list modes and only when there are messages; otherwise it is
	// cleared.
	if (mode == 1 || !hasMessages)
	{
	    ui.showTicker("", 0L);
	    return;

	} else
	{
	    ui.showTicker(LocaleStrings.getString(34), -1L);
	    return;
	}
    }

    /**
     * An open popup takes every key, so mode handlers see keys only while it is closed.
     */
    public final void onKeyAction(int i)
    {
	if (menu.open)
	{
	    menu.handleKey(i);
	    return;
	}

	if (mode == 0)
	{
	    handleKeyMode0(i);
	    return;
	}

	if (mode == 1)
	{
	    handleKeyMode1(i);
	    return;
	}

	if (mode == 2)
	{
	    handleKeyMode2(i);
	    return;
	}

	if (mode == 3)
	{
	    handleKeyMode3(i);
	    return;
	} else
	{
	    return;
	}
    }

    private void handleKeyMode3(int i)
    {
	if (i == AppConfig.selectKeyCode()
		|| ui.screen.getGameAction(i) == Canvas.FIRE)
	{
	    // Confirming empties the messages and sets hasMessages false, so paint shows the empty
	    // notice.
	    MainController2.clearMessages();
	    hasMessages = false;
	    setMode(0);
	    return;
	}

	if (i == AppConfig.backKeyCode() || i == AppConfig.clearKeyCode())
	{
	    setMode(0);
	    return;
	} else
	{
	    return;
	}
    }

    private void handleKeyMode2(int i)
    {
	if (i == AppConfig.selectKeyCode()
		|| ui.screen.getGameAction(i) == Canvas.FIRE)
	{
	    MainController2.refreshPictures();
	    hasMessages = false;
	    setMode(0);
	    return;
	}

	if (i == AppConfig.backKeyCode() || i == AppConfig.clearKeyCode())
	{
	    setMode(0);
	    return;
	} else
	{
	    return;
	}
    }

    /**
     * Game actions are tested before the select, back and clear key codes, so a key mapped to a
     * game action never reaches those tests.
     */
    private void handleKeyMode0(int i)
    {
	int j = canvas.getGameAction(i);

	if (j == Canvas.FIRE)
	{
	    if (hasMessages)
	    {
		onAction(403);
	    }
	    return;
	}

	if (j == Canvas.UP)
	{
	    // Moving up past the top row scrolls the window toward higher message indices instead of
	    // moving the highlight.
	    if (selectedIndex > 0)
	    {
		selectedIndex--;
		return;
	    } else
	    {
		scrollForward();
		return;
	    }
	}

	if (j == Canvas.DOWN)
	{
	    // Moving down past the bottom row scrolls the window toward lower message indices.
	    if (selectedIndex < items.size() - 1)
	    {
		selectedIndex++;
		return;
	    } else
	    {
		scrollBackward();
		return;
	    }
	}

	// Right and left page by whole windows: right toward lower message indices, left toward higher
	// ones.
	if (j == Canvas.RIGHT)
	{
	    pageUp();
	    return;
	}

	if (j == Canvas.LEFT)
	{
	    pageDown();
	    return;
	}

	if (i == AppConfig.selectKeyCode())
	{
	    if (hasMessages)
	    {
		showMenu();
		return;
	    }

	} else if (i == AppConfig.backKeyCode() || i == AppConfig.clearKeyCode())
	{
	    resetState();
	    return;
	} else
	{
	    return;
	}
    }

    /**
     * In single-item mode, select opens the menu only for kind 0; back drops the preview and
     * either leaves or returns to the list; arrows scroll text for kinds 0 and 4 or pan a loaded
     * picture for kind 1.
     */
    private void handleKeyMode1(int i)
    {
	int j = canvas.getGameAction(i);
	int k = i;

	if (k == AppConfig.selectKeyCode())
	{
	    if (selectedItem != null && selectedItem.kind == 0)
	    {
		showMenu();
		return;
	    }

	} else if (k == AppConfig.backKeyCode() || k == AppConfig.clearKeyCode())
	{
	    previewImage = null;

	    if (previewMode)
	    {
		resetState();
		return;
	    } else
	    {
		setMode(0);
		return;
	    }

	} else if (selectedItem.kind == 0 || selectedItem.kind == 4)
	{
	    if (j == Canvas.UP)
	    {
		scrollSelected(0);
		return;
	    }

	    if (j == Canvas.DOWN)
	    {
		scrollSelected(1);
		return;
	    } else
	    {
		return;
	    }

	} else if (selectedItem.kind == 1 && previewImage != null)
	{
	    scrollPreviewKey(k);
	    return;
	} else
	{
	    return;
	}
    }

    /**
     * Pans the preview one lineHeight per key. Offsets stay at or below zero: up and left clamp
     * back to 0, down stops once the image bottom is inside the list, and right stops once the
     * image right edge is inside it.
     */
    private void scrollPreviewKey(int i)
    {
	int j = canvas.getGameAction(i);

	if (j == Canvas.DOWN)
	{
	    // The title lines count toward height because paintPreview draws the image below them.
	    if (previewHeight + selectedItem.titleLineCount * selectedItem.lineHeight
		    + previewOffsetY > listBounds.height)
	    {
		previewOffsetY -= selectedItem.lineHeight;
		return;
	    }

	} else if (j == Canvas.UP)
	{
	    if (previewOffsetY < 0)
	    {
		previewOffsetY += selectedItem.lineHeight;

		if (previewOffsetY > 0)
		{
		    previewOffsetY = 0;
		    return;
		}
	    }

	} else if (j == Canvas.LEFT)
	{
	    if (previewOffsetX < 0)
	    {
		previewOffsetX += selectedItem.lineHeight;

		if (previewOffsetX > 0)
		{
		    previewOffsetX = 0;
		    return;
		}
	    }

	} else if (j == Canvas.RIGHT)
	{
	    if (previewWidth + previewOffsetX > listBounds.width)
	    {
		previewOffsetX -= selectedItem.lineHeight;
		return;
	    }
	}
    }

    /**
     * Paints back to front: background, title, status labels, ticker, then the mode's content,
     * with the popup last so it sits on top.
     */
    public final void paint(Graphics g)
    {
	g.setColor(AppConfig.listBackground);
	g.fillRect(bounds.left, bounds.top, bounds.width, bounds.height);
	ui.drawTabLabel(title, MainController.modeLeft, g);

	if (hasMessages)
	{
	    if (mode == 0)
	    {
		ui.drawStatusBar(false, leftLabel, rightLabel, g);

	    } else if (mode == 1)
	    {
		// The left label appears in mode 1 only for kind 0 items, the only kind for which
		// handleKeyMode1 opens a menu.
		if (selectedItem != null && selectedItem.kind == 0)
		{
		    ui.drawStatusBar(false, leftLabel, rightLabel, g);

		} else
		{
		    ui.drawStatusBar(false, "", rightLabel, g);
		}
	    }

	} else
	{
	    ui.drawStatusBar(false, "", rightLabel, g);
	}

	ui.drawTicker(toolbarBounds.top, g);

	if (!hasMessages)
	{
	    g.setColor(AppConfig.focusBorder);
	    TextRenderer.drawString("没有任何消息", listBounds.left, listBounds.top, 20, g);
	    return;
	}

	switch (mode)
	{
	    case 0:
		paintList(g);
		break;

	    case 1:
		paintSelected(g);
		break;

	    // The confirm modes keep the list visible and add the two hint lines in the bottom bar.
	    case 2:
		paintList(g);
		ui.drawBottomBar(hintLine1, hintLine2, g);
		break;

	    case 3:
		paintList(g);
		ui.drawBottomBar(hintLine1, hintLine2, g);
		break;
	}

	if (menu.open)
	{
	    menu.paint(g);
	}
    }

    /**
     * Draws the selected item in mode 1: kinds 0 and 4 as scrolled text, kind 2 painted whole, and
     * kind 1 as a preview only when its picture size is 3.
     */
    private void paintSelected(Graphics g)
    {
	int i = g.getClipX();
	int j = g.getClipY();
	int k = g.getClipWidth();
	int l = g.getClipHeight();

	if (selectedItem.kind == 0 || selectedItem.kind == 4)
	{
	    g.setClip(listBounds.left, listBounds.top, listBounds.width,
		    listBounds.height);
	    // Draws lines scrollOffset through scrollOffset + selectedItemLines - 1, clipped to the
	    // list.
	    selectedItem.paintRange(listBounds.left, listBounds.top, scrollOffset,
		    (selectedItemLines + scrollOffset) - 1, g);
	    // The clip is restored before the scroll bar because the bar sits 5 pixels from the right
	    // edge of bounds, outside listBounds.
	    g.setClip(i, j, k, l);

	    if (selectedItem.lineCount > selectedItemLines)
	    {
		// Bar positions equal the number of scroll offsets: 12 lines with 8 visible give 5
		// positions for offsets 0 to 4.
		canvas.drawScrollBar(scrollOffset, selectedItem.lineCount
			- selectedItemLines + 1, bounds.left + bounds.width - 5,
			listBounds.top, listBounds.height, g);
	    }
	    return;

	}

	if (selectedItem.kind == 2)
	{
	    selectedItem.paint(listBounds.left, listBounds.top, g);

	} else if (selectedItem.kind == 1)
	{
	    int pictureSize = MainController2.getPictureSize(selectedItem.fileId);

	    if (pictureSize == 3)
	    {
		paintPreview(g, selectedItem);
	    }
	}
    }

    /**
     * Draws the title and the image below it, both shifted by the pan offsets, or a text notice
     * when no image is loaded.
     */
    private void paintPreview(Graphics g, ChatItem chatitem)
    {
	int i = g.getClipX();
	int j = g.getClipY();
	int k = g.getClipWidth();
	int l = g.getClipHeight();
	g.setClip(listBounds.left, listBounds.top, listBounds.width,
		listBounds.height);

	if (previewImage != null)
	{
	    chatitem.paintTitle(listBounds.left + previewOffsetX, listBounds.top
		    + previewOffsetY, g);
	    g.drawImage(previewImage, listBounds.left + previewOffsetX,
		    (listBounds.top + previewOffsetY)
		    + chatitem.lineHeight * chatitem.titleLineCount, 20);
	    g.setClip(i, j, k, l);
	    if (previewHeight + chatitem.lineHeight * chatitem.titleLineCount > listBounds.height)
	    {
		// Scroll rows are the overflow rounded up to whole lines, plus the title lines, plus one.
		// For example 300 image pixels in a 160-pixel list with 20-pixel lines give 7 + 2 title
		// lines + 1 = 10 rows.
		int totalRows = (previewHeight - listBounds.height) / chatitem.lineHeight;
		if ((previewHeight - listBounds.height) % chatitem.lineHeight > 0)
		{
		    totalRows++;
		}
		totalRows += chatitem.titleLineCount + 1;
		// previewOffsetY is zero or negative, so negating it and dividing by lineHeight gives the
		// current row.
		canvas.drawScrollBar((-1 * previewOffsetY) / chatitem.lineHeight, totalRows,
			bounds.left + bounds.width - 5, titleBounds.top + titleBounds.height
			- 0, listBounds.height, g);
	    }

	} else
	{
	    g.setColor(AppConfig.focusBorder);
	    TextRenderer.drawStringWithFont("图片过大无法预览！", listBounds.left, listBounds.top, 20,
		    TextRenderer.titleFont, g);
	}

	g.setClip(i, j, k, l);
    }

    /**
     * Loads the marker image on first use; a failed load is swallowed and leaves the field null,
     * so the next call tries again.
     */
    private void paintChatBelow(Graphics g, int i, int j, int k)
    {
	if (chatBelowImage == null)
	{
	    try
	    {
		chatBelowImage = Image.createImage("/chatbelow.png");

	    } catch (Exception ex)
	    {
	    }
	}

	if (chatBelowImage != null)
	{
	    g.drawImage(chatBelowImage, i, j, k);
	}
    }

    /**
     * Draws the highlight behind the selected row, then each item's first three lines one row
     * apart, then a scroll bar when not all messages are in the window.
     */
    private void paintList(Graphics g)
    {
	int i = 0;
	int j = 0;

	if (items.size() == 0)
	{
	    return;
	}

	g.setColor(AppConfig.buttonFocus);
	// i and j are still 0 here, so the highlight sits exactly at row selectedIndex.
	g.fillRoundRect((listBounds.left - 1) + i, listBounds.top + j
		+ selectedIndex * itemHeight, listBounds.width + 2 - i,
		(itemHeight - 1) - j * 2, 5, 5);
	g.setColor(AppConfig.buttonColor);
	g.drawRoundRect((listBounds.left - 2) + i, listBounds.top + j
		+ selectedIndex * itemHeight, listBounds.width + 3 - i * 2,
		(itemHeight - 2) - j * 2, 5, 5);

	for (int k = 0; k < visibleCount; k++)
	{
	    if (k > items.size() - 1)
	    {
		break;
	    }

	    ChatItem chatitem = (ChatItem) items.elementAt(k);
	    Rect rect = new Rect(listBounds.left, listBounds.top + j,
		    listBounds.width, itemHeight - 1);
	    chatitem.paintRange(rect.left, rect.top, 0, 2, g);

	    // mark items whose text does not fit in the row
	    if (chatitem.lineCount > 3)
	    {
		// Anchor 40 is Graphics.RIGHT | Graphics.BOTTOM, so the marker's bottom-right corner sits
		// at the row's bottom-right corner.
		paintChatBelow(g, (rect.left + rect.width) - 1, (rect.top + rect.height) - 2,
			40);
	    }

	    j += itemHeight;
	}

	if (visibleCount != messages.size())
	{
	    // Position counts down from the highest message index. With 10 messages, 4 rows,
	    // firstIndex 0 and selectedIndex 3 it is 9; with firstIndex 6 and selectedIndex 0 it is 0.
	    canvas.drawScrollBar(messages.size() - firstIndex - (visibleCount - selectedIndex),
		    messages.size(), bounds.width - 5, listBounds.top,
		    listBounds.height, g);
	}
    }

    /**
     * Sets selectedItem from the highlighted row and resets text scrolling; selectedItemLines is
     * how many of its lines fit in the list.
     */
    private void selectCurrent()
    {
	selectedItem = (ChatItem) items.elementAt(selectedIndex);
	scrollOffset = 0;
	selectedItemLines = listBounds.height / selectedItem.lineHeight;
    }

    /**
     * Decodes the selected picture into previewImage and resets panning; returns false and leaves
     * previewImage null when the data is empty, decoding fails or free memory is low.
     */
    private boolean loadPreviewImage()
    {
	if (selectedItem == null)
	{
	    return false;
	}

	try
	{
	    byte data[] = MainController2.getPictureData(selectedItem.fileId);
	    long l;

	    if (data == null || data.length <= 0)
	    {
		// The thrown Throwable is caught just below, so an empty picture takes the same failure
		// path as a decode error.
		throw new Throwable("FileMsg's data is null!");
	    }

	    previewImage = Image.createImage(data, 0, data.length);
	    System.gc();
	    l = Runtime.getRuntime().freeMemory();

	    if (l < AppConfig.fileLimit)
	    {
		// Memory is measured after decoding and a gc, and falling below AppConfig.fileLimit
		// discards the decoded image.
		MainController2.syncPictures();
		throw new Throwable("no enough heap size!");
	    }

	    if (previewImage.getWidth() > listBounds.width)
	    {
		// Scales down to the list width while keeping the aspect ratio, so a 400x300 picture in a
		// 200-pixel list becomes 200x150.
		previewImage = MiscUtils.scaleImage(previewImage, listBounds.width,
			(previewImage.getHeight() * listBounds.width)
			/ previewImage.getWidth());
	    }

	    previewWidth = previewImage.getWidth();
	    previewHeight = previewImage.getHeight();
	    previewOffsetX = 0;
	    previewOffsetY = 0;
	    return true;

	} catch (Throwable ex)
	{
	    previewImage = null;
	}

	return false;
    }

    /**
     * Handles the action codes used by the popup entries and by handleKeyMode0, which sends 403 on
     * fire.
     */
    public final void onAction(int i)
    {
	switch (i)
	{
	    case 408:
		setMode(3);
		break;

	    case 400:
		resetState();
		break;

	    // 401 and 402 step the selection by one row, scrolling the window at the edges, and then
	    // reopen the new row through 403.
	    case 401:
		if (selectedIndex < items.size() - 1)
		{
		    selectedIndex++;

		} else
		{
		    scrollBackward();
		}

		onAction(403);
		break;

	    case 402:
		if (selectedIndex > 0)
		{
		    selectedIndex--;

		} else
		{
		    scrollForward();
		}

		onAction(403);
		break;

	    // Opens the highlighted row. For the system list, kind 4 items go by priority: 6 and 4
	    // hand off to friendRequests, 10 opens only when unflagged, and the other listed
	    // priorities open in mode 1.
	    case 403:
		selectCurrent();

		if (source instanceof RecentFaceList)
		{
		    if (selectedItem.kind == 4)
		    {
			int j = selectedItem.source.priority;

			switch (j)
			{
			    case 6:
				ui.friendRequests.handleMessage(selectedItem.source);
				break;

			    case 4:
				ui.friendRequests.showBindForm(selectedItem.source.groupId);
				break;

			    case 0:
				setMode(1);
				break;

			    case 1:
				setMode(1);
				break;

			    case 2:
				setMode(1);
				break;

			    case 3:
				setMode(1);
				break;

			    case 5:
				setMode(1);
				break;

			    case 7:
				setMode(1);
				break;

			    case 10:
				if (!selectedItem.source.isFlagged())
				{
				    setMode(1);
				}
				break;

			    case 8:
				setMode(1);
				break;

			    case 9:
				setMode(1);
				break;
			}

		    } else
		    {
			setMode(1);
		    }
		}

		// Pictures open only at size 3 with flags 6 or 31; a failed load still enters mode 1,
		// where paintPreview shows its notice.
		if (selectedItem.kind == 1)
		{
		    int k = MainController2.getPictureSize(selectedItem.fileId);

		    if (k != 3)
		    {
			return;
		    }

		    int l = MainController2.getPictureFlags(selectedItem.fileId);

		    if (l == 6 || l == 31)
		    {
			selectCurrent();
			loadPreviewImage();
			setMode(1);
		    }
		    return;
		}

		if (selectedItem.kind == 0)
		{
		    setMode(1);
		}
		break;

	    case 404:
		setMode(0);
		break;

	    case 405:
		setMode(2);
		break;

	    case 406:
		// Turns the row back into a message index with firstIndex + visibleCount - 1 -
		// selectedIndex, the inverse of the reversed item order.
		MessageRecord messagerecord = (MessageRecord) messages.elementAt((firstIndex + visibleCount) - 1 - selectedIndex);
		ui.recentList.lastFileId = messagerecord.content;
		break;

	    case 407:
		if (source instanceof Friend)
		{
		    // The friend is taken before resetState because resetState sets source to null.
		    Friend friend = (Friend) source;
		    resetState();

		    if (!(canvas.scene instanceof ChatScreen))
		    {
			ui.recentList.openFriendChat(friend);
		    }
		}
		break;
	}
    }
}
