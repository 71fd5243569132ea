/*
 * Draws the lobby's room list as a scrolling window of rows, with the selected row highlighted and
 * its name scrolled sideways when too wide. Key handling moves selectedIndex and keeps scrollTop
 * so that the selection stays within visibleRows. The select key opens a popup menu, and the fire
 * key or the menu's enter entry calls ChatRoomScreen3.enterRoom for the selected room.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** 房间列表 */
public final class ChatRoomListScreen extends Widget implements PhraseActionListener
{
	/** 控制器 */
	public ChatRoomScreen3 chatRoom;

	/** 房间列表 */
	private ServerEntry[] rooms;

	/** 弹出菜单 */
	private PopupMenu menu;

	/** 列表使用的字体 */
	private Font font = TextRenderer.titleFont;

	/** 字体高度 */
	private int lineHeight = font.getHeight();

	/** 每一行的高度 */
	private int rowHeight = MainController.titleBarHeight;

	/** 屏幕显示的行数 */
	public int visibleRows = 0;

	/** 当前显示的起始行号 */
	public int scrollTop = 0;

	/** 当前选中的行号 */
	public int selectedIndex = 0;

	/** 列表区域高度 */
	public int listHeight;

	/** 列表顶端填充 */
	public int topPadding = 0;

	/** 每一侧预留的填充 */
	public int padding = 2;

	/** 上一次选中的房间名称 */
	private String lastSelectedName = "";

	/** 选中名称的宽度 */
	private int nameWidth = 0;

	/** 滚动文本的偏移 */
	private int scrollX = 0;

	/**
	 * listHeight leaves 28 pixels for the title bar, 20 for the hint bar and 24 at the bottom.
	 * Example: height 320 and rowHeight 30 give listHeight 248, visibleRows 8 and topPadding (248
	 * - 240) / 2 = 4.
	 */
	public ChatRoomListScreen(ChatRoomScreen3 chatRoom)
	{
		super(chatRoom.display);
		this.visible = true;

		this.chatRoom = chatRoom;

		// 弹出菜单
		this.menu = new PopupMenu(chatRoom.display);

		// 列表区域高度
		this.listHeight = bounds.height - 24 - 20 - 28;

		// 屏幕内显示的行数
		this.visibleRows = listHeight / this.rowHeight;

		// 使列表显示在中央 (总计高度 - 实际内部高度) / 2
		this.topPadding = (listHeight - this.rowHeight * visibleRows) / 2;
	}

	/**
	 * The list is redrawn only when the menu is closed or has marked itself dirty; an open, clean
	 * menu leaves the list pixels in place, while menu and status bar are painted every time.
	 */
	public final synchronized void paint(Graphics g)
	{
		// 菜单没有打开或者需要重绘
		if (!menu.open || menu.dirty)
		{
			// 1. 绘制背景
			g.setColor(AppConfig.listBackground);
			g.fillRect(0, 0, bounds.width, bounds.height);

			// 2. 绘制标题
			chatRoom.drawTitleBar("聊天室大厅", g);

			// 房间数量
			int length = rooms == null ? 0 : rooms.length;
			// 3. 绘制可见的行
			for (int i = 0; i < length; i++)
			{
				// 跳过不可见的行
				if (i < scrollTop || i - scrollTop >= visibleRows)
					continue;
				// 可见行的序号
				int y = i - scrollTop;
				// 当前房间名称
				String text = rooms[i].host;
				// 文本左边界（图标之后）
				int columnOff = padding * 2 + 16 + 1;
				// 文本区域宽度
				int width = bounds.width - columnOff - padding - 5;
				// 行高
				int k = rowHeight;
				// 文本左边界和行顶端
				int x = columnOff, y0 = 28 + topPadding + y * rowHeight;
				// 文本在行内垂直居中 (行高 - 字体高) / 2
				int textY = y0 + (k - lineHeight) / 2;
				// Each row is clipped to its text column and the clip restored afterwards, so long
				// names cannot spill over the icon or the scroll bar.
				g.setFont(TextRenderer.titleFont);
				// 选中行
				if (i == selectedIndex)
				{
					// 选中背景的宽度
					int newWidth = width + 15 + padding * 2;
					// 绘制选中背景
					g.setColor(AppConfig.buttonFocus);
					g.fillRoundRect(1, y0, newWidth - 0, k - 0, 3, 3);
					// 绘制边框
					g.setColor(AppConfig.buttonColor);
					g.drawRoundRect(1, y0, newWidth - 1, k - 1, 3, 3);
					// 限制在文本区域
					g.setClip(x, y0, width, k);
					g.setColor(AppConfig.focusBorder);
					// 选中项改变时重置滚动
					if (!text.equals(lastSelectedName))
					{
						// A changed selection resets the marquee to its start and measures the new
						// name once instead of on every frame.
						lastSelectedName = text;
						nameWidth = font.stringWidth(lastSelectedName);
						scrollX = 0;
					}
					// 文本不超宽
					if (nameWidth <= width)
					{
						TextRenderer.drawString(rooms[i].host, x, textY, 20, g);
					}
					// 文本超宽时循环滚动
					else
					{
						// scrollX is never positive, so px cycles from 0 down to -(nameWidth +
						// 49). Example: nameWidth 100, scrollX -160: 160 % 150 = 10, px = -10, and
						// the second copy starts at 140, leaving a 50-pixel gap.
						int px = -(-scrollX % (nameWidth + 50));
						// 绘制第一个字符串
						TextRenderer.drawString(lastSelectedName, px, textY, 20, g);
						// 绘制第二个字符串
						TextRenderer.drawString(lastSelectedName, px + nameWidth + 50, textY, 20, g);
						// 防止溢出
						if (scrollX < -2147483548)
						{
							// The bound is Integer.MIN_VALUE + 100, so subtracting 3 per frame can
							// never wrap the value to positive.
							scrollX = 0;
						}
						scrollX -= 3;
					}
				}
				// 未选中行
				else
				{
					g.setColor(AppConfig.focusBorder);
					g.setClip(x, y0, width, k);
					TextRenderer.drawString(rooms[i].host, x, textY, 20, g);
				}
				// 恢复裁剪区域
				g.setClip(0, 0, bounds.width, bounds.height);
				// 绘制图标
				g.drawImage(chatRoom.resources.getImage("/chatroom.png"), padding * 2 + 1 + 6, y0 + k / 2 - 1, 3);
			}
			// 4. 绘制滚动条
			GameCanvas.drawScrollBarImpl(selectedIndex, length, visibleRows, bounds.width - 5, 28, listHeight, g);
			// 5. 底部提示
			chatRoom.drawScrollingText("上下键选择，确认键进入", bounds.height - 24 - 20, g);
			// After a full redraw the menu is marked clean, so later frames with the menu open
			// skip the list.
			menu.markClean();
		}
		String actionText = "菜单";
		String leftMessage = "返回";
		// 绘制菜单
		if (menu.open)
		{
			// The menu is placed so that its bottom edge sits 24 pixels above the screen bottom.
			menu.paintAt(0, bounds.height - 24 - menu.getBoundsHeight(), g);
		}
		// 绘制状态栏
		chatRoom.app.drawStatusBar(true, actionText, leftMessage, g);
	}

	/** 设置房间列表 */
	public final synchronized void setRooms(ServerEntry[] rooms)
	{
		// Selection and scroll restart at the top because old indices may not exist in the new
		// list.
		this.rooms = rooms;
		this.scrollTop = 0;
		this.selectedIndex = 0;
	}

	private void buildMenu()
	{
		// The menu is rebuilt on each opening, so the nickname entry follows whether the user
		// counts as a guest at that moment.
		menu.clear();
		// 条目命令代码
		menu.addEntry(new MenuItem("进入", 0, this, 0));
		menu.addEntry(new MenuItem("返回QQ聊天", 1, chatRoom, 0));
		// 有有效验证信息时才能修改昵称
		if (!chatRoom.isGuest())
			menu.addEntry(new MenuItem("聊天室昵称", 2, chatRoom, 0));
		menu.addEntry(new MenuItem("帮助", 4, chatRoom, 0));
		menu.addEntry(new MenuItem("退出聊天室", 5, chatRoom, 0));
	}

	public final void onAction(int id)
	{
		switch (id)
		{
		// "进入"菜单选项
			case 0:
			{
				ServerEntry room = getSelectedRoom();
				if (room != null)
				{
					// Flag 1 and the progress text are passed on to enterRoom with the chosen
					// room.
					chatRoom.enterRoom(room, (short) 1, "正在获取聊天室房间…");
				}
				break;
			}
		}
	}

	/** 获得选中的房间 */
	private ServerEntry getSelectedRoom()
	{
		// This also covers an empty or not yet loaded list, for which entering does nothing.
		if (rooms == null || selectedIndex < 0 || selectedIndex >= rooms.length)
		{
			return null;
		}
		return rooms[selectedIndex];
	}

	public final void onKeyAction(int key)
	{
		// 菜单处理
		if (menu.open)
		{
			// 转发到菜单
			menu.handleKey(key);
			// While the menu is open it receives every key, including back and select.
			return;
		}

		int operation = chatRoom.display.getGameAction(key);
		// 菜单键
		if (key == AppConfig.selectKeyCode())
		{
			// 构建菜单
			buildMenu();
			// 显示菜单
			menu.setOpen(true);
		}
		// 返回键
		else if (key == AppConfig.backKeyCode() || key == AppConfig.clearKeyCode())
		{
			// Back and clear both leave this screen.
			chatRoom.display.popScreen();
		}

		// 数字键5
		else if (key == 53)
		{
			// Key code 53 is the character '5'.
			chatRoom.app.dispatchCurrentItem();
		}
		else
		{
			switch (operation)
			{
			// 上方向键
				case Canvas.UP:
				// 可以向上
				if (selectedIndex > 0)
				{
					selectedIndex--;
					// 向上滚动
					if (selectedIndex < scrollTop)
					{
						// Example: visibleRows 8, scrollTop 1, selectedIndex 1 moving up to 0
						// makes 0 < 1, so scrollTop becomes 0.
						scrollTop--;
					}
				}
				break;
				// 下方向键
				case Canvas.DOWN:
				// 房间数量
				int length = rooms == null ? 0 : rooms.length;
				// 可以向下
				if (selectedIndex < length - 1)
				{
					selectedIndex++;
					// 向下滚动
					if (selectedIndex > scrollTop + visibleRows - 1)
					{
						// Example: visibleRows 8, scrollTop 0, selectedIndex 7 moving down to 8
						// makes 8 > 7, so scrollTop becomes 1.
						scrollTop++;
					}
				}
				break;
				// 确认键进入
				case Canvas.FIRE:
				// Fire behaves like the menu's enter entry.
				onAction(0);
				break;
			}
		}
	}

	/**
	 * Storing this screen lets the chat room return to the list instead of the default view later.
	 */
	public final void onActivate()
	{
		// 记住当前界面
		chatRoom.pendingScreen = this;
	}
}
