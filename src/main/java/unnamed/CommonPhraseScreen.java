/*
 * Keeps the chat room's list of stock phrases, stored through Storage, and shows it in one of two
 * modes chosen by setActive. In active mode it fills the screen, and a popup menu offers edit,
 * add, delete and back; edits happen in a TextBox whose commands return to commandAction. In
 * inactive mode it draws a small overlay near the bottom, where select or FIRE copies the chosen
 * phrase into ChatRoomScreen2.inputText and closes the screen. paint and onKeyAction share the
 * selection, scroll window and marquee fields, which setActive resets and sizes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class CommonPhraseScreen extends Widget implements PhraseActionListener, CommandListener {
	/**
	 * Three distinct Storage keys, taken in order at class load: a saved flag, the phrase count,
	 * and the UTF-encoded phrase bytes.
	 */
	public static final int STORE_FLAG_ID = Storage.nextKey();
	public static final int STORE_COUNT_ID = Storage.nextKey();
	public static final int STORE_DATA_ID = Storage.nextKey();
	public   ChatRoomScreen3 host;
	/**
	 * Phrases as Strings, in display order, which is also the order savePhrases writes them in.
	 */
	public   Vector phrases = new Vector();
	/**
	 * True for the full-screen management view and false for the overlay picker; both paint and
	 * key handling branch on it.
	 */
	private  boolean active;
	private  Font font = TextRenderer.titleFont;
	private  int lineHeight = font.getHeight();
	/**
	 * Pixel height of one list row; the overlay's title bar also takes one row.
	 */
	private  int rowHeight = 24;
	public   int visibleRows = 0;
	public   int topIndex = 0;
	public   int selectedIndex = 0;
	public   int listHeight;
	public   int listOffset = 0;
	public   int margin = 4;
	/**
	 * Marquee state for the selected row: the text being scrolled, its pixel width, and a counter
	 * that drops by 2 on each paint.
	 */
	private  String scrollText = "";
	private  int scrollTextWidth = 0;
	private  int scrollOffset = 0;
	private  PopupMenu menu;
	private  Rect listBounds;
	/**
	 * Command types 3 and 4 are Command.CANCEL and Command.OK; all three commands are attached to
	 * the TextBox screens opened from onAction.
	 */
	public   Command cancelCommand = new Command("取消", 3, 2);
	public   Command editCommand = new Command("修改", 4, 1);
	public   Command addCommand = new Command("添加", 4, 1);

	public CommonPhraseScreen(ChatRoomScreen3 host) {
		super(host.display);

		super.visible = true;
		this.host = host;	 

		menu = new PopupMenu(host.display);

		// Overlay frame from x 20 to the right edge, 5 rows plus 4 px tall (124 px), ending 24 px
		// above the bottom so the status bar stays visible.
		listBounds = new Rect(20, this.bounds.height - 24 - (5 * rowHeight + 4), this.bounds.width - 20, 5 * rowHeight + 4);

		loadPhrases();
	}

	private void loadPhrases() {
		boolean saved;

		// Only savePhrases sets the flag, so until the first save the eight built-in phrases are
		// used and nothing is stored.
		if (saved = Storage.getBoolean(STORE_FLAG_ID)) {
			try {
				// Reads exactly count strings; if the stored bytes run short or fail to decode,
				// the exception is swallowed and the phrases read so far are kept.
				int count = Storage.getInt(STORE_COUNT_ID);
				byte[] data = Storage.getBytes(STORE_DATA_ID);
				DataInputStream dsi = new DataInputStream(new ByteArrayInputStream(data));
				for (int i = 0; i < count; i++) {
					phrases.addElement(dsi.readUTF());
				}
				dsi.close();
			} catch (Throwable th) {

			}
		} else {
			phrases.addElement("好无聊啊，有人聊吗？");
			phrases.addElement("忙吗，可以认识一下吗？");
			phrases.addElement("你的名字很不错啊！");
			phrases.addElement("我在用手机QQ聊天，哈哈，很酷吧！");
			phrases.addElement("用手机QQ聊天，真是爽！");
			phrases.addElement("朋友千里来相聚，你聊我聊大家聊。");
			phrases.addElement("能和你认识是我的荣幸。");
			phrases.addElement("我要走了，拜拜！");
		}
	}

	private void savePhrases() {
		// 存储常用语
		Storage.putBoolean(STORE_FLAG_ID, true);
		// The count comes from the same Vector that is serialized below, so loadPhrases reads back
		// that many strings.
		Storage.putInt(STORE_COUNT_ID, phrases.size());
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		DataOutputStream ds = new DataOutputStream(bs);
		try {
			for (int i = 0; i < phrases.size(); i++) {
				ds.writeUTF((String)phrases.elementAt(i));
			}
			// Closing the DataOutputStream flushes its buffer into bs before toByteArray runs; a
			// write failure is ignored and whatever was written is stored.
			bs.flush();
			ds.close();
		} catch (IOException e) {

		}

		byte[] data = bs.toByteArray();
		Storage.putBytes(STORE_DATA_ID, data);	
	}

	public final synchronized void paint(Graphics g) {
		if (active) {
			// The list is redrawn only when the menu is closed or menu.dirty is set; otherwise an
			// open menu is painted without redrawing the list beneath it.
			if (!menu.open || menu.dirty) {
				//画背景
				g.setColor(AppConfig.listBackground);
				g.fillRect(0, 0, this.bounds.width, this.bounds.height);

				//画标题
				host.drawTitleBar("聊天室-设置常用语", g);

				g.setFont(TextRenderer.titleFont);
				int phrases_count = phrases.size();
				for (int i = 0; i < phrases_count; i++) {
					// Only rows in the window topIndex to topIndex+visibleRows-1 are drawn; slot
					// is the row's place inside that window.
					if (i >= topIndex && i - topIndex < visibleRows) {
						int slot = i - topIndex;

						String text = "" + i + ". " + (String)phrases.elementAt(i);
						int textX = this.margin + 2;
						int textRegionW = this.bounds.width - this.margin * 2 - 10; // 10=滚动条绘制区
						// Rows start below the 28 px title bar and are shifted by listOffset to
						// centre them in listHeight.
						int rowY = 28 + listOffset + slot * rowHeight;
						int rowW = rowHeight;
						// Centres the text in the row: with a 24 px row and a 16 px font, textY =
						// rowY + 5.
						int textY = rowY + (rowW - lineHeight) / 2 + 1; // 居中
						
						if (i == selectedIndex) {
							// 绘制光标
		            		g.setColor(AppConfig.buttonFocus);
		            		g.fillRoundRect(margin, rowY, textRegionW + 4, rowW, 10, 10);
		            		g.setColor(AppConfig.buttonColor);
		            		g.drawRoundRect(margin, rowY, textRegionW + 4, rowW - 1, 10, 10);

		            		// 绘制文字
		                	g.setClip(textX, rowY, textRegionW, rowW);
		                	g.setColor(AppConfig.focusBorder);
		            		// When the selected text changes, the width is measured again and the
		            		// marquee restarts from offset 0.
		            		if (!text.equals(scrollText)) {
		                		scrollText = text;
		                		scrollTextWidth = font.stringWidth(scrollText);
		                		scrollOffset = 0;
		            		}

		            		if (scrollTextWidth <= textRegionW) {
		            			// Anchor 20 is Graphics.TOP | Graphics.LEFT.
		            			TextRenderer.drawString(text, textX, textY, 20, g);
		            		} else {
		            			int scroll = -scrollOffset;
		            			// Two copies drawn 50 px apart scroll left together and repeat
		            			// every width+50 px; e.g. width 200 and scroll 260 give offsetX
		            			// -10, with the second copy at 240.
		            			int offsetX = -(scroll % (scrollTextWidth + 50));
		                		TextRenderer.drawString(scrollText, offsetX, textY, 20, g);
		                		TextRenderer.drawString(scrollText, offsetX + scrollTextWidth + 50, textY, 20, g);

		                		// Resets the counter before subtracting 2 could wrap past
		                		// Integer.MIN_VALUE.
		                		if (scrollOffset < Integer.MIN_VALUE + 100) {
		                			scrollOffset = 0;
		                		}

		                		scrollOffset -= 2;
		            		}
		            	} else {
		                	g.setClip(textX, rowY, textRegionW, rowW);
		                	g.setColor(AppConfig.focusBorder);
		            		TextRenderer.drawString(text, textX, textY, 20, g);
		            	}
		            	// The clip is restored after each row so the next row, the scroll bar and
		            	// the status bar are not cut off.
		            	g.setClip(0, 0, this.bounds.width, this.bounds.height);
					}
				}

				// 绘制滚动条
            	GameCanvas.drawScrollBarImpl(selectedIndex, phrases_count, visibleRows, this.bounds.width - 5, 28, listHeight, g);

				menu.markClean();
			}

			g.setFont(TextRenderer.smallFont);
			String menuText = "菜单";
			String backText = "返回";

			if (menu.open) {
				// Anchored so the menu's bottom edge sits on top of the 24 px status bar.
				menu.paintAt(0, this.bounds.height - 24 - menu.getBoundsHeight(), g);
			}

			host.app.drawStatusBar(false, menuText, backText, g);
		} else {
              g.setColor(AppConfig.menuBackground);
              g.fillRect(listBounds.left, listBounds.top, listBounds.width, listBounds.height);

		  g.setColor(AppConfig.menuText);
		  g.fillRect(listBounds.left, listBounds.top, listBounds.width, rowHeight);
		  g.drawRect(listBounds.left, listBounds.top, listBounds.width - 1, listBounds.height - 1);

		  g.setColor(AppConfig.focusBorder);

              // 标题
              int phsize = phrases.size();
              g.setFont(TextRenderer.titleFont);
              String ts = "聊天常用语（共"+phsize+"条）";
              // Anchor 17 is Graphics.TOP | Graphics.HCENTER, which centres the title across the
              // overlay.
              TextRenderer.drawString(ts, listBounds.left + listBounds.width / 2, listBounds.top + (rowHeight - lineHeight) / 2, 17, g);

              // 画列表
		for (int i = 0; i < phsize; i++) {
				if (i >= topIndex && i - topIndex < visibleRows) {
					int slot = i - topIndex;

					String text = "" + i + ". " + (String)phrases.elementAt(i); 
					int textX = listBounds.left + margin + 2;
					int textRegionW = listBounds.width - margin * 2 - 10; // 10=滚动条绘制区
					// slot + 1 leaves the overlay's first row for the title.
					int rowY = listBounds.top + listOffset + (slot + 1) * rowHeight;
					int rowW = rowHeight;
					int textY = rowY + (rowW - lineHeight) / 2 + 1; // 居中

					if (i == selectedIndex) {
						// Highlight currently selected item
		                g.setColor(AppConfig.menuBorder);
		                g.fillRect(listBounds.left + margin, rowY, textRegionW + 4, rowW);

		                g.setClip(textX, rowY, textRegionW, rowW);
		                g.setColor(AppConfig.focusBorder);
		                if (!text.equals(scrollText)) {
		                	scrollText = text;
		                	scrollTextWidth = font.stringWidth(scrollText);
		                	scrollOffset = 0;
		                }

		                if (scrollTextWidth <= textRegionW) {
		                	TextRenderer.drawString(text, textX, textY, 20, g);
	                	} else {
		                	int scroll = -scrollOffset;
		                	int offsetX = -(scroll % (scrollTextWidth + 50));
		                	TextRenderer.drawString(scrollText, offsetX, textY, 20, g);
		                	TextRenderer.drawString(scrollText, offsetX + scrollTextWidth + 50, textY, 20, g);

		                	if (scrollOffset < Integer.MIN_VALUE + 100) {
		                		scrollOffset = 0;
		                	}

		                	scrollOffset -= 2;
		                }
		            } else {
		            	g.setClip(textX, rowY, textRegionW, rowW);
		            	g.setColor(AppConfig.focusBorder);
		            	TextRenderer.drawString(text, textX, textY, 20, g);
		            }
		            g.setClip(0, 0, this.bounds.width, this.bounds.height);
				}
			}

	            // 绘制滚动条
	            GameCanvas.drawScrollBarImpl(selectedIndex, phsize, visibleRows, listBounds.left + listBounds.width - 5, listBounds.top + rowHeight, listHeight, g);

		// 底状态栏
              g.setFont(TextRenderer.smallFont);
              host.app.drawStatusBar(false, "选择", "取消", g);
		}
	}

	public final void onKeyAction(int keyCode) {
		// Game action for the key, used for the arrow and FIRE cases; soft keys are compared by
		// raw key code.
		int i = host.display.getGameAction(keyCode);
		int s;
		
		if (active) {
			// While the menu is open it takes every key, including back, so the list does not move
			// underneath it.
			if (menu.open) {
    		    menu.handleKey(keyCode);
              	return;
            }

          	if (keyCode == AppConfig.selectKeyCode()) {
          		// The menu is rebuilt each time it opens so its entries match the current count
          		// and selection.
          		buildMenu();
          		menu.setOpen(true);
                return;
            }

            if (keyCode == AppConfig.backKeyCode() || keyCode == AppConfig.clearKeyCode()) {
                canvas.popScreen();
                return;
            }

            switch (i) {
            case Canvas.UP:
            	// UP/8
            	if (selectedIndex > 0) {
            		selectedIndex--;
            		if (selectedIndex < topIndex) {
            			topIndex--;
            		}
            	}
              break;
            case Canvas.DOWN:
            	// DOWN/2
            	s = phrases.size();
            	if (selectedIndex < s - 1) {
            		selectedIndex++;
            		// Once the selection passes the last visible row, the window moves down one
            		// row; e.g. with 4 visible rows and topIndex 0, selecting index 4 makes
            		// topIndex 1.
            		if (selectedIndex > topIndex + visibleRows - 1) {
            			topIndex++;
            		}
            	}
            	return;
            case Canvas.FIRE:
            	// FIRE/CENTER
            	onAction(13);
              	return;
            default:
              	return;
            }		
		}
		else {
			 if (keyCode == AppConfig.backKeyCode() || keyCode == AppConfig.clearKeyCode()) {
                canvas.popScreen();
                return;
            }

			 if (keyCode == AppConfig.selectKeyCode() || i == Canvas.FIRE) {             	 
				 // With an empty list nothing is copied, but the screen still closes.
				 if (selectedIndex >=0 && selectedIndex < phrases.size()) {
					 ChatRoomScreen2.inputText = (String)phrases.elementAt(selectedIndex);
				 }
				 canvas.popScreen();
				 return;
			 }

			 switch (i) {
		        case Canvas.UP:
                   // UP/8
		        	if (selectedIndex > 0) {
		        		selectedIndex--;
	            		if (selectedIndex < topIndex) {
	            			topIndex--;
	            		}
                	}
		          	break;
		        case Canvas.DOWN:
		           	// DOWN/2
		           	s = phrases.size();
		           	if (selectedIndex < s - 1) {
		           		selectedIndex++;
		           		if (selectedIndex > topIndex + visibleRows - 1) {
		           			topIndex++;
		           		}
		           	}
		         	break;
		        default:
		          	break;
			 }
		}
	}

	// PhraseActionListener的常用语菜单动作
	public final synchronized void onAction(int action) {
		// Action codes match the MenuItem codes set in buildMenu: 13 edit, 14 add, 15 delete, 16
		// back.
		switch(action) {
		case 13:
			// 编辑选中常用语
			if (selectedIndex >= 0 && selectedIndex < phrases.size()) {
				// The TextBox holds at most 20 characters; commandAction writes the result back at
				// selectedIndex, so the selection must not change while the TextBox is open.
				TextBox tb = new TextBox("编辑常用语", (String)phrases.elementAt(selectedIndex), 20, TextField.ANY);
				tb.addCommand(editCommand);
				tb.addCommand(cancelCommand);
				tb.setCommandListener(this);
				canvas.pushScreen(tb, true);
			}
			return;
		case 14:
			// 添加常用语
			if (phrases.size() < 10) {
				TextBox tb = new TextBox("添加常用语", "", 20, TextField.ANY);
				tb.addCommand(addCommand);
				tb.addCommand(cancelCommand);
				tb.setCommandListener(this);
				canvas.pushScreen(tb, true);
			}
			return;
		case 15:
			// 删除选中常用语
			if (selectedIndex >= 0 && selectedIndex < phrases.size()) {
				phrases.removeElementAt(selectedIndex);	
				savePhrases();
				// After deleting the last entry, the selection moves to the new last one, or to -1
				// if the list is now empty, which drops edit and delete from the menu.
				if (selectedIndex >= phrases.size())
					selectedIndex = phrases.size() - 1;
			}
			return;
		case 16:
			// 返回
			canvas.popScreen();
			return;
		}
	}

	private void buildMenu() {
    	int phcount = phrases.size();
    	menu.clear();
    	// Edit and delete need a valid selection, add appears only below the cap of 10, and back
    	// is always present.
    	if (selectedIndex >= 0 && selectedIndex < phcount) {
    		menu.addEntry(new MenuItem("编 辑", 13, this, 0));
    	}
    	if (phcount < 10) {
    		menu.addEntry(new MenuItem("添 加", 14, this, 0));
    	}
    	if (selectedIndex >= 0 && selectedIndex < phcount) {
    		menu.addEntry(new MenuItem("删 除", 15, this, 0));
    	}
    	menu.addEntry(new MenuItem("返 回", 16, this, 0));
    }

	public final void setActive(boolean active) {
		this.active = active;
		canvas.setScene(this, true);

		// Active mode uses the screen height minus the 24 px status bar and the 28 px title;
		// overlay mode uses 4 rows plus 4 px, giving 100 px, 4 visible rows and listOffset (100 -
		// 96) / 2 = 2.
		listHeight = active ? this.bounds.height - 24 - 28 : 4 * rowHeight + 4;
		visibleRows = listHeight / rowHeight;
		listOffset = (listHeight - rowHeight * visibleRows) / 2;
		topIndex = 0;
		selectedIndex = 0;
		scrollText = "";
		scrollTextWidth = 0;
		scrollOffset = 0;
	}

	public final void commandAction(Command c, Displayable d) {
		if (c.equals(cancelCommand)) {
			canvas.popScreen();
		}
		else if (c.equals(editCommand)) {
			TextBox tb = (TextBox)d;
			String t = tb.getString();
			// A blank edit deletes the phrase instead of storing empty text.
			if (t != null && t.trim().length() != 0) {
				phrases.setElementAt(t, selectedIndex);
			} else {
				phrases.removeElementAt(selectedIndex);	
			}
			savePhrases();
			canvas.popScreen();
		}
		else if (c.equals(addCommand)) {
			TextBox tb = (TextBox)d;
			String t = tb.getString();
			// Blank input adds nothing, yet the list is still saved before the TextBox closes.
			if (t != null && t.trim().length() != 0) {
				phrases.addElement(t);	
			}
			savePhrases();
			canvas.popScreen();
		}
	}
}
