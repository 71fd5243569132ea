/*
 * Shows a chat room's recent messages as a scrollable grid of fixed-height lines. While composing,
 * it adds a two-row toolbar at the bottom for choosing the target, scope, emoji, colour and font
 * size, and for editing the text. addMessage wraps each RoomInfo in a MessageItem placed at the
 * current totalHeight, so message rows stay contiguous, and paint then draws the visible window
 * through drawMessages and drawHeader. Keys go to onKeyAction, or to the popup menu while it is
 * open, and entries built by buildMenu come back through onAction by numeric id. The composing
 * settings are static, so every instance shares them until reset clears them.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class ChatRoomScreen2 extends ImageItem2 implements CommandListener, PhraseActionListener {
	/**
	 * Holds at most 20 MessageItem entries in arrival order; addMessage drops the oldest to keep
	 * that cap.
	 */
	private Vector messages = new Vector(); //<MessageItem>
	private int width;
	private int height;
	/**
	 * First visible line in the shared line grid, where each message occupies rows row through
	 * row+lineCount-1.
	 */
	private int scrollTop;
	/**
	 * Sum of lineCount over all held messages, which is also the row where the next added message
	 * starts.
	 */
	private int totalHeight;
	/**
	 * Number of whole lineHeight rows that fit in bounds.height, set by layout.
	 */
	private int visibleLines;
	private Rect bounds;
	/**
	 * Half of the pixels left over after the whole lines, so the rows sit vertically centred in
	 * bounds.
	 */
	private int offsetY;
	/**
	 * -1 means no selection; selectedMessage treats any index outside the vector the same way.
	 */
	private int selectedIndex = -1;
	public static boolean composing = false;
	/**
	 * Toolbar boxes relative to the header top. The first 24-pixel row holds five 20-pixel-high
	 * boxes (target name, scope icon, emoji icon, colour swatch, font icon), and the second row
	 * holds the full-width input box, matching the cases in drawHeader.
	 */
	private static final Rect[] buttons = {
			new Rect(20, 2, 66, 20),
			new Rect(88, 2, 20, 20),
			new Rect(110, 2, 20, 20),
			new Rect(132, 2, 20, 20),
			new Rect(154, 2, 20, 20),
			new Rect(20, 2 + 24, 154, 20)};
	/**
	 * Focused box index into buttons; savedToolbarIndex remembers the first-row box while focus is
	 * on the input row.
	 */
	public static int toolbarIndex = 0;
	public static int savedToolbarIndex = 0;
	/**
	 * 0 means everyone; for a guest, paint replaces a non-positive value with the user's own code.
	 */
	public static int targetId = 0;
	public static String targetName = "";
	/**
	 * 1 is public and 2 is private; sendMessage stores it as the message kind, and MessageItem
	 * adds a whisper prefix for kind 2.
	 */
	public static int scopeMode = 1;
	public static int colorIndex = 0;
	public static int fontSize = 0;
	public static String inputText = "";
	/**
	 * Filled by the copy action (20) and pasted into inputText by the paste action (17).
	 */
	public static String pasteBuffer = "";
	public TextBox textBox;
	public Command backCommand = new Command("返回", Command.BACK, 2);
	public Command sendCommand = new Command("发送", Command.OK, 1);
	public Command insertFaceCommand = new Command("插入QQ表情", Command.ITEM, 3);
	private ChatRoomScreen3 session;
	public EmojiPicker emojiPicker;
	public CommonPhraseScreen phrasePicker;
	public ColorPickerPage colorPicker;
	private PopupMenu menu;
	/**
	 * Message colours indexed by RoomInfo.mode and colorIndex; addSystemMessage uses entry 9.
	 */
	public static final int[] colorPalette = {0, 0xffff00, 0x818181, 0x3471, 0xff, 0xffff, 0x7236, 0x440e62, 0xff00ff, 0xed1c24};
	/**
	 * Indexed by RoomInfo.state and fontSize; entry 0 is also the font for names and markers in
	 * MessageItem.
	 */
	public static Font[] fonts = {TextRenderer.titleFont, TextRenderer.defaultFont};
	/**
	 * At least 20 pixels so that a 20-pixel emoji fits inside one line; otherwise the body font
	 * height plus two.
	 */
	private static final int lineHeight = Math.max(fonts[1].getHeight() + 2, 20);

	/**
	 * Builds the pickers and the menu for the session; bounds width and height stay unset until
	 * setOwner calls layout.
	 */
	public ChatRoomScreen2(Image img, String text, ChatRoomScreen3 session) {
		super(img, text);
		this.session = session;
		emojiPicker = new EmojiPicker(session);
		phrasePicker = new CommonPhraseScreen(session);
		colorPicker = new ColorPickerPage(session);
		menu = new PopupMenu(session.display);
		bounds = new Rect();
		bounds.left = 0;
		bounds.top = 0;
		// With equal title and default font heights, the two font-size choices would have the same
		// height, so option 1 switches to the large font.
		if (TextRenderer.titleFont.getHeight() == TextRenderer.defaultFont.getHeight()) {
			fonts[1] = TextRenderer.largeFont;
		}
	}

	/**
	 * Redraws the list and toolbar only when the menu is closed or has marked itself dirty;
	 * otherwise the frame under the open menu is kept. subtitle follows the mode: leave composing,
	 * start composing, or clear the selection, and it becomes back while the menu shows.
	 */
	public final synchronized void paint(Graphics g) {
		if (!menu.open || menu.dirty) {
			g.setColor(AppConfig.listBackground);
			g.fillRect(0, 0, width, height);
			drawMessages(g);
			if (composing) {
				drawHeader(height - 48, g);
				subtitle = "退出发言";
			} else {
				if (selectedMessage() == null) {
					subtitle = "发言";
				} else {
					subtitle = "取消选中";
				}
			}
			menu.markClean();
		}
		text = "菜单";
		if (menu.open) {
			// The menu is anchored to the bottom edge, using its own height.
			menu.paintAt(0, height - menu.getBoundsHeight(), g);
			subtitle = "返回";
		}
	}

	/**
	 * Draws the 48-pixel toolbar from y as two 24-pixel rows split by a line, with a caption at
	 * the left of each row and every box of buttons shifted down by y. The focused box gets a
	 * highlight and, on the first row, a caption balloon. The method ends by setting the small
	 * font again.
	 */
	private void drawHeader(int y, Graphics g) {
		g.setFont(TextRenderer.titleFont);
		// Offset that centres the title font in a 24-pixel row; for example, a 16-pixel font gives
		// (24-16)/2 = 4.
		int centeringOffset = (24 - TextRenderer.titleFont.getHeight()) / 2;
		g.setColor(AppConfig.panelBackground);
		g.fillRect(0, y, width, 24 * 2);
		g.setColor(AppConfig.toastBorder);
		g.drawRect(0, y, width - 1, 24 * 2 - 1);
		g.drawLine(2, y + 24, width - 2, y + 24);
		g.setColor(AppConfig.focusBorder);
		TextRenderer.drawString("对", 2, y + centeringOffset, 20, g);
		TextRenderer.drawString("说", 2, y + 24 + centeringOffset, 20, g);
		int textWidth = g.getFont().stringWidth(inputText);
		int buttonIndex = 0;

		while (buttonIndex < buttons.length) {
			Rect button = buttons[buttonIndex];
			if (toolbarIndex == buttonIndex) {
				// The focused target and input boxes get a full fill with a border, while the
				// focused icon boxes get a fill inset by 2 pixels inside the border.
				if (buttonIndex <= 0 || buttonIndex >= buttons.length - 1) {
					g.setColor(AppConfig.textWhite);
					g.fillRect(button.left, y + button.top, button.width, button.height);
					g.setColor(AppConfig.inputBackground);
					g.drawRect(button.left, y + button.top, button.width - 1, button.height - 1);
				} else {
					g.setColor(AppConfig.inputText);
					g.fillRect(button.left + 2, y + button.top + 2, button.width - 4, button.height - 4);
					g.setColor(AppConfig.inputBackground);
					g.drawRect(button.left, y + button.top, button.width - 1, button.height - 1);
				}
			} else if (buttonIndex == 0 || buttonIndex == buttons.length - 1) {
				g.setColor(AppConfig.textWhite);
				g.fillRect(button.left, y + button.top, button.width, button.height);
			}
			// This target defaulting runs on each loop pass during paint. For a guest, scope is
			// forced to private and an empty target becomes the user's own id. Otherwise an unset
			// target means everyone and public scope.
			if (session.isGuest()) {
				scopeMode = 2;
				if (targetId <= 0) {
					targetId = session.userInfo.code;
					targetName = "我";
				}
			} else {
				if (targetId == 0) {
					scopeMode = 1;
					targetName = "所有人";
				}
			}
			switch (buttonIndex) {
				case 0: {
					g.setColor(0x4eff);
					String targetText;
					// A null or blank name shows the numeric target id instead.
					if (targetName == null) {
						targetText = String.valueOf(targetId);
					} else {
						if (targetName.trim().length() == 0) {
							targetText = String.valueOf(targetId);
						} else {
							targetText = targetName;
						}
					}
					// The clip cuts long names at the box edge and is restored afterwards so the
					// later boxes draw unclipped.
					Rect saved = MiscUtils.saveClip(g);
					g.setClip(button.left + 2, y + button.top, button.width - 4, button.height);
					TextRenderer.drawString(targetText, button.left + 2, y + centeringOffset, 20, g);
					MiscUtils.restoreClip(saved, g);
					break;
				}
				case 1: {
					Image chatBarIcons = session.resources.getImage("/chatroombar.png");
					// The sprite sheet holds 16-pixel cells in a row: cell 0 or 1 follows
					// scopeMode, cells 2 and 3 follow fontSize, and x 64 is the emoji icon. Anchor
					// 3 is HCENTER|VCENTER, which centres the cell in the box.
					MiscUtils.drawImageAnchored(chatBarIcons, button.left + button.width / 2, y + button.top + button.height / 2, (scopeMode == 1 ? 0 : 1) * 16, 0, 16, 16, 3, g);
					break;
				}
				case 2: {
					Image chatBarIcons = session.resources.getImage("/chatroombar.png");
					MiscUtils.drawImageAnchored(chatBarIcons, button.left + button.width / 2, y + button.top + button.height / 2, 64, 0, 16, 16, 3, g);
					break;
				}
				case 3: {
					g.setColor(colorPalette[colorIndex]);
					g.fillRect(button.left + 2, y + button.top + 2, button.width - 4, button.height - 4);
					break;
				}
				case 4: {
					Image chatBarIcons = session.resources.getImage("/chatroombar.png");
					MiscUtils.drawImageAnchored(chatBarIcons, button.left + button.width / 2, y + button.top + button.height / 2, (fontSize == 0 ? 2 : 3) * 16, 0, 16, 16, 3, g);
					break;
				}
				case 5: {
					// Text is raised by one pixel except on devices flagged as legacy.
					int offset = 0;
					if (!AppConfig.legacyDevice) {
						offset = 1;
					}
					g.setColor(colorPalette[colorIndex]);
					Rect saved = MiscUtils.saveClip(g);
					g.setClip(button.left + 2, y + button.top, button.width - 4, button.height);
					// Text wider than the box interior is drawn right-aligned at the box's right
					// edge, so its end stays visible and the clip hides the start. With the
					// 154-wide box, 160 pixels of text are right-aligned; 100 pixels are
					// left-aligned, with the caret at left+104.
					if (textWidth > button.width - 6) {
						TextRenderer.drawString(inputText, button.left + button.width - 6, y + 24 + centeringOffset - offset, Graphics.TOP | Graphics.RIGHT, g);
						// The caret is drawn on two of every three ticks and only while the input
						// box is focused, so it blinks.
						if (session.display.tick % 3 != 0 && toolbarIndex == 5) {
							g.drawLine(button.left + button.width - 4, y + button.top + 2, button.left + button.width - 4, y + button.top + button.height - 4);
						}
					} else {
						TextRenderer.drawString(inputText, button.left + 2, y + 24 + centeringOffset - offset, 20, g);
						if (session.display.tick % 3 != 0 && toolbarIndex == 5) {
							g.drawLine(button.left + textWidth + 4, y + button.top + 2, button.left + textWidth + 4, y + button.top + button.height - 4);
						}
					}
					MiscUtils.restoreClip(saved, g);
					break;
				}
			}
			buttonIndex = buttonIndex + 1;
		}
		String hint;
		// The caption balloon names the focused first-row box; the input row has no caption.
		switch (toolbarIndex) {
			case 0: {
				drawLabel(buttons[0].left + 10, y + buttons[0].top - 2, "选择聊天对象", g);
				break;
			}
			case 1: {
				drawLabel(buttons[1].left, y + buttons[1].top - 2, scopeMode == 1 ? "公开发言" : "私聊", g);
				break;
			}
			case 2: {
				drawLabel(buttons[2].left - 10, y + buttons[2].top - 2, "插入表情", g);
				break;
			}
			case 3: {
				drawLabel(buttons[3].left, y + buttons[3].top - 2, "颜色", g);
				break;
			}
			case 4: {
				hint = "大字体";
				if (fontSize == 0) {
					hint = "小字体";
				}
				drawLabel(buttons[4].left - 40, y + buttons[4].top - 2, hint, g);
				break;
			}
			default:
		}
		g.setFont(TextRenderer.smallFont);
	}



	/**
	 * Draws a boxed caption whose bottom edge is at y, so it appears above the given point. The
	 * box is the text width and font height plus 2 pixels of padding on each side.
	 */
	private static void drawLabel(int x, int y, String text, Graphics g) {
		Font font = g.getFont();

		int width = font.stringWidth(text) + 4;
		int height = font.getHeight() + 4;
		g.setColor(AppConfig.bodyColor);
		g.fillRect(x, y - height, width, height);

		g.setColor(AppConfig.focusBorder);
		TextRenderer.drawString(text, x + 2, y - height + 2, 20, g);

		g.setColor(AppConfig.accentColor);
		g.drawRect(x, y - height, width - 1, height - 1);
	}

	/**
	 * Draws every message overlapping the window scrollTop through scrollTop+visibleCount-1. Each
	 * MessageItem gets the absolute first line to draw and how many lines to draw. A scrollbar is
	 * drawn 5 pixels in from the right edge of bounds.
	 */
	private void drawMessages(Graphics g) {
		// Shorter than visibleLines when the content ends early; for example, totalHeight 7,
		// scrollTop 5 and visibleLines 4 give 2.
		int visibleCount = Math.min(
			totalHeight - scrollTop,
			visibleLines);
		for (int messageIndex = 0; messageIndex < messages.size(); messageIndex++) {
			MessageItem msg = (MessageItem) messages.elementAt(messageIndex);
			int messageStartRow = msg.row;
			int messageEndRow = msg.row + msg.lineCount - 1;
			int visibleStart = scrollTop;
			int visibleEnd = scrollTop + visibleCount - 1;
			// A message ending inside the window draws from its first visible line to its end. For
			// example, with the window at 5..8, a message at row 3 with 4 lines draws 2 lines
			// starting at row 5.
			if (messageEndRow >= visibleStart && messageEndRow <= visibleEnd) {
				int renderStart = Math.max(scrollTop, msg.row);
				msg.draw(renderStart, msg.row + msg.lineCount - renderStart, selectedIndex == messageIndex, g);
			} else if (messageStartRow >= visibleStart && messageStartRow <= visibleEnd) {
				msg.draw(msg.row, Math.min(msg.lineCount, scrollTop + visibleCount - msg.row), selectedIndex == messageIndex, g);
			} else if (messageStartRow >= visibleStart && messageEndRow <= visibleEnd) {
				msg.draw(msg.row, msg.lineCount, selectedIndex == messageIndex, g);
			} else if (messageStartRow <= visibleStart && messageEndRow >= visibleEnd) {
				msg.draw(scrollTop, visibleCount, selectedIndex == messageIndex, g);
			}
		}
		int rightEdge = bounds.left + bounds.width;
		int scrollbarX = rightEdge - 5;
		int scrollbarY = bounds.top;
		int scrollbarHeight = bounds.height;
		session.display.drawScrollBar(
			scrollTop,
			totalHeight - visibleLines + 1,
			scrollbarX,
			scrollbarY,
			scrollbarHeight,
			g);
		g.setFont(TextRenderer.smallFont);
	}

	/**
	 * Takes the screen size from the owner and lays out 2 pixels narrower, matching the
	 * bounds.left inset of 2 set by layout.
	 */
	public final void setOwner(SelectableList owner) {
		super.setOwner(owner);
		width = owner.getColumnCount();
		height = owner.getRowCount();
		layout(width - 2, height);
	}

	/**
	 * Re-applies the layout for the static composing flag, so the shown screen matches the mode
	 * already in effect.
	 */
	public final void onActivate() {
		setComposing(composing);
	}

	public final synchronized void addMessage(RoomInfo message) {
		// Past 20 messages, the oldest is removed and totalHeight, scrollTop and every remaining
		// row move up by its line count, so the grid still starts at row 0. scrollTop clamps to 0
		// when it pointed inside the removed message.
		if (messages.size() >= 20) {
			MessageItem oldMessage = (MessageItem) messages.firstElement();
			messages.removeElement(oldMessage);
			totalHeight -= oldMessage.lineCount;
			if (scrollTop - oldMessage.lineCount >= 0) {
				scrollTop -= oldMessage.lineCount;
			} else {
				scrollTop = 0;
			}
			if (selectedIndex > 0) {
				selectedIndex--;
			}
			Enumeration allMessages = messages.elements();
			while (allMessages.hasMoreElements()) {
				MessageItem msg = (MessageItem) allMessages.nextElement();
				msg.row -= oldMessage.lineCount;
			}
		}
		// The new message starts at row totalHeight, with a bubble 6 pixels narrower than bounds.
		MessageItem newMessage = new MessageItem(this, message, totalHeight, bounds.width - 6);
		messages.addElement(newMessage);
		totalHeight += newMessage.lineCount;
		// With nothing selected, the view follows the newest message so its last line sits on the
		// last visible row. For example, row 10, lineCount 2 and visibleLines 6 give scrollTop 6,
		// showing rows 6..11.
		if (messages.size() > 0 && selectedMessage() == null) {
			MessageItem latestMessage = (MessageItem) messages.lastElement();
			if (latestMessage != null) {
				scrollTop = Math.max(0, latestMessage.row - (visibleLines - latestMessage.lineCount));
			}
		}
	}

	/**
	 * The open menu takes every key, and the select key opens a freshly built menu. Otherwise,
	 * composing mode drives the toolbar and browse mode moves the message selection.
	 */
	public final void onKeyAction(int keyCode) {
		if (menu.open) {
			menu.handleKey(keyCode);
			return;
		}
		if (keyCode == AppConfig.selectKeyCode()) {
			buildMenu();
			menu.setOpen(true);
			return;
		}
		if (keyCode == '5' && !composing) {
			session.app.dispatchCurrentItem();
			return;
		}
		int gameAction = session.display.getGameAction(keyCode);
		if (composing) {
			// Back or clear leaves composing mode from any toolbar box.
			if (keyCode != AppConfig.backKeyCode() && keyCode != AppConfig.clearKeyCode()) {
				// On the input row, the menu key clears the typed text and a digit opens the
				// full-screen TextBox.
				if (keyCode == AppConfig.menuKeyCode()) {
					if (toolbarIndex == 5) {
						inputText = "";
						return;
					}
				} else {
					if (GameCanvas.isNumericKey(keyCode)) {
						if (toolbarIndex == 5) {
							openInput();
							return;
						}
					} else {
						if (gameAction == Canvas.LEFT) {
							// Left and right wrap around all six boxes; left from 0 goes to 5, and
							// right from 5 goes to 0.
							toolbarIndex = (toolbarIndex - 1 + buttons.length) % buttons.length;
							return;
						}
						if (gameAction == Canvas.RIGHT) {
							toolbarIndex = (toolbarIndex + 1) % buttons.length;
							return;
						}
						// Down jumps to the input row and remembers the first-row box, and Up
						// returns to it. Up on the first row and Down on the input row do nothing.
						if (gameAction == Canvas.UP) {
							if (toolbarIndex == buttons.length - 1) {
								toolbarIndex = savedToolbarIndex;
								return;
							}
						} else if (gameAction == Canvas.DOWN) {
							if (toolbarIndex != buttons.length - 1) {
								savedToolbarIndex = toolbarIndex;
								toolbarIndex = buttons.length - 1;
								return;
							}
						} else if (gameAction == Canvas.FIRE) {
							switch (toolbarIndex) {
								case 0: {
									session.display.setScene(session.memberTab.screen, true);
									return;
								}
								case 1: {
									// Scope stays public while the target is everyone; otherwise
									// Fire toggles between 1 and 2.
									if (targetId == 0) {
										scopeMode = 1;
									} else {
										if (scopeMode == 1) {
											scopeMode = 2;
										} else {
											scopeMode = 1;
										}
									}
									return;
								}
								case 2: {
									emojiPicker.show(false, null);
									return;
								}
								case 3: {
									session.display.setScene(colorPicker, true);
									return;
								}
								case 4: {
									if (fontSize == 0) {
										fontSize = 1;
									} else {
										fontSize = 0;
									}
									return;
								}
								case 5: {
									// Fire on an empty input row activates the phrase picker
									// instead of sending.
									if (inputText.length() == 0) {
										phrasePicker.setActive(false);
									} else {
										sendMessage();
									}
									return;
								}
								default:
							}
						}
					}
				}
			} else {
				setComposing(false);
				return;
			}
		} else {
			MessageItem selectedMessage = selectedMessage();
			// Back first clears a selection and only enters composing when nothing is selected.
			if (keyCode == AppConfig.backKeyCode()) {
				if (selectedMessage != null) {
					selectedIndex = -1;
				} else {
					setComposing(true);
				}
				return;
			}
			if (gameAction == Canvas.UP) {
				MessageItem item;
				// With no selection, Up selects the newest message and scrolls so its last line is
				// at the bottom.
				if (selectedMessage == null) {
					selectedIndex = messages.size() - 1;
					item = selectedMessage();
					if (item != null) {
						scrollTop = Math.max(0, item.row - (visibleLines - item.lineCount));
					}
					return;
				}
				// While the selected message still has lines above the window, Up scrolls one line
				// instead of moving the selection, so a tall message is revealed line by line.
				if (selectedMessage.row < scrollTop && selectedMessage.lineCount > scrollTop - selectedMessage.row) {
					scrollTop--;
					return;
				}
				if (selectedIndex > 0) {
					selectedIndex--;
					// Moving to the previous message scrolls one line only when the current
					// message starts exactly at the top.
					if (selectedMessage.row == scrollTop) {
						scrollTop--;
					}
				}
				return;
			}
			if (gameAction == Canvas.DOWN) {
				MessageItem item;
				// With no selection, Down selects the first message and scrolls to the top.
				if (selectedMessage == null) {
					selectedIndex = 0;
					item = selectedMessage();
					if (item != null) {
						scrollTop = 0;
					}
					return;
				}
				// A selected message that runs past the bottom of the window scrolls down one line
				// per press before the selection moves.
				if (selectedMessage.row < scrollTop + visibleLines && selectedMessage.row + selectedMessage.lineCount > scrollTop + visibleLines) {
					scrollTop++;
					return;
				}
				if (selectedIndex < messages.size() - 1) {
					selectedIndex++;
					if (selectedMessage.row + selectedMessage.lineCount == scrollTop + visibleLines) {
						scrollTop++;
					}
				}
				return;
			}
		}
	}

	/**
	 * Fits whole lines into height and splits the remainder evenly above and below. For example,
	 * height 110 with lineHeight 20 gives 5 lines and offsetY 5; bounds.top stays 0.
	 */
	private void layout(int width, int height) {
		bounds.left = 2;
		bounds.width = width;
		bounds.height = height;
		visibleLines = height / lineHeight;
		offsetY = (height - visibleLines * lineHeight) / 2;
	}

	private synchronized MessageItem selectedMessage() {
		if (selectedIndex >= 0 && selectedIndex < messages.size()) {
			return (MessageItem) messages.elementAt(selectedIndex);
		}
		return null;
	}

	/**
	 * Composing takes 48 pixels from the bottom for the toolbar and drops any selection; leaving
	 * restores the full height. bounds.width is reused and scrollTop is not adjusted.
	 */
	public final void setComposing(boolean value) {
		if (value) {
			layout(bounds.width, height - 48);
			selectedIndex = -1;
		} else {
			layout(bounds.width, height);
		}
		composing = value;
	}

	/**
	 * Focusable only while composing or while the menu is open.
	 */
	public final boolean isFocusable() {
		if (!composing) {
			if (!menu.open) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Creates the TextBox once, with a 200-character limit and the three commands. It reloads the
	 * box from inputText on every opening so that paste or clear done on the toolbar shows up.
	 */
	private void openInput() {
		if (textBox == null) {
			textBox = new TextBox("输入聊天信息", inputText, 200, TextField.ANY);
			textBox.addCommand(insertFaceCommand);
			textBox.addCommand(sendCommand);
			textBox.addCommand(backCommand);
			textBox.setCommandListener(this);
		}
		textBox.setString(inputText);
		session.display.pushScreen(textBox, true);
	}

	/**
	 * Send and back both copy the edited text into inputText before popping the TextBox, and send
	 * then sends and clears it. Insert face opens the emoji picker aimed at the TextBox.
	 */
	public final void commandAction(Command cmd, Displayable displayable) {
		if (cmd.equals(sendCommand)) {
			inputText = textBox.getString();
			sendMessage();
			session.display.popScreen();
		} else if (cmd.equals(insertFaceCommand)) {
			emojiPicker.show(true, textBox);
		} else if (cmd.equals(backCommand)) {
			inputText = textBox.getString();
			session.display.popScreen();
		}
	}

	/**
	 * Packs the composing state into a RoomInfo using the same fields MessageItem reads. notice
	 * holds the text, level and description the target, flags and name the sender, mode the
	 * colour, state the font and kind the scope. The message goes to session.onMemberUpdate rather
	 * than into the list here, and then the input is cleared.
	 */
	private void sendMessage() {
		RoomInfo message = new RoomInfo();
		message.notice = inputText;
		message.level = targetId;
		message.description = targetName;
		message.flags = session.userInfo.code;
		message.name = "我";
		message.mode = (byte)colorIndex;
		message.state = (byte)fontSize;
		message.kind = (byte)scopeMode;
		message.version = session.tabBar.selectedItem.recordId;
		session.onMemberUpdate(message);
		inputText = "";
	}

	/**
	 * Adds a local line of kind 3, which MessageItem lays out as the body alone in colorPalette[9]
	 * and font 0. Kind 3 also keeps buildMenu from offering the speaker entries for it.
	 */
	public final void addSystemMessage(String body) {
		RoomInfo message = new RoomInfo();
		message.notice = body;
		message.level = -1;
		message.description = "";
		message.flags = -1;
		message.name = "";
		message.mode = (byte)9;
		message.state = (byte)0;
		message.kind = (byte)3;
		message.version = session.tabBar.selectedItem.recordId;
		addMessage(message);
	}

	/**
	 * Clears the messages and all static composing state; savedToolbarIndex and the layout stay as
	 * they are.
	 */
	public final synchronized void reset() {
		messages.removeAllElements();
		composing = false;
		toolbarIndex = 0;
		targetId = 0;
		targetName = "";
		scopeMode = 1;
		colorIndex = 0;
		fontSize = 0;
		inputText = "";
		pasteBuffer = "";
		scrollTop = 0;
		totalHeight = 0;
		selectedIndex = -1;
	}

	/**
	 * Runs menu actions by the ids that buildMenu assigns. Actions 7 and 8 copy the selected
	 * sender's id and name into the target and enter composing with public or private scope.
	 * Action 7 with no selection just enters composing.
	 */
	public final void onAction(int actionId) {
		MessageItem selectedMessage = selectedMessage();
		switch (actionId) {
			case 7: {
				if (selectedMessage == null) {
					setComposing(true);
				} else {
					targetId = selectedMessage.message.flags;
					targetName = selectedMessage.message.name;
					scopeMode = 1;
					setComposing(true);
				}
				break;
			}
			case 8: {
				if (selectedMessage != null) {
					targetId = selectedMessage.message.flags;
					targetName = selectedMessage.message.name;
					scopeMode = 2;
					setComposing(true);
				}
				break;
			}
			case 9: {
				// Toggles blocking of the sender. A blocked id gets session.requestMembers and is
				// then unblocked; otherwise session.requestPage is called and the id is appended
				// to blockList.
				if (selectedMessage != null && selectedMessage.message.flags != 0) {
					int userId = selectedMessage.message.flags;
					if (session.memberTab.isBlocked(userId)) {
						session.requestMembers(userId);
						session.memberTab.unblock(userId);
					} else {
						session.requestPage(userId);
						session.memberTab.blockList.addElement(new Integer(userId));
					}
				}
				break;
			}
			case 10: {
				// Profile and friend actions run only for a positive sender id other than the
				// user's own.
				if (selectedMessage != null && selectedMessage.message.flags > 0 && selectedMessage.message.flags != session.userInfo.code) {
					session.app.handleGroupAction((long) selectedMessage.message.flags);
				}
				break;
			}
			case 12: {
				if (selectedMessage != null && selectedMessage.message.flags > 0 && selectedMessage.message.flags != session.userInfo.code) {
					session.app.handleFriendAction(selectedMessage.message.flags);
				}
				break;
			}
			case 18: {
				setComposing(false);
				break;
			}
			case 17: {
				inputText = pasteBuffer;
				break;
			}
			case 19: {
				phrasePicker.setActive(true);
				break;
			}
			case 20: {
				if (selectedMessage != null) {
					pasteBuffer = selectedMessage.message.notice;
				}
				break;
			}
			case 21: {
				selectedIndex = -1;
				break;
			}
			case 22: {
				sendMessage();
				break;
			}
			case 27: {
				// The select entry replays the Fire key through onKeyAction, so the focused
				// first-row box acts as if pressed.
				if (composing && toolbarIndex >= 0 && toolbarIndex < 5) {
					onKeyAction(((Canvas) session.display).getKeyCode(Canvas.FIRE));
				}
				break;
			}
			default:
		}
	}

	/**
	 * Rebuilds the menu on each opening from the current mode. Composing entries depend on whether
	 * the input row is focused, and browse entries depend on whether a message is selected. Each
	 * entry names the handler that receives its id: this screen, the session or the tab bar.
	 */
	private void buildMenu() {
		menu.clear();
		if (composing) {
			if (toolbarIndex == 5) {
				// Send appears only when there is text, and paste only when the buffer is
				// non-empty.
				if (inputText != null && inputText.length() > 0) {
					menu.addEntry(new MenuItem("发言", 22, this, 0));
				}
				if (pasteBuffer.length() != 0) {
					menu.addEntry(new MenuItem("粘贴", 17, this, 0));
				}
			} else if (toolbarIndex >= 0 && toolbarIndex < 5) {
				menu.addEntry(new MenuItem("选择", 27, this, 0));
			}
			menu.addEntry(new MenuItem("返回QQ聊天", 1, session, 0));
			menu.addEntry(new MenuItem("退出发言", 18, this, 0));
		} else {
			MessageItem selectedMessage = selectedMessage();
			if (selectedMessage == null) {
				menu.addEntry(new MenuItem("发言", 7, this, 0));
				menu.addEntry(new MenuItem("返回QQ聊天", 1, session, 0));
				if (!session.isGuest()) {
					menu.addEntry(new MenuItem("聊天室昵称", 2, session, 0));
				}
				menu.addEntry(new MenuItem("聊天室常用语", 19, this, 0));
				menu.addEntry(new MenuItem("帮助", 4, session, 0));
				menu.addEntry(new MenuItem("退出房间", 11, session.tabBar, 0));
				menu.addEntry(new MenuItem("退出聊天室", 5, session, 0));
			} else {
				menu.addEntry(new MenuItem("复制", 20, this, 0));
				// Speaker entries appear only for public or private messages from another user
				// with a nonzero id. Guests get no talk, profile or friend entries, and profile
				// and friend also need a positive id.
				if (selectedMessage.message.flags != 0 && (selectedMessage.message.kind == 1 || selectedMessage.message.kind == 2) && selectedMessage.message.flags != session.userInfo.code) {
					if (!session.isGuest()) {
						menu.addEntry(new MenuItem("和发言人交谈", 7, this, 0));
					}
					menu.addEntry(new MenuItem("和发言人私聊", 8, this, 0));
					if (session.memberTab.isBlocked(selectedMessage.message.flags)) {
						menu.addEntry(new MenuItem("解除屏蔽", 9, this, 0));
					} else {
						menu.addEntry(new MenuItem("屏蔽发言人", 9, this, 0));
					}
					if (!session.isGuest() && selectedMessage.message.flags > 0) {
						menu.addEntry(new MenuItem("发言人资料", 10, this, 0));
						menu.addEntry(new MenuItem("加发言人为好友", 12, this, 0));
					}
				}
				menu.addEntry(new MenuItem("取消选中", 21, this, 0));
				menu.addEntry(new MenuItem("退出房间", 11, session.tabBar, 0));
				menu.addEntry(new MenuItem("退出聊天室", 5, session, 0));
			}
		}
	}

	/**
	 * These static accessors give MessageItem read access to the screen's private layout state.
	 */
	public static ChatRoomScreen3 getSession(ChatRoomScreen2 screen) {
		return screen.session;
	}

	public static int getLineHeight() {
		return lineHeight;
	}

	public static Rect getBounds(ChatRoomScreen2 screen) {
		return screen.bounds;
	}

	public static int getOffsetY(ChatRoomScreen2 screen) {
		return screen.offsetY;
	}

	public static int getScrollTop(ChatRoomScreen2 screen) {
		return screen.scrollTop;
	}
}
