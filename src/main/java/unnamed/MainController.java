/*
 * Builds and owns the application's screens, shared services and optional plugins, then acts as
 * the hub that they call back into. The constructor creates each screen, starts the HTTP queue and
 * the timer, loads two plugin classes by name with no-op fallbacks, and shows the search page.
 * Menus built by buildMenu send commands back to onAction, which toggles settings, opens screens
 * or logs out. Drawing helpers paint the status bar, ticker, header and tip boxes, and their state
 * lasts between calls: showTip and showTicker set what drawTip, drawBottomBar and drawTicker paint
 * on later frames. Sound, vibration and time-formatting helpers complete the class.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimerTask;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Implements both listener interfaces so that menu items and media players call back into this
 * controller.
 */
public final class MainController implements PhraseActionListener, PlayerListener {
   /**
    * Wrapped message set by showTip and drawn by drawTip and drawBottomBar; null means there is
    * nothing to show.
    */
   private ChatItem tipText = null;
   /**
    * Box width used by drawBottomBar, set to the full screen width whenever showTip runs.
    */
   private int tipWidth = 0;
   public GameCanvas screen;
   public HttpConnector taskQueue;
   public SearchScreen mainPage;
   public ClientEngine pluginBridge;
   public ChatTabScreen chatList;
   public FriendListView friendTab;
   public FriendListScreen otherTab;
   public ScreenMetrics groupTab;
   public LoginScreen contactList;
   public ChatScreen recentList;
   public DetailPage chatPanel;
   public MemberInfoScreen notifier;
   public ChatScreen2 historyPanel;
   public FriendDialogs friendRequests;
   public RequestScreen groupRequests;
   public QuickReplyScreen resultDisplay;
   public MediaCapture dialogs;
   public HelpScreen sessionPanel;
   public VerifyCodeForm dispatcher;
   public MainController2 settings;
   public ChannelData qqService;
   public ImageCache imageCache;
   /**
    * Read once at construction; drawStatusBar and drawTicker use it to center text vertically in
    * their 24-pixel bands.
    */
   public final int fontHeight = TextRenderer.smallFont.getHeight();
   /**
    * Ticker state: showTicker sets the text, its pixel width and the start time, and each
    * drawTicker call moves tickerOffset left by 3 pixels; a null text makes drawTicker show the
    * clock instead.
    */
   private String tickerText;
   private int tickerTextWidth;
   private int tickerOffset;
   private long tickerStartTime;
   /**
    * Milliseconds the ticker stays up after tickerStartTime; -1 keeps it until it is replaced.
    */
   private long tickerDuration;
   /**
    * Set by updateFontMetrics from the body font height during construction.
    */
   public static int titleBarHeight = 0;
   /**
    * Alignment values accepted by drawTabLabel; any value other than center or right draws
    * left-aligned.
    */
   public static int modeLeft = 0;
   public static int modeCenter = 1;
   public static int modeRight = 2;
   public Random random = new Random();
   /**
    * Created on first use by playMusic and kept for later plays; set back to null when playback
    * throws.
    */
   private Player messagePlayer;
   private Player backgroundPlayer;
   /**
    * Chooses between the login screen and the friend tab in showContacts, and gates
    * handleFriendAction and handleGroupAction.
    */
   public boolean loggedIn = false;
   public boolean visible = false;
   public GameState pluginHost;

   /**
    * Calls resumeAll, blocks the calling thread for two seconds, then stops settings; an interrupt
    * only cuts the wait short, and stop still runs.
    */
   public final void pauseAndStart() {
      MainController2.resumeAll();

      try {
         Thread.sleep(2000L);
      } catch (InterruptedException ex) {
         ;
      }

      this.settings.stop();
   }

   /**
    * Paints the 24-pixel bar along the viewport bottom: a background image, left text anchored
    * TOP|LEFT, right text anchored TOP|RIGHT, and a center icon for whatever getRoomList returns.
    * With a 220-pixel viewport the bar starts at y 196, and a 16-pixel font gets a 4-pixel top
    * offset.
    */
   public final void drawStatusBar(boolean showPressed, String leftText, String rightText, Graphics g) {
      Rect viewport = this.screen.getViewportCopy();
      int barTop = viewport.height - 24;
      int textOffset = (24 - this.fontHeight) / 2;
      g.drawImage(this.imageCache.getImage("/bar.png"), 0, barTop, 20);
      g.setColor(AppConfig.focusBorder);
      TextRenderer.drawString(leftText, 2, barTop + textOffset, 20, g);
      TextRenderer.drawString(rightText, viewport.width - 2, barTop + textOffset, 24, g);
      // blink phase: the icon shows in one half of the cycle, the pressed image in the other
      int phase = this.screen.tick % 8 / 4;
      Image pressedImage = this.imageCache.getImage("/press5.png");
      // When an item is current, its icon alternates with the pressed image, and the pressed image
      // shows only if showPressed is set; with no item, the server state picks a system icon that
      // does not blink.
      Object current;
      if((current = MainController2.getRoomList()) != null) {
         if(current instanceof Friend) {
            Friend friend = (Friend)current;
            if(phase == 0) {
               IconRenderer.drawHeadIcon(friend.level, friend.status, viewport.width / 2, barTop + 12, 3, g);
            } else if(showPressed) {
               g.drawImage(pressedImage, viewport.width / 2, barTop + 12, 3);
            }
         } else if(current instanceof ChatUser) {
            ChatUser chatUser = (ChatUser)current;
            // The group image is a strip of three equal frames, and groupId picks one: a 60-pixel
            // strip gives 20-pixel frames, so groupId 2 starts at x 40.
            Image groupIcons = this.imageCache.getImage("/groupIcon.png");
            int iconWidth = groupIcons.getWidth() / 3;
            int iconHeight = groupIcons.getHeight();
            if(phase == 0) {
               MiscUtils.drawImageAnchored(groupIcons, viewport.width / 2, barTop + 12, chatUser.groupId * iconWidth, 0, iconWidth, iconHeight, 3, g);
            } else if(showPressed) {
               g.drawImage(pressedImage, viewport.width / 2, barTop + 12, 3);
            }
         } else if(current instanceof RecentFaceList) {
            if(phase == 0) {
               IconRenderer.drawSysIcon(4, viewport.width / 2, barTop + 12, 3, g);
            } else if(showPressed) {
               g.drawImage(pressedImage, viewport.width / 2, barTop + 12, 3);
            }
         }
      } else {
         IconRenderer.drawSysIcon(this.settings.getServerState(), viewport.width / 2, barTop + 12, 3, g);
      }

   }

   /**
    * Draws the same bar as drawStatusBar, with the pressed image always shown in the off phase of
    * the blink.
    */
   public final void drawTitleBar(String leftText, String rightText, Graphics g) {
      this.drawStatusBar(true, leftText, rightText, g);
   }

   /**
    * Order matters here: the task queue is started before ChannelData receives it, settings exist
    * before ChannelData and the plugins get them, and pluginHost is set before its state is passed
    * to insertItem. The viewport is fixed at 176 by 220 pixels, and updateFontMetrics runs first
    * so titleBarHeight is already set when the screens are constructed.
    */
   public MainController(MIDlet midlet) {
      this.imageCache = new ImageCache();
      this.screen = new GameCanvas(midlet);
      this.screen.setViewport(0, 0, 176, 220);
      updateFontMetrics();
      this.friendTab = new FriendListView(MiscUtils.loadImage("/tab_friend.png"), "QQ好友", this);
      this.otherTab = new FriendListScreen(MiscUtils.loadImage("/tab_other.png"), LocaleStrings.getString(231), this);
      this.groupTab = new ScreenMetrics(MiscUtils.loadImage("/tab_group.png"), "群", this);
      this.contactList = new LoginScreen(this);
      this.chatList = new ChatTabScreen(this.screen, this);
      this.recentList = new ChatScreen(this);
      this.chatPanel = new DetailPage(this);
      this.historyPanel = new ChatScreen2(this);
      this.notifier = new MemberInfoScreen(this);
      this.friendRequests = new FriendDialogs(this);
      this.groupRequests = new RequestScreen(this);
      this.resultDisplay = new QuickReplyScreen(this);
      this.dialogs = new MediaCapture(this);
      this.sessionPanel = new HelpScreen(this);
      this.dispatcher = new VerifyCodeForm(this);
      AppConfig.applyColorTheme();
      this.taskQueue = new HttpConnector(3, 20);
      this.taskQueue.start();
      this.screen.startTimer();
      this.settings = new MainController2(AppConfig.deviceKey, true);
      this.qqService = new ChannelData(this.taskQueue, this, this.settings);

      // optional plugin classes are loaded by name; no-op stubs stand in when they are missing
      try {
         // A failure in forName or newInstance leaves the field null, which brings in the stub
         // below.
         this.pluginHost = (GameState)Class.forName("unnamed.WapPortalScreen").newInstance();
         this.pluginHost.enter(this.screen, this, this.taskQueue, this.settings, this.chatList, this.imageCache);
      } catch (InstantiationException ex) {
         ex.printStackTrace();
      } catch (IllegalAccessException ex) {
         ex.printStackTrace();
      } catch (ClassNotFoundException ex) {
         ex.printStackTrace();
      }

      // The stub reports state 0, which insertItem then receives, and it ignores input by
      // returning false.
      if(this.pluginHost == null) {
         this.pluginHost = new GameState() {
            public final void enter(GameCanvas canvas, MainController controller, HttpConnector connector, MainController2 config, SelectableList list, ImageCache cache) {
            }

            public final void update(int state) {
            }

            public final void reset() {
            }

            public final int getState() {
               return 0;
            }

            public final boolean handleInput(ImageItem2 item) {
               return false;
            }
         };
      }

      try {
         this.pluginBridge = (ClientEngine)Class.forName("unnamed.ChatRoomScreen3").newInstance();
         this.pluginBridge.initialize(this.screen, this, this.settings, this.chatList, this.imageCache);
      } catch (InstantiationException ex) {
         ex.printStackTrace();
      } catch (IllegalAccessException ex) {
         ex.printStackTrace();
      } catch (ClassNotFoundException ex) {
         ex.printStackTrace();
      }

      // The stub reports guest mode and not ready, and it drops all requests and incoming data.
      if(this.pluginBridge == null) {
         this.pluginBridge = new ClientEngine() {
            public final void sendRequest(String target, short command, short sequence, byte type, String body) {
            }

            public final boolean handleData(byte[] data, int length, String source) {
               return false;
            }

            public final void initialize(GameCanvas canvas, MainController controller, MainController2 config, SelectableList list, ImageCache cache) {
            }

            public final void pause() {
            }

            public final void resume() {
            }

            public final boolean isGuest() {
               return true;
            }

            public final boolean isReady() {
               return false;
            }
         };
      }

      this.mainPage = new SearchScreen(this.screen, this);
      // Puts the login screen into the tab list using the plugin host's state, then shows the
      // search page as the first scene.
      this.chatList.insertItem(this.contactList, this.pluginHost.getState());
      this.screen.setScene(this.mainPage, true);
      this.screen.show();
      // Adjusts the text's vertical offset per platform: version 1 moves text up a pixel, versions
      // 2 and 3 move it down one, and any other value keeps the default.
      switch(AppConfig.platformVersion()) {
      case 1:
         TextRenderer.setOffsetY(-1);
         break;
      case 3:
         TextRenderer.setOffsetY(1);
         break;
      case 2:
         TextRenderer.setOffsetY(1);
      }

      // Started last, after the canvas is shown.
      ChannelData.startEngine();
   }

   /**
    * Opens whatever getRoomList returns and reports whether it was handled. It returns false when
    * not ready or when nothing is current, and true otherwise, including when the recent list has
    * no record left. Records of priority 9 always open in the history panel, priority 10 opens
    * only when not flagged, and any other priority goes to the friend dialogs.
    */
   public final boolean dispatchCurrentItem() {
      Object current;
      if(!MainController2.isReady() || (current = MainController2.getRoomList()) == null) {
         return false;
      } else {
         if(current instanceof Friend) {
            Friend friend = (Friend)current;
            this.recentList.openFriendChat(friend);
         } else if(current instanceof ChatUser) {
            ChatUser chatUser = (ChatUser)current;
            this.recentList.openGroupChat(chatUser);
         } else if(current instanceof RecentFaceList) {
            RecentFaceList recentFaces = (RecentFaceList)current;
            MessageRecord record;
            if((record = recentFaces.popRecent()) == null) {
               return true;
            }

            if(record.priority == 9) {
               this.historyPanel.openMessage(record);
            } else if(record.priority == 10) {
               if(!record.isFlagged()) {
                  this.historyPanel.openMessage(record);
               }
            } else {
               this.friendRequests.handleMessage(record);
            }
         }

         return true;
      }
   }

   /**
    * Sets chatList.pendingAction, shows the waiting tip and starts the session call; forceLogout
    * differs by setting busy and resuming both the settings and the plugin bridge.
    */
   public final void logout() {
      this.chatList.pendingAction = true;
      this.screen.getViewportCopy();
      this.showTip("正在注销,请稍候...");
      MainController2.startSession();
   }

   private void forceLogout() {
      this.chatList.busy = true;
      this.screen.getViewportCopy();
      this.showTip("正在注销,请稍候...");
      MainController2.resumeAll();
      this.pluginBridge.resume();
   }

   /**
    * Dispatches menu commands; values not listed are ignored, and commands 38 and 39 from
    * buildMenu go to the owner listener instead. Commands 30, 32 and 43 flip local groups 0, 1 and
    * 5 between 0 and 1; groups 0 and 1 are what playMusic, vibrate2 and drawTicker read.
    */
   public final void onAction(int command) {
      switch(command) {
      case 1:
      case 6:
      case 16:
      case 104:
         this.sessionPanel.showHelpList();
         break;
      case 2:
         this.sessionPanel.showAboutPage();
         break;
      case 15:
      case 44:
         this.forceLogout();
         break;
      case 17:
         this.screen.popScreen();
         break;
      case 20:
         // Commands 20 to 22 come from menu 11, and each stores a different relay port; 22 also
         // opens the auto-reply list from group 6 with false, where command 37 passes true.
         MainController2.setRelayPort((short)10);
         break;
      case 21:
         MainController2.setRelayPort((short)40);
         break;
      case 22:
         MainController2.setRelayPort((short)30);
         this.resultDisplay.showAutoReplies(MainController2.getGroupMembers(6), false);
         break;
      case 28:
         this.friendRequests.showAddFriendForm();
         break;
      case 29:
         this.groupRequests.show();
         break;
      case 30:
         if(MainController2.getLocalGroup(0) == 0) {
            MainController2.setGroupState(0, (short)1);
         } else {
            MainController2.setGroupState(0, (short)0);
         }
         break;
      case 32:
         if(MainController2.getLocalGroup(1) == 0) {
            MainController2.setGroupState(1, (short)1);
         } else {
            MainController2.setGroupState(1, (short)0);
         }
         break;
      case 35:
         this.resultDisplay.showProfile(MainController2.getRoomInfo());
         break;
      case 36:
         this.resultDisplay.showPhraseList(this.recentList.getPhrases());
         break;
      case 37:
         this.resultDisplay.showAutoReplies(MainController2.getGroupMembers(6), true);
         break;
      case 43:
         if(MainController2.getLocalGroup(5) == 0) {
            MainController2.setGroupState(5, (short)1);
         } else {
            MainController2.setGroupState(5, (short)0);
         }
         break;
      case 600:
         ChannelData.showDialog();
         break;
      case 601:
         ChannelData.hideDialog();
      }

   }

   /**
    * Clears the menu first so repeated calls never stack entries, and an unknown menuId leaves it
    * empty. Toggle labels are picked from the current values of local groups 0, 1 and 5, so a menu
    * built before a toggle keeps its old text until it is built again.
    */
   public final void buildMenu(PopupMenu menu, int menuId, PhraseActionListener owner) {
      menu.clear();
      switch(menuId) {
      case 11:
         menu.addEntry(new MenuItem(LocaleStrings.getString(246), 20, this, 0));
         menu.addEntry(new MenuItem(LocaleStrings.getString(248), 21, this, 0));
         menu.addEntry(new MenuItem(LocaleStrings.getString(247), 22, this, 0));
         menu.addEntry(new MenuItem("离线", 44, this, 0));
         break;
      case 13:
         menu.addEntry(new MenuItem("按号码添加", 28, this, 0));
         menu.addEntry(new MenuItem(LocaleStrings.getString(115), 29, this, 0));
         break;
      case 14:
         menu.addEntry(new MenuItem(MainController2.getLocalGroup(0) == 0?LocaleStrings.getString(249):LocaleStrings.getString(250), 30, this, 0));
         menu.addEntry(new MenuItem(MainController2.getLocalGroup(1) == 0?LocaleStrings.getString(251):LocaleStrings.getString(252), 32, this, 0));
         menu.addEntry(new MenuItem(MainController2.getLocalGroup(5) == 0?"屏蔽语音图片":"接收语音图片", 43, this, 0));
         String dialogText;
         // Entry 600 uses the dialog text when ChannelData has one, and otherwise a localized
         // label with a different final MenuItem argument.
         if((dialogText = ChannelData.getDialogText()) != null) {
            menu.addEntry(new MenuItem(dialogText, 600, this, 0));
         } else {
            menu.addEntry(new MenuItem(LocaleStrings.getString(257), 600, this, 2));
         }

         menu.addEntry(new MenuItem("修改个人资料", 35, this, 0));
         menu.addEntry(new MenuItem("常用语设置", 36, this, 0));
         menu.addEntry(new MenuItem(LocaleStrings.getString(256), 37, this, 0));
         menu.addEntry(new MenuItem(LocaleStrings.getString(42), 38, owner, 0));
         menu.addEntry(new MenuItem(LocaleStrings.getString(259), 39, owner, 0));
      }

   }

   /**
    * A null text only clears the ticker; the other fields keep their old values, which drawTicker
    * ignores while the text is null.
    */
   public final void showTicker(String text, long duration) {
      this.tickerText = text;
      if(text != null) {
         this.tickerTextWidth = TextRenderer.smallFont.stringWidth(text);
         this.tickerOffset = 0;
         this.tickerStartTime = System.currentTimeMillis();
         this.tickerDuration = duration;
      }
   }

   /**
    * Paints a 24-pixel band at top. The left part, screen width minus 20, holds centered or
    * scrolling text, and the right 20 pixels hold the sound icon centered 10 pixels from the edge.
    * The caller's clip is saved first because the text is clipped to its own area.
    */
   public final void drawTicker(int top, Graphics g) {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipHeight = g.getClipHeight();
      int clipWidth = g.getClipWidth();
      int textAreaWidth = this.screen.getWidth() - 20;
      g.setColor(AppConfig.panelBackground);
      g.fillRect(0, top, this.screen.getWidth(), 24);
      g.setClip(0, top, textAreaWidth, 24);
      int textY = top + (24 - this.fontHeight) / 2;
      long now = System.currentTimeMillis();
      if(this.tickerText == null) {
         g.setColor(AppConfig.focusBorder);
         TextRenderer.drawString(formatDateTime(now), textAreaWidth / 2, textY, 17, g);
      } else {
         // Once the duration has passed, the text is cleared and the call returns early, so the
         // next call draws the clock.
         if(this.tickerDuration != -1L && now - this.tickerStartTime > this.tickerDuration) {
            this.tickerText = null;
            return;
         }

         // Text narrower than the area is centered and does not move.
         if(this.tickerTextWidth < textAreaWidth) {
            g.setColor(AppConfig.focusBorder);
            TextRenderer.drawString(this.tickerText, textAreaWidth / 2, textY, 17, g);
         } else {
            g.setColor(AppConfig.focusBorder);
            // two copies 50 pixels apart make the scrolling text wrap around
            int textX = -(-this.tickerOffset % (this.tickerTextWidth + 50));
            TextRenderer.drawString(this.tickerText, textX, textY, 20, g);
            TextRenderer.drawString(this.tickerText, textX + this.tickerTextWidth + 50, textY, 20, g);
            // Resets the offset while it is still 100 above the smallest int, so subtracting 3 can
            // never wrap around.
            if(this.tickerOffset < -2147483548) {
               this.tickerOffset = 0;
            }

            this.tickerOffset -= 3;
         }
      }

      g.setClip(clipX, clipY, clipWidth, clipHeight);
      Image soundIcon;
      // Local group 0 decides the sound-on icon; when it is nonzero, local group 1 picks between
      // the other two icons.
      if(MainController2.getLocalGroup(0) == 0) {
         soundIcon = this.imageCache.getImage("/soundon.png");
      } else if(MainController2.getLocalGroup(1) == 0) {
         soundIcon = this.imageCache.getImage("/soundoffvb.png");
      } else {
         soundIcon = this.imageCache.getImage("/soundoff.png");
      }

      if(soundIcon != null) {
         g.drawImage(soundIcon, this.screen.getWidth() - 10, top + 12, 3);
      }

   }

   /**
    * Draws the header image at the origin and places the text within its 28-pixel height, 5 pixels
    * in from the viewport side for left or right alignment.
    */
   public final void drawTabLabel(String text, int align, Graphics g) {
      Rect viewport = this.screen.getViewportCopy();
      g.drawImage(this.imageCache.getImage("/cr_t_back.png"), 0, 0, 20);
      g.setColor(AppConfig.focusBorder);
      g.setFont(TextRenderer.smallFont);
      int headerHeight = 28;
      int textHeight = TextRenderer.smallFont.getHeight();
      if(align == modeCenter) {
         TextRenderer.drawString(text, viewport.left + viewport.width / 2, viewport.top + (headerHeight - textHeight) / 2, 17, g);
      } else if(align == modeRight) {
         TextRenderer.drawString(text, viewport.left + viewport.width - 5, viewport.top + (headerHeight - textHeight) / 2, 24, g);
      } else {
         TextRenderer.drawString(text, viewport.left + 5, viewport.top + (headerHeight - textHeight) / 2, 20, g);
      }

   }

   /**
    * Queues a request with no body whose listener ignores every callback, so any response is
    * discarded.
    */
   public final void submitRequest(String url) {
      this.taskQueue.submit(new HttpRequest(url, (byte[])null, new DataListener() {
         public final void onBytes(HttpRequest block, byte[] data) {
         }

         public final void onStart(HttpRequest block) {
         }

         public final void onIndex(HttpRequest block, int index) {
         }
      }));
   }

   /**
    * Returns the 24-hour time in the default time zone as a two-digit hour and minute, so 9:05
    * gives 09:05.
    */
   public static String formatTime(long millis) {
      Date date = new Date(millis);
      Calendar calendar;
      (calendar = Calendar.getInstance()).setTime(date);
      StringBuffer buffer;
      (buffer = new StringBuffer()).append(padNumber(calendar.get(11), 2)).append(':').append(padNumber(calendar.get(12), 2));
      return buffer.toString();
   }

   /**
    * Returns year-month-day hour:minute; MONTH counts from 0, hence the +1, and the year is not
    * padded.
    */
   private static String formatDateTime(long millis) {
      Date date = new Date(millis);
      Calendar calendar;
      (calendar = Calendar.getInstance()).setTime(date);
      StringBuffer buffer;
      (buffer = new StringBuffer()).append(calendar.get(1)).append('-').append(padNumber(calendar.get(2) + 1, 2)).append('-').append(padNumber(calendar.get(5), 2)).append(" ").append(padNumber(calendar.get(11), 2)).append(':').append(padNumber(calendar.get(12), 2));
      return buffer.toString();
   }

   /**
    * Left-pads with zeros to the given width: 7 with width 2 gives 07, while 123 gives a negative
    * missing count, so the loop is skipped and the result stays 123.
    */
   private static String padNumber(int value, int width) {
      StringBuffer buffer;
      (buffer = new StringBuffer()).append(value);
      int missing = width - buffer.length();

      for(int i = 0; i < missing; ++i) {
         // insert with an int argument adds the digit 0 as text.
         buffer.insert(0, 0);
      }

      return buffer.toString();
   }

   /**
    * Replaces any current tip; the message wraps at screen width minus 10, which leaves the 5
    * pixels of padding on each side that drawTip adds.
    */
   public final void showTip(String message) {
      Font font = TextRenderer.smallFont;
      this.tipText = new ChatItem("", message, font, this.screen.getWidth() - 10, 0, -1, 0, true);
      this.tipWidth = this.screen.getWidth();
   }

   /**
    * Centers the tip box in the viewport above the 24-pixel bottom bar: with a height of 220 and
    * 32 pixels of text, the box top is (220 - 32 - 10 - 24) / 2 = 77.
    */
   public final void drawTip(Graphics g) {
      if(this.tipText != null) {
         int textHeight = this.tipText.lineHeight * this.tipText.lineCount;
         Rect viewport = this.screen.getViewportCopy();
         g.setColor(AppConfig.toastBackground);
         g.fillRect(viewport.left + (viewport.width - this.tipText.blockWidth - 10) / 2, viewport.top + (viewport.height - textHeight - 10 - 24) / 2, this.tipText.blockWidth + 10, textHeight + 10);
         g.setColor(AppConfig.menuHighlight);
         g.drawRect(viewport.left + (viewport.width - this.tipText.blockWidth - 10) / 2, viewport.top + (viewport.height - textHeight - 10 - 24) / 2, this.tipText.blockWidth + 10 - 1, textHeight + 10 - 1);
         if(this.tipText.colorScheme == 1) {
         }

         this.tipText.paint(viewport.left + (viewport.width - this.tipText.blockWidth) / 2, viewport.top + (viewport.height - textHeight - 24) / 2, g);
      }
   }

   /**
    * Draws the tip in a rounded box pinned to the viewport bottom, with the two labels on its last
    * line; the box top is placed so that the box extends 15 pixels past the viewport bottom.
    * Nothing is drawn when no tip is set.
    */
   public final void drawBottomBar(String leftText, String rightText, Graphics g) {
      if(this.tipText != null) {
         int textHeight = this.tipText.lineHeight * this.tipText.lineCount + 10;
         Font font = TextRenderer.smallFont;
         int labelHeight = font.getHeight();
         int boxHeight = 5 + labelHeight + 5 + textHeight + 30;
         Rect viewport = this.screen.getViewportCopy();
         Rect box = new Rect(viewport.left + (viewport.width - this.tipWidth) / 2, viewport.top + viewport.height - boxHeight + 15, this.tipWidth, boxHeight);
         g.setColor(AppConfig.toastBackground);
         g.fillRoundRect(box.left, box.top, box.width, box.height, 15, 15);
         g.setColor(AppConfig.menuHighlight);
         g.drawRoundRect(box.left, box.top, box.width - 1, box.height - 1, 15, 15);
         // Color scheme 1 centers the text; any other scheme left-aligns it 5 pixels in.
         if(this.tipText.colorScheme == 1) {
            this.tipText.paint(box.left + (box.width - this.tipText.blockWidth) / 2, box.top + 15, g);
         } else {
            this.tipText.paint(box.left + 5, box.top + 15, g);
         }

         g.setColor(AppConfig.focusBorder);
         TextRenderer.drawString(leftText, box.left + 5, viewport.top + viewport.height - labelHeight - 5, 20, g);
         TextRenderer.drawString(rightText, box.left + box.width - 5, viewport.top + viewport.height - labelHeight - 5, 24, g);
      }
   }

   public final void showMainPage() {
      this.screen.popUntil(this.mainPage);
   }

   public final void hideMainPage() {
      this.screen.moveToTop(this.mainPage);
   }

   public final void pluginRefresh() {
      this.pluginBridge.pause();
   }

   /**
    * Always returns to the main page first. Before login the contact list is inserted again with
    * the plugin state and selected; after login the friend tab is selected.
    */
   public final void showContacts(boolean show) {
      this.visible = show;
      this.screen.popUntil(this.mainPage);
      if(!this.loggedIn) {
         this.chatList.insertItem(this.contactList, this.pluginHost.getState());
         this.chatList.selectItem(this.contactList);
         this.screen.setScene(this.chatList, true);
      } else {
         this.chatList.selectItem(this.friendTab);
         this.screen.setScene(this.chatList, true);
      }

   }

   public final void showChats() {
      this.showContacts(false);
   }

   public final void refreshList() {
      this.onAction(16);
   }

   public final void refreshListAgain() {
      this.onAction(16);
   }

   /**
    * Both methods pass a mode to the plugin host and then show the tab list; the stub host ignores
    * the mode.
    */
   public final void showMusic() {
      this.pluginHost.update(1);
      this.screen.setScene(this.chatList, true);
   }

   public final void showNews() {
      this.pluginHost.update(0);
      this.screen.setScene(this.chatList, true);
   }

   public final void callNumber(String number) {
      try {
         // platformRequest returns true when the MIDlet must exit before the request can run, and
         // that is when the alert appears; a missing handler only prints the stack trace.
         if(this.screen.midlet.platformRequest("tel:" + number)) {
            this.screen.showAlert(new Alert(LocaleStrings.getString(204), LocaleStrings.getString(263), (Image)null, AlertType.INFO));
         }
      } catch (ConnectionNotFoundException ex) {
         ex.printStackTrace();
      }

   }

   public final void postResult(String recipient, String text) {
      this.resultDisplay.sendSms(recipient, text);
   }

   public final void openUrl(String url) {
      try {
         // Works like callNumber, but the address first goes through ChannelData.translate.
         if(this.screen.midlet.platformRequest(ChannelData.translate(url))) {
            this.screen.showAlert(new Alert(LocaleStrings.getString(204), LocaleStrings.getString(263), (Image)null, AlertType.INFO));
         }
      } catch (ConnectionNotFoundException ex) {
         ex.printStackTrace();
      }

   }

   public final void showHistory() {
      this.sessionPanel.showAboutPage();
   }

   public final void exitApp() {
      this.screen.midlet.notifyDestroyed();
   }

   public final void repaintScreen() {
      this.screen.popScreen();
   }

   public final void showDisplayable(Displayable displayable, boolean pushToStack) {
      this.screen.pushScreen(displayable, pushToStack);
   }

   public final void openDefaultUrl() {
      this.openUrl(ChannelData.getServerUrl());
   }

   /**
    * Both lookups need a logged-in session; otherwise an alert is shown and nothing else happens.
    */
   public final void handleFriendAction(long uin) {
      if(this.loggedIn) {
         this.friendRequests.lookupUser(uin);
      } else {
         this.screen.showAlert(new Alert("无法完成操作，因为您的QQ没有登录！"));
      }

   }

   public final void handleGroupAction(long id) {
      if(this.loggedIn) {
         this.chatPanel.showRecordById(id);
      } else {
         this.screen.showAlert(new Alert("无法完成操作，因为您的QQ没有登录！"));
      }

   }

   public final String getAccountName() {
      String label = ChannelData.getLabel();
      return label;
   }

   public final String getSessionId() {
      String footer = ChannelData.getFooter();
      return footer;
   }

   public final void scheduleTask(TimerTask task, long delay, boolean repeat) {
      this.screen.scheduleTask(task, delay, repeat);
   }

   public static String buildUrl(String path) {
      return ChannelData.translate(path);
   }

   /**
    * Adds 3 pixels of padding to fonts under 16 pixels high and 4 to taller ones, so a height of
    * 14 gives 17 and 16 gives 20.
    */
   private static void updateFontMetrics() {
      Font font;
      if((font = TextRenderer.bodyFont).getHeight() < 16) {
         titleBarHeight = font.getHeight() + 3;
      } else {
         titleBarHeight = font.getHeight() + 4;
      }

   }

   /**
    * Plays only while local group 0 is 0. Both players are stopped and released before either
    * starts, so one sound never overlaps the other, and values other than 1 and 2 just stop
    * playback. Each player is created once from its MIDI resource and reused.
    */
   public final void playMusic(int sound) {
      try {
         if(MainController2.getLocalGroup(0) != 0) {
            return;
         }

         if(this.messagePlayer != null) {
            this.messagePlayer.stop();
            this.messagePlayer.deallocate();
         }

         if(this.backgroundPlayer != null) {
            this.backgroundPlayer.stop();
            this.backgroundPlayer.deallocate();
         }

         switch(sound) {
         case 1:
            if(this.messagePlayer == null) {
               this.messagePlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/msg.mid"), "audio/midi");
               this.messagePlayer.addPlayerListener(this);
            }

            this.messagePlayer.prefetch();
            this.messagePlayer.start();
            break;
         case 2:
            if(this.backgroundPlayer == null) {
               this.backgroundPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/Global.mid"), "audio/midi");
               this.backgroundPlayer.addPlayerListener(this);
            }

            this.backgroundPlayer.prefetch();
            this.backgroundPlayer.start();
         }
      } catch (Exception ex) {
         // Any failure closes and drops both players, so the next call builds them again.
         if(this.messagePlayer != null) {
            this.messagePlayer.close();
            this.messagePlayer = null;
         }

         if(this.backgroundPlayer != null) {
            this.backgroundPlayer.close();
            this.backgroundPlayer = null;
         }

         return;
      }

   }

   /**
    * Stops and releases a player when it reaches the end of its media, keeping the object for
    * reuse by playMusic.
    */
   public final void playerUpdate(Player player, String event, Object eventData) {
      if(event == "endOfMedia") {
         try {
            player.stop();
            player.deallocate();
         } catch (Exception ex) {
            ex.printStackTrace();
         }
      }

   }

   /**
    * Vibrates only while local group 1 is 0; vibrate(0) first stops any vibration already running,
    * so the new duration starts fresh.
    */
   public final void vibrate2(int duration) {
      if(MainController2.getLocalGroup(1) == 0) {
         this.screen.getDisplay().vibrate(0);
         this.screen.getDisplay().vibrate(duration);
      }

   }

   /**
    * True whenever getRoomList has a current item, the same test that drawStatusBar and
    * dispatchCurrentItem use.
    */
   public final boolean hasSelection() {
      return MainController2.getRoomList() != null;
   }

   static {
      // Looks up two localized strings when the class is loaded; the returned values are not kept.
      LocaleStrings.getString(260);
      LocaleStrings.getString(261);
   }
}
