package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Chat-room controller: owns the screens, the session flags and the packet sender, and turns user
 * actions into request packets.
 */
public class ChatRoomScreen3 implements ClientEngine, PhraseActionListener, CommandListener
{
	/** 网络：组包、发包 */
	public PacketSender codec;

	/** 控制器 */
	public MainController app;

	/// 核心功能
	
	/** 显示，显示当前页面、滚动页面、处理按键 */
	public GameCanvas display;

	/** 菜单管理 */
	public MainController2 menuManager;

	/** 主菜单列表 */
	public SelectableList container;

	/** 资源管理器 */
	public ImageCache resources;

	/// 主页面菜单控制

	/** 主页面菜单项目 */
	public LoginMenuScreen loginItem;

	/// 网络相关功能

	/** 处理解析后的消息 */
	public ChatMessageHandler engine;

	// 显示组件

	/** 临时的消息提示框 */
	public HintPanel messageBox;
	/** 房间列表 */
	public ChatRoomListScreen roomView;
	/** 房间页面 */
	public ChatRoomScreen selectedRoom;
	/** 标签页管理 */
	public ChatRoomTabScreen tabBar;

	/// 标签页面

	/** 主聊天频道 */
	public ChatRoomScreen2 publicTab;
	/** 我的频道 */
	public ChatRoomScreen2 privateTab;
	/** 聊天成员 */
	public MemberTab memberTab;

	/// 验证信息

	/** 验证提示界面布局 */
	public CaptchaInputScreen avatarView;

	/** 返回聊天室时恢复显示的界面 */
	public Widget pendingScreen;

	// 用户状态

	/** 服务器返回的验证码 */
	public byte[] sessionKey;

	// 用户属性

	/** 用户信息 */
	public RecordHeader userInfo;
	/** 第一次连接的标识变量 */
	public boolean firstConnect = true;
	/** 用户是否已经更改过用户名称 */
	private boolean nameEdited = false;

	/** 是否向服务器确认过的标志位 */
	public boolean connected = false;
	/** 用户是否已进入聊天室房间 */
	public boolean roomJoined = false;

	// 昵称表单的命令
	public Command backCommand = new Command("返回", Command.BACK, 2);
	public Command saveCommand = new Command("保存", Command.OK, 1);

	/** 滚动文本的起始字符位置 */
	private int scrollOffset = 0;

	/** 上一次滚动的文本 */
	private String lastText = "";

	/** 初始化聊天室：加入主菜单项并创建各个界面 */
	public final void initialize(GameCanvas display, MainController tabbedDisplay, MainController2 dc, SelectableList mainmenu, ImageCache resources)
	{
		// All collaborators must be assigned before the screens below are built, because their
		// constructors read fields such as display from this object.
		this.app = tabbedDisplay;
		this.display = display;
		this.container = mainmenu;
		this.menuManager = dc;
		this.resources = resources;

		// 添加主菜单
		this.loginItem = new LoginMenuScreen(resources.getImage("/chatroom.png"), "登录聊天室", this);
		mainmenu.addItem(loginItem);

		// 消息
		this.engine = new ChatMessageHandler(this);
		this.messageBox = new HintPanel(this);
		this.userInfo = new RecordHeader();

		// 显示组件
		this.roomView = new ChatRoomListScreen(this);
		this.selectedRoom = new ChatRoomScreen(this);
		this.tabBar = new ChatRoomTabScreen(this);
		this.publicTab = new ChatRoomScreen2(null, "主聊天频道", this);
		this.privateTab = new ChatRoomScreen2(null, "我的频道", this);
		this.memberTab = new MemberTab(null, "聊天成员", this);
		this.avatarView = new CaptchaInputScreen(this);
		this.tabBar.addItem(publicTab);
		this.tabBar.addItem(privateTab);
		this.tabBar.addItem(memberTab);

		// The sender wraps the message handler, so engine must exist before this line.
		this.codec = new PacketSender(engine);

		// 使用已存储的寻址信息
		String cachedServerInfo = tabbedDisplay.getAccountName();
		// 有已保存的地址时使用它
		if (cachedServerInfo != null && cachedServerInfo.length() > 0)
		{
			// 设置为默认的连接地址
			codec.serverAddress = cachedServerInfo;
		}
	}

	/** 显示聊天室 */
	public final void pause()
	{
		// 隐藏主菜单
		app.hideMainPage();

		// 1. 已经连接
		if (connected)
		{
			// 显示先前的界面
			if (pendingScreen != null)
			{
				// Reconnecting returns the user to the last screen they left; pendingScreen is set
				// by showChatRooms and by the room list on activation.
				display.setScene(pendingScreen, true);
			}
			// 显示房间列表
			else
			{
				display.setScene(roomView, true);
			}
		}
		// 2. 尚未连接
		else
		{
			// Not connected yet, so the login item is re-added and selected before the main menu
			// is shown.
			container.addItem(loginItem);
			container.selectItem(loginItem);
			display.setScene(container, true);
		}
	}

	/**
	 * <p>发送封包</p>
	 * 
	 * @param packet
	 *            被发送的封包
	 */
	private void sendPacket(RequestPacket packet)
	{
		// 检查聊天室状态（只发送已连接用户）
		if (!connected)
		{
			// Every request goes through here, so nothing is sent until handleData has set
			// connected; the callers still show their hint box even when the packet was dropped.
			return;
		}
		codec.send(packet);
	}

	/**
	 * <p>报告异常</p>
	 */
	public final void onConnectionError()
	{
		// 提示重新登录
		messageBox.show("聊天室和服务器的连接出现异常，请退出后重新登录聊天室！", false, null);
		// 第一次连接不做任何处理
		if (!firstConnect)
		{
			// On the first connection attempt the flags are left untouched; later failures drop
			// the connection and clear the room data.
			connected = false;
			codec.clearRoomView();
		}
	}

	/**
	 * <p>初步连接成功</p>
	 * 
	 * @param sessionKey32
	 *            验证码
	 * @param len
	 *            QQ号码
	 * @param usr
	 *            用户名
	 * @return 已连接时返回false，否则返回true
	 */
	public final boolean handleData(byte[] sessionKey32, int len, String usr)
	{
		// 避免重复处理
		if (connected)
		{
			// A second handshake while connected is ignored, so the stored key and user code are
			// not overwritten.
			return false;
		}
		// 获得用户信息
		this.sessionKey = sessionKey32;
		this.userInfo.code = len;
		this.userInfo.title = usr;
		// 重置昵称修改标志
		nameEdited = false;
		// connected must be true before connect(), otherwise sendPacket would drop the lobby
		// packet.
		connected = true;
		// 通知服务器建立对话（连接服务器）
		connect();
		return true;
	}

	/** 发送指定编号的请求 */
	public final void sendAction(int kind)
	{
		// 发送信息
		sendPacket(PacketSender.createPacket7(kind, userInfo.code));
	}

	/** 发送刷新请求 */
	public final void sendPing()
	{
		// 发送信息
		sendPacket(PacketSender.scheduleRoomRefresh(userInfo.code));
	}

	/**
	 * <p>发送状态通知并显示提示</p>
	 * 
	 * @param kind
	 *            kind数值
	 * @param flag
	 *            附加标志
	 * @param message
	 *            消息内容
	 */
	public final void notifyStatus(int kind, short flag, String message)
	{
		// 封装数据包
		RequestPacket packet = PacketSender.createPacket15(kind, flag, userInfo.code);
		// 发送信息
		sendPacket(packet);
		// 显示提示
		messageBox.show(message, true, packet);
	}

	/** 连接服务器 */
	public final void connect()
	{
		// 不是第一次连接时，尝试更新连接地址
		if (!firstConnect)
		{
			// 最多尝试10次
			int counter = 10;
			// Tries at most 10 times; a session-specific address wins over the stored account
			// address, and if neither is present the previous address stays.
			while (counter-- > 0)
			{
				// 1. 获得指定session id的地址
				String serverip = app.getSessionId();
				// 优先使用指定session id的地址
				if (serverip != null && serverip.length() > 0)
				{
					// 设置地址
					codec.serverAddress = serverip;
					break;
				}

				// 2. 获得已保存的地址
				String cachedServerInfo = app.getAccountName();
				// 有已保存的地址时使用它
				if (cachedServerInfo != null && cachedServerInfo.length() > 0)
				{
					// 设置为默认的连接地址
					codec.serverAddress = cachedServerInfo;
					break;
				}
			}
		}

		// 记录首次得到连接
		firstConnect = false;

		// 封装进入大厅的数据包
		RequestPacket packet = PacketSender.createPacket1(userInfo.code);
		// 发送信息
		sendPacket(packet);
		// The hint box is handed the packet so it can relate to the pending request.
		messageBox.show("正在进入聊天室大厅…", true, packet);
	}

	/**
	 * <p>进入房间</p>
	 * 
	 * @param selectedRoom
	 *            选择的房间
	 * @param flag
	 *            新数据
	 * @param message
	 *            消息内容
	 */
	public final void enterRoom(ServerEntry selectedRoom, short flag, String message)
	{
		// 绑定选择的房间
		this.selectedRoom.room = selectedRoom;
		// 通知服务器
		RequestPacket packet = PacketSender.createPacket3(selectedRoom.port, (short) 1, (short) 10, flag, userInfo.code);
		// 发送信息
		sendPacket(packet);
		messageBox.show(message, true, packet);
	}

	/**
	 * <p>发送请求并显示提示</p>
	 * 
	 * @param kind
	 *            请求类型
	 * @param data
	 *            请求数据
	 * @param flag
	 *            附加标志
	 * @param message
	 *            消息内容
	 */
	public final void sendChat(short kind, String data, short flag, String message)
	{
		// 封装数据包
		RequestPacket packet = PacketSender.createPacket4(kind, data, (short) 10, flag, userInfo.code);
		// 发送信息
		sendPacket(packet);
		messageBox.show(message, true, packet);
	}

	/** 加入聊天室 */
	public final void joinRoom(String roomName)
	{
		// 封装数据包
		RequestPacket packet = PacketSender.createPacket8(roomName, userInfo.code);
		// 发送信息
		sendPacket(packet);
		messageBox.show("正在进入聊天室房间…", true, packet);
	}

	/** 使用验证码进入房间 */
	public final void enterLobby()
	{
		// 封装数据包
		RequestPacket packet = PacketSender.createPacket5(AppConfig.enterRoomTag, sessionKey, userInfo.code);
		// 发送信息
		sendPacket(packet);
		messageBox.show("正在进入聊天室房间…", true, packet);
	}

	/** 更新当前页面房间的页码 */
	public final void requestPage(int roomId)
	{
		// 通知服务器
		sendPacket(PacketSender.createPacket17(roomId, userInfo.code));
	}

	/** 请求成员信息 */
	public final void requestMembers(int roomId)
	{
		// 通知服务器
		sendPacket(PacketSender.createPacket18(roomId, userInfo.code));
	}

	/**
	 * <p>显示验证码图片</p>
	 * 
	 * @param avatarImage
	 *            验证码图片
	 */
	public final void setAvatar(Image avatarImage)
	{
		// 显示验证码
		avatarView.setCaptcha(avatarImage);
	}

	/**
	 * <p>添加消息到两个频道并通知服务器</p>
	 * 
	 * @param item
	 *            消息内容
	 */
	public final void onMemberUpdate(RoomInfo item)
	{
		// 添加到两个频道
		publicTab.addMessage(item);
		privateTab.addMessage(item);
		// 通知服务器
		sendPacket(PacketSender.createPacket13(item, userInfo.code));
	}

	/**
	 * Draws the title strip; the text is centred vertically in a 28-pixel band, e.g. a 14-pixel
	 * font lands 7 pixels below bounds.top.
	 */
	public final void drawTitleBar(String title, Graphics g)
	{
		// 获得显示区域
		Rect bounds = display.getViewportCopy();
		// 获得图像
		Image images = resources.getImage("/cr_t_back.png");
		// 绘制顶框
		g.drawImage(images, 0, 0, 20);
		// 设置颜色和字体
		g.setColor(AppConfig.focusBorder);
		g.setFont(TextRenderer.smallFont);
		int fontHeight = TextRenderer.smallFont.getHeight();
		TextRenderer.drawString(title, 4, bounds.top + (28 - fontHeight) / 2, 20, g);
	}

	/**
	 * Draws a 20-pixel-high bar at y; text wider than the screen minus a 1-pixel margin on each
	 * side scrolls one character every 5 ticks.
	 */
	public final void drawScrollingText(String text, int y, Graphics g)
	{
		// 绘制背景矩形
		g.setColor(AppConfig.panelBackground);
		g.setFont(TextRenderer.titleFont);
		g.fillRect(0, y, display.getWidth(), 20);
		// Centres the font in the 20-pixel bar, e.g. font height 16 gives y + 2.
		int textY = y + (20 - TextRenderer.titleFont.getHeight()) / 2;
		// 检查绘制的文本
		if (text != null)
		{
			g.setColor(AppConfig.focusBorder);
			// 文本宽度和可用宽度
			int fontWidth = g.getFont().stringWidth(text);
			int maxWidth = display.getWidth() - 2;
			// 文本过长时滚动显示
			if (fontWidth > maxWidth)
			{
				// 同一文本继续滚动
				if (text.equals(lastText))
				{
					g.setColor(AppConfig.focusBorder);
					// Clips to the inner width so the scrolled text cannot draw over the 1-pixel
					// margins; the clip is reset to the full screen afterwards.
					g.setClip(1, y, maxWidth, 20);
					String part = text.substring(scrollOffset);
					TextRenderer.drawString(part, 1, textY, 20, g);
					g.setClip(0, 0, display.getWidth(), display.getHeight());
					// 每5帧前进一个字符
					if (maxWidth - 1 < fontWidth && display.tick % 5 == 0)
					{
						// 到达末尾时回到开头
						if (++scrollOffset > text.length() - 1)
						{
							// Wraps after the last character, so the offset stays within
							// 0..length-1 and substring never fails.
							scrollOffset = 0;
						}
					}

				}
				// 新文本，重置滚动位置
				else
				{
					// A new text is not drawn on this frame; it only resets the offset, and
					// drawing starts on the next call.
					lastText = text;
					scrollOffset = 0;
				}
			}
			// 文本不超宽，直接绘制
			else
			{
				TextRenderer.drawString(text, 1, textY, 20, g);
			}
		}
		// Restores the small font so later drawing is not left with the title font.
		g.setFont(TextRenderer.smallFont);
	}

	/**
	 * <p>用户响应"弹出菜单"的操作</p>
	 * 
	 * @param selected
	 *            被选择的对象
	 */
	public final void onAction(int selected)
	{
		// The ids match the MenuItem codes built in ChatRoomListScreen.buildMenu; id 0 is handled
		// by the list itself.
		switch (selected)
		{
			// 返回QQ聊天
			case 1:
			{
				showChatRooms();
				break;
			}
			// 修改昵称
			case 2:
			{
				// 创建一个表单
				Form form = new Form("聊天室昵称");
				// 添加昵称文本框
				form.append(new TextField("您的聊天室昵称：", userInfo.title, 12, TextField.ANY));
				// The nickname field is limited to 12 characters; the saveCommand handler reads it
				// back as form item 0, so it must stay first.
				form.append(new StringItem("您的QQ号码：", String.valueOf(userInfo.code)));
				// 增加"保存"和"返回"命令
				form.addCommand(saveCommand);
				form.addCommand(backCommand);
				// 增加表单监听器
				form.setCommandListener(this);
				// 显示表单
				display.pushScreen(form, true);
				break;
			}
			// 帮助
			case 4:
			{
				app.refreshList();
				break;
			}
			// 退出聊天室
			case 5:
			{
				// 已进入房间
				if (roomJoined)
				{
					// 退出聊天室并重置界面
					leaveRoomAndReset();
				}
				else
				{
					// 重置用户界面
					resetSession();
				}
				break;
			}
			case 24:
			{
				app.openDefaultUrl();
				break;
			}
			case 25:
			{
				app.showHistory();
				break;
			}
		}
	}

	/**
	 * Handles only the nickname form opened by menu id 2.
	 */
	public void commandAction(Command c, Displayable s)
	{
		// 返回
		if (c.equals(backCommand))
		{
			display.popScreen();
		}
		// 保存
		else if (c.equals(saveCommand))
		{
			// 获得输入的昵称
			String newName = ((TextField) ((Form) s).get(0)).getString();
			// 昵称不能为空
			if (newName == null || newName.trim().length() == 0)
			{
				// 提出警告
				display.showAlert(new Alert("参数错误", "输入的参数不能为空！", null, AlertType.ERROR));
				// An empty or blank name keeps the form open under the alert.
				return;
			}
			// 关闭表单
			display.popScreen();
			// 保存更新的昵称
			setNickname(newName);
		}
	}

	/**
	 * 更改昵称
	 * 
	 * @param newName
	 *            输入框的内容
	 */
	public final void setNickname(String newName)
	{
		// 更换昵称
		nameEdited = true;
		// 保存更新的昵称
		userInfo.title = newName;
		// 已进入房间
		if (roomJoined)
		{
			// 通知服务器修改用户昵称
			sendPacket(PacketSender.createPacket14(newName, userInfo.code));
		}
	}

	/** 进入指定的房间 */
	public final void joinRoomById(int roomId)
	{
		// 封装数据包
		RequestPacket packet = PacketSender.createPacket9(roomId, userInfo.title, userInfo.width, userInfo.height, userInfo.kind, userInfo.label, userInfo.code);
		// 发送信息
		sendPacket(packet);
		messageBox.show("正在进入聊天室房间…", true, packet);
	}

	/**
	 * <p>保存用户参数</p>
	 * 
	 * @param userinfo
	 *            用户昵称
	 * @param width
	 *            宽度
	 * @param height
	 *            高度
	 * @param kind
	 *            类型
	 * @param prefix
	 *            附加文本
	 */
	public final void sendRequest(String userinfo, short width, short height, byte kind, String prefix)
	{
		// 用户没有修改过昵称时使用给定昵称
		if (!nameEdited)
		{
			// A server-supplied nickname never replaces one the user typed after handshake;
			// nameEdited is reset in handleData.
			userInfo.title = userinfo;
		}

		// 保存参数
		userInfo.width = width;
		userInfo.height = height;
		userInfo.kind = kind;
		userInfo.label = prefix;
	}

	/** 离开房间 */
	public final void leaveRoom(final int roomCode)
	{
		// 通知服务器
		sendPacket(PacketSender.createPacket10(roomCode, userInfo.code));
		// 没有有效验证信息时清除房间标志
		if (isGuest())
		{
			// Only a guest's room flag is cleared here.
			roomJoined = false;
		}
	}

	/**
	 * 设置QQ号码
	 * 
	 * @param mq
	 *            QQ号码
	 */
	public final void setUserId(int mq)
	{
		userInfo.code = mq;
	}

	/** 退出聊天室并重置界面 */
	public final void leaveRoomAndReset()
	{
		// 通知服务器退出房间
		sendPacket(PacketSender.createPacket6(userInfo.code));
		// 重置所有界面
		resetSession();
	}

	/** 重置用户界面 */
	public final void resetSession()
	{
		// 清除连接标志
		connected = false;
		// Both flags are cleared together so sendPacket drops everything until a new handshake.
		roomJoined = false;

		// 清除验证码
		this.sessionKey = null;

		// 清空用户信息
		this.userInfo = new RecordHeader();

		// 显示主页面
		app.showMainPage();

		// 清理资料
		codec.clearRoomView();

		// 重建房间列表
		roomView = new ChatRoomListScreen(this);

		// 重建房间页面
		selectedRoom = new ChatRoomScreen(this);

		// 清理标签列表
		this.tabBar.selectedItem = null;
		// 重置页面
		this.publicTab.reset();
		// The tab objects are kept and reset in place because tabBar still holds them, while the
		// list and room screens are rebuilt.
		this.privateTab.reset();
		this.memberTab.reset();
	}

	/** 没有有效验证信息时断开并清理 */
	public final void resume()
	{
		// 已连接但没有有效验证信息
		// The IM logout calls this: a session opened with the QQ number ends, a guest's stays.
		if (connected && !isGuest())
		{
			// The leave packet must be sent before connected is cleared, since sendPacket drops
			// packets once it is false.
			if (roomJoined)
			{
				// 通知服务器退出房间
				sendPacket(PacketSender.createPacket6(userInfo.code));
				roomJoined = false;
			}

			connected = false;

			// 清除验证码
			this.sessionKey = null;

			// 清空用户信息
			this.userInfo = new RecordHeader();

			// 清理全部数据
			codec.clearRoomView();

			// 重建房间列表
			roomView = new ChatRoomListScreen(this);

			// 重建房间页面
			selectedRoom = new ChatRoomScreen(this);

			// 清理标签列表
			this.tabBar.selectedItem = null;
			// 重置页面
			this.publicTab.reset();
			this.privateTab.reset();
			this.memberTab.reset();
		}
	}

	/** 显示QQ聊天模式 */
	public final void showChatRooms()
	{
		// 记住当前界面
		pendingScreen = display.scene;
		// The screen is recorded first so pause() can later restore it.
		app.showContacts(false);
	}

	/** 没有有效的验证码或QQ号码时返回true */
	public final boolean isGuest()
	{
		// A guest has no valid session: key missing or not exactly 32 bytes, or user code not
		// positive.
		if (sessionKey == null || sessionKey.length != 32 || userInfo.code <= 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Reports only the connected flag, regardless of whether the key is valid.
	 */
	public final boolean isReady()
	{
		return connected;
	}
}
