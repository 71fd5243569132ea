/*
 * Runs a two-tab portal screen for news and music: pages are fetched through a PageLoader, and for
 * each tab it keeps the shown page, the first page loaded as that tab's root, and a stack of page
 * keys. enter must run first, because it builds the menu, loader, tab items, history stacks,
 * call-count table and layout rectangles that every other method uses. onKey and paint both check
 * the state field first, then viewMode, then the page kind. Links go through openUrl; loaded pages
 * come back through onPageLoaded into addList, and SMS results through onLoadResult.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * WAP门户屏幕
 * 资讯中心 + 音乐频道 双Tab，WAP页面解析与播放
 */
public class WapPortalScreen implements GameState, CommandListener, PhraseActionListener {

    /**
     * Storage slot reserved once when the class loads; loadCallCounts reads and saveCallCounts
     * writes the call-count record under this key.
     */
    public static final int CACHE_KEY = Storage.nextKey();

    // --- 核心依赖 ---
    public MainController parent;               // 主控制器
    /**
     * Source of key-to-game-action mapping, the current scene, the frame tick used to throttle
     * painting, and the display and MIDlet used for alerts and platform requests.
     */
    public GameCanvas host;                     // 游戏画布
    public ImageCache resources;                // 资源管理器
    public SelectableList tabBar;               // Tab选择栏
    private PopupMenu menu;                     // 弹出菜单控件
    /**
     * Passed both to the PageLoader built in enter and to every AudioVideoPlayer created in
     * startAudio.
     */
    public HttpConnector pageHost;              // HTTP连接器
    /**
     * Fetches pages and images; loadPage reports back through onPageLoaded, and fetchImage returns
     * null until an image is ready, which is why painters fall back to placeholder images.
     */
    private PageLoader cache;                   // 页面加载缓存

    // --- 状态 ---
    public ImageItem2[] tabs = new ImageItem2[2];          // 资讯/音乐 Tab
    /**
     * Scene chosen by ensureScreen(false) for title-bar pages, articles, the player and image
     * mode; the tab bar scene is used for the other views.
     */
    public Widget newsTab;                                 // 内容区域widget
    /**
     * Indexed by tab number (0 news, 1 music); an entry stays null until the first page for that
     * tab arrives or after menu action 1 clears it.
     */
    public WapPage[] pageLists = new WapPage[2];           // 当前页面 (每个Tab一个)
    /**
     * Set only when addList receives a page for a tab whose pageLists entry is null; back handling
     * compares the current page against it to decide between goBack and the root behaviour.
     */
    public WapPage[] rootLists = new WapPage[2];           // 根页面 (每个Tab一个)
    /**
     * Holds page keys, not pages: goBack reopens the key below the top through openUrl, so each
     * key must be usable as a URL. addList caps each stack at 30 entries.
     */
    private Vector[] historyStacks = new Vector[2];        // 历史栈
    public String appName = "MChat";
    /**
     * Shown by callOrOpen in an alert whenever platformRequest returns true.
     */
    public String wapNotice = "该功能已经启动wap浏览器,退出MChat后会给出确认提示,选择确认即可登录到相关页面!";
    /**
     * Maps a dialled number to its count stored as a decimal string; it is persisted as
     * pipe-separated pairs, sent with every page request by buildUrl, and emptied by onPageLoaded
     * when its flag is false.
     */
    public Hashtable callCounts;             // 通话统计
    /**
     * Both entries start from the same Portal-URL setting and differ only in the query; openUrl
     * routes news_portal and list to different page loads, and the menus compare page keys against
     * these strings.
     */
    private String[] rootUrls = {
        ConfigSystem.getSetting("Portal-URL", "http://wap.portal.example/g/s") + "?aid=m_info&sjf_Action=news_portal",
        ConfigSystem.getSetting("Portal-URL", "http://wap.portal.example/g/s") + "?aid=mNMusic&sjf_Action=list"
    };

    // --- 显示缓存 ---
    public Rect canvasRect;
    /**
     * First marquee cache, used by drawScrollingText: when every drawing argument matches the
     * previous call, the scroll offset keeps advancing; any change resets it to 0.
     */
    private String cachedText;
    private Font cachedFont = TextRenderer.smallFont;
    private int cachedColor;
    private int cachedX = 0;
    private int cachedY = 0;
    private int cachedWidth = 0;
    private int cachedHeight = 0;
    /**
     * Grows more negative by 10 on each marquee draw; drawScrollingText reduces it modulo the text
     * width plus a 50 px gap.
     */
    private int textScrollX = 0;
    /**
     * Second, independent marquee cache for drawScrollingText2, so a list title or a hint line can
     * scroll while another marquee on the same screen keeps its own position.
     */
    private String cachedText2;
    private Font cachedFont2;
    private int cachedColor2;
    private int cachedX2 = 0;
    private int cachedY2 = 0;
    private int cachedWidth2 = 0;
    private int cachedHeight2 = 0;
    private int textScrollX2 = 0;
    /**
     * Written by paintTitleBar and read by the RIGHT key in handleNewsKey, so the key uses the tab
     * count from the last painted frame.
     */
    private int visibleTabCount = 0;

    // --- 列表显示状态 ---
    public  WapPage currentList;
    /**
     * Stays -1 until showTab runs, so the per-tab arrays must not be indexed before a tab has been
     * shown.
     */
    private int currentTab = -1;
    /**
     * Index into currentList.sections of the section holding selectedLine; selectList sets it to
     * -1 when no section contains that row.
     */
    public int selectedItemIndex = 0;          // 选中section索引
    /**
     * Rows that fit the list area, recomputed by layoutLines on each list paint and then used by
     * the paging keys.
     */
    public int visibleLines = 0;               // 可显示行数
    /**
     * Article viewport, assigned by paintArticle on every paint from the title band at 28 px down
     * to the top of the tab bar.
     */
    private int articleX = 0;                  // 文章区X位置
    private int articleY = 0;                  // 文章区Y位置
    private int articleWidth = 0;              // 文章区宽度
    private int articleHeight = 0;             // 文章区高度

    // --- 滚动状态 ---
    public int scrollOffset = 0;               // 滚动偏移
    /**
     * The first image handed to paintArticleText is kept here until resetTextState clears it, so a
     * placeholder stays until the real image triggers a reset.
     */
    private Image articleImage = null;         // 文章图片
    /**
     * First visible article row; the DOWN key stops at articleRows minus articleVisibleRows, and
     * both values are refreshed only while painting.
     */
    private int articleScroll = 0;             // 文章滚动位置
    private int articleRows = 0;               // 文章总行数
    private int articleVisibleRows = 0;        // 文章可见行数

    // --- 导航状态 ---
    private boolean replaceHistory = false;    // 替换历史(上/下一条)
    /**
     * Set by goBack so the page it reopens is not pushed onto the history a second time; addList
     * clears it.
     */
    private boolean skipHistory = false;       // 跳过历史记录

    // --- 显示模式 ---
    private int viewMode = 0;                  // 0=列表, 1=播放, 2=图片

    // --- 区域矩形 ---
    private AudioVideoPlayer player = null;    // 音视频播放器
    /**
     * Screen width, from y 28 down to 24 px above a 32 px control strip, plus the 24 px bar.
     * Example: on a 240x320 screen the height is 320-28-24-32 = 236.
     */
    private Rect contentRect;                   // 内容区矩形
    /**
     * The 32 px strip directly under contentRect, holding the two player buttons, the progress
     * track and the time; on a 240x320 screen its top is 28+236 = 264.
     */
    private Rect controlRect;                   // 控制区矩形

    // --- 底部命令 ---
    private Command backCommand = null;

    // --- 状态机 ---
    private int state = -1;  // -1=空闲, 0=加载中, 1=错误, 2=短信发送结果成功, 3=短信发送结果失败
    /**
     * Appended under the heading of the error panel and the SMS failure panel; playAudio sets
     * state 1 without touching it, so the previous message can reappear.
     */
    private String errorMessage = "";

    // --- 行高 ---
    public final int lineHeight = TextRenderer.titleFont.getHeight() + 4;

    // --- 辅助缓存 ---
    public Image coverImage = null;            // 封面图片
    /**
     * Sum of all section row counts, set by layoutLines; it bounds every scroll and selection move
     * in handlePageKey.
     */
    public int totalLines = 0;                 // 总行数
    /**
     * Row index across the whole page, not within a section; a section owns rows firstRow up to
     * firstRow + rowCount - 1.
     */
    public int selectedLine = 0;               // 选中行
    /**
     * Position of the loading bar's moving block; paintStatus advances it by 3 per frame and wraps
     * it at twice the track width.
     */
    private int loadingOffset = 0;

    /**
     * 进入屏幕
     */
    public final void enter(GameCanvas host, MainController parent, HttpConnector pageHost,
                      MainController2 mainController2, SelectableList tabBar, ImageCache resources) {
        // Must be called before any other method. The order matters because loadCallCounts needs
        // callCounts, and the tab items need resources and historyStacks.
        this.host = host;
        this.parent = parent;
        this.resources = resources;

        // Only a starting value: every paint call overwrites the rectangle with the area it is
        // given.
        canvasRect = host.getViewportCopy();
        menu = new PopupMenu(host);
        // Created and filled from storage here, before any page request, because buildUrl reads
        // this table on every load.
        callCounts = new Hashtable(5);
        loadCallCounts();

        this.pageHost = pageHost;
        cache = new PageLoader(pageHost);

        // Type 2 is Command.BACK in MIDP; commandAction pops the screen when this command fires.
        backCommand = new Command("返回", 2, 2);

        // 初始化Tab
        String[] tabTitles = {"资讯中心", "音乐频道"};
        String[] tabIcons = {"/news.png", "/mrank.png"};

        // 内容区域widget
        newsTab = new Widget(host) {
            public final WapPortalScreen portal;
            {
                portal = WapPortalScreen.this;
                visible = true;
            }

            public final void onKeyAction(int key) {
                portal.onKey(key);
            }

            public final void handleKeyEvent(int key) {
            }

            public final void paint(Graphics g) {
                // Repaints the portal only on every third tick, which also sets the pace of the
                // marquees and the loading bar.
                if (canvas.tick % 3 == 0) {
                    portal.paint(bounds.left, bounds.top, bounds.width, bounds.height, g);
                }
            }
        };

        // 创建Tab项
        for (int i = 0; i < 2; i++) {
            // Copied into a final local so the anonymous item's initializer can capture the loop
            // value.
            final int tabIndex = i;
            // Tab item: activating it calls showTab with its own index; key handling and painting
            // both delegate to the portal.
            tabs[i] = new ImageItem2(resources.getImage(tabIcons[i]), tabTitles[i]) {
                public int index;
                public final WapPortalScreen portal;
                {
                    portal = WapPortalScreen.this;
                    index = tabIndex;
                }

                // Passes the owner's column and row counts as the width and height, and like the
                // widget it paints only on every third tick.
                public final void paint(Graphics g) {
                    if (portal.host.tick % 3 == 0) {
                        portal.paint(0, 0, owner.getColumnCount(), owner.getRowCount(), g);
                    }
                }

                public final void onKeyAction(int key) {
                    portal.onKey(key);
                }

                public final void handleKeyEvent(int key) {
                }

                public final void onActivate() {
                    WapPortalScreen.showTabStatic(portal, index);
                }
            };
            // Capacity 30 matches the cap that addList enforces.
            historyStacks[i] = new Vector(30);
        }

        attachTabs(tabBar);
        // 28 px at the top stays free for the title band; the 24 px bottom bar and the 32 px
        // control strip are taken off the height.
        contentRect = new Rect(0, 28, host.getWidth(), (host.getHeight() - 28) - 24 - 32);
        controlRect = new Rect(0, 28 + contentRect.height, host.getWidth(), 32);
    }

    /**
     * 连接Tab到列表
     */
    private void attachTabs(SelectableList list) {
        // Both tabs are added in index order, so their positions in the list match the indexes
        // used by pageLists and rootLists.
        for (int i = 0; i < 2; i++) {
            list.addItem(tabs[i]);
        }
        tabBar = list;
    }

    /**
     * 按键事件处理
     */
    public final void onKey(int key) {
        // 数字键5
        if (key == 53 && host.scene.equals(tabBar) && parent.hasSelection()) {
            // Key code 53 is the digit 5: while the tab bar is the scene and the parent reports a
            // selection, it jumps to contacts and dispatches that item, whatever the portal state.
            parent.showContacts(false);
            parent.dispatchCurrentItem();
            return;
        }

        // With no page loaded, only back or clear in the error state does anything: go back to the
        // tab's stored page, or leave the portal through reloadRoot when there is none.
        if (currentList == null) {
            if (state == 1 && (key == AppConfig.backKeyCode() || key == AppConfig.clearKeyCode())) {
                if (pageLists[currentTab] != null) {
                    showTab(currentTab);
                    return;
                }
                reloadRoot();
            }
            return;
        }

        // state == 1: 错误状态，按返回/清除键退出
        if (state == 1) {
            // Same exit as the no-page case: showTab restores the stored page and resets state to
            // -1.
            if (key == AppConfig.backKeyCode() || key == AppConfig.clearKeyCode()) {
                if (pageLists[currentTab] != null) {
                    showTab(currentTab);
                    return;
                }
                reloadRoot();
            }
            return;
        }

        // state == 2 or 3: 短信发送结果
        if (state == 2 || state == 3) {
            // Any key dismisses the SMS success or failure panel and returns to normal handling on
            // the next press.
            state = -1;
            return;
        }

        // state == 0: 加载中
        if (state == 0) {
            // While loading, only back does anything: it cancels the request and returns to idle,
            // leaving the previous currentList on screen.
            if (key == AppConfig.backKeyCode()) {
                cache.cancelLoad();
                state = -1;
            }
            return;
        }

        // state == -1: 正常状态，分发到对应viewMode处理器
        switch (viewMode) {
            case 0:     // 列表模式
                // Page kinds 2 and 3 share the section-based handler; kind 0 uses the
                // link-and-menu list and kind 1 the title-bar news view.
                switch (currentList.kind) {
                    case 0:
                        handleTabKey(key);
                        break;
                    case 1:
                        handleNewsKey(key);
                        break;
                    case 2:
                        handlePageKey(key);
                        break;
                    case 3:
                        handlePageKey(key);
                        break;
                }
                break;
            case 1:     // 播放模式
                handlePlayerKey(key);
                break;
            case 2:     // 图片模式
                // Any key in image mode first resets the article scroll and image.
                resetTextState();

                // 图片模式下，选择=下载
                if (key == AppConfig.selectKeyCode()) {
                    // Select looks for the first menu item whose label contains the download word
                    // and opens its URL, matching the download label that paint shows in this
                    // mode.
                    if (currentList != null && currentList.menuItemCount > 0) {
                        for (int i = 0; i < currentList.menuItemCount; i++) {
                            if (currentList.menuItems[i].label.indexOf("下载") != -1) {
                                openUrl(currentList.menuItems[i].url);
                                break;
                            }
                        }
                    }
                } else if (key == AppConfig.backKeyCode() || key == AppConfig.clearKeyCode()) {
                    // Back or clear leaves image mode; the list view of the same page is painted
                    // next.
                    viewMode = 0;
                }
                break;
        }
    }

    /**
     * 播放器按键处理
     */
    private void handlePlayerKey(int key) {
        // Select and FIRE do the same thing: flags holds the focused button (0 play/pause, 1 the
        // second button). Nothing happens while the player state is 0.
        int gameAction = host.getGameAction(key);

        // Checked against the raw key code before the game action, so a select key that also maps
        // to a direction never moves the focus.
        if (key == AppConfig.selectKeyCode()) {
            // 选择键: 执行当前按钮
            if (player != null && player.state != 0) {
                // State 2 is playing, so button 0 pauses it; from any other non-zero state it
                // starts playback. Button 1 always calls resume.
                switch (player.flags) {
                    case 0:     // 播放/暂停按钮
                        if (player.state == 2) {
                            player.pause();
                        } else {
                            player.play();
                        }
                        break;
                    case 1:     // 第二个按钮
                        player.resume();
                        break;
                }
            }
        } else {
            // Back or clear releases the player and returns to the list, so the next startAudio
            // builds a new player.
            if (key == AppConfig.backKeyCode() || key == AppConfig.clearKeyCode()) {
                closePlayer();
                viewMode = 0;   // 返回列表模式
                return;
            }

            // LEFT and RIGHT move the focus between buttons 0 and 1 and never go outside that
            // range.
            if (gameAction == Canvas.RIGHT) {
                // 右键
                if (player.flags < 1) {
                    player.flags++;
                }
            } else if (gameAction == Canvas.LEFT) {
                // 左键
                if (player.flags > 0) {
                    player.flags--;
                }
            } else if (gameAction == Canvas.FIRE) {
                // OK键: 执行当前按钮
                if (player != null && player.state != 0) {
                    switch (player.flags) {
                        case 0:     // 播放/暂停按钮
                            if (player.state == 2) {
                                player.pause();
                            } else {
                                player.play();
                            }
                            break;
                        case 1:     // 第二个按钮
                            player.resume();
                            break;
                    }
                }
            }
        }
    }

    /**
     * 关闭播放器
     */
    private void closePlayer() {
        // Releases and cancels pending work before dropping the reference; startAudio creates a
        // new player only when this field is null.
        if (player == null) return;
        player.release();
        player.cancelPending();
        player = null;
    }

    /**
     * 根据选中行确定选中的section
     */
    private void selectList(WapPage page) {
        // Linear search over the sections. Example: row counts 3 and 5 give firstRow 0 and 3;
        // selectedLine 4 falls in 3..7, so section 1 is chosen.
        int selected = -1;
        for (int i = 0; i < page.sectionCount; i++) {
            if (selectedLine >= page.sections[i].firstRow &&
                    selectedLine < page.sections[i].firstRow + page.sections[i].rowCount) {
                selected = i;
                break;
            }
        }
        // Stays -1 when no section contains the row, which the callers' index guard or exception
        // handler then deals with.
        selectedItemIndex = selected;
    }

    /**
     * 页面模式按键处理
     */
    private void handlePageKey(int key) {
        // The whole handler sits in a try block: any throwable clears the page and shows the
        // page-parse error instead of ending the key dispatch.
        try {
            int gameAction = host.getGameAction(key);

            // An open popup menu takes every key until it closes.
            if (menu.open) {
                menu.handleKey(key);
                return;
            }

            if (key == AppConfig.selectKeyCode()) {
                // 选择键: 显示菜单
                showItemMenu();
            } else if (key == AppConfig.backKeyCode() || key == AppConfig.clearKeyCode()) {
                // Back or clear on a page other than the root goes back through history. On the
                // root page, back is turned into game action 8 (Canvas.FIRE) and falls through to
                // the switch below.
                if (!currentList.equals(rootLists[currentTab])) {
                    replaceHistory = false;
                    goBack();
                    return;
                }
                // Only the back key is remapped; clear on the root page keeps its own game action.
                if (key == AppConfig.backKeyCode()) {
                    gameAction = 8;
                }
            }

            // The digit keys and directions below need a valid section, so a -1 from selectList
            // stops here.
            if (selectedItemIndex < 0 || selectedItemIndex >= currentList.sectionCount) {
                return;
            }

            // Read before any move, so the direction cases compare against the section that held
            // the selection when the key arrived.
            WapPage.PageSection section = currentList.sections[selectedItemIndex];

            // 数字键快速跳转
            if (key == 49) {
                // 数字1: 上一屏
                scrollOffset -= visibleLines;
                // Key 49 (digit 1) pages up. Example: visibleLines 8 and scrollOffset 5 give -3,
                // clamped to 0. The selection goes to the top visible row, and that row's section
                // restarts at column 0.
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
                selectedLine = scrollOffset;
                selectList(currentList);
                currentList.sections[selectedItemIndex].selected = 0;
                return;
            }
            // Key 52 (digit 4) pages down. Example: totalLines 20, visibleLines 8, scrollOffset 10
            // gives 18, which is pulled back to 12; selectedLine becomes 19, the last visible row.
            if (key == 52) {
                // 数字4: 下一屏
                scrollOffset += visibleLines;
                // Keeps the last page full when possible; the following clamp covers pages shorter
                // than the viewport, where the difference is negative.
                if (scrollOffset + visibleLines > totalLines) {
                    scrollOffset = totalLines - visibleLines;
                }
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
                selectedLine = scrollOffset + visibleLines - 1;
                if (selectedLine > totalLines - 1) {
                    selectedLine = totalLines - 1;
                }
                selectList(currentList);
                currentList.sections[selectedItemIndex].selected = 0;
                return;
            }
            // Key 51 (digit 3) jumps to the first row of the page.
            if (key == 51) {
                // 数字3: 回到顶部
                scrollOffset = 0;
                selectedLine = 0;
                selectList(currentList);
                currentList.sections[selectedItemIndex].selected = 0;
                return;
            }
            // Key 54 (digit 6) jumps to the end. Example: totalLines 5 and visibleLines 8 give -3,
            // clamped to 0; selectedLine would be 7, so it is limited to 4.
            if (key == 54) {
                // 数字6: 回到底部
                scrollOffset = totalLines - visibleLines;
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
                selectedLine = scrollOffset + visibleLines - 1;
                if (selectedLine > totalLines - 1) {
                    selectedLine = totalLines - 1;
                }
                selectList(currentList);
                currentList.sections[selectedItemIndex].selected = 0;
                return;
            }

            // 方向键/确认键
            switch (gameAction) {
                // In a text section UP scrolls the view by one row and puts selectedLine at the
                // new top; other sections move the selection one row and pull the view along.
                case Canvas.UP: {   // 上
                    if (section.kind == 1) {
                        // 文本类型: 上移一行
                        if (scrollOffset > 0) {
                            scrollOffset--;
                        } else {
                            selectedLine = 0;
                        }
                        selectedLine = scrollOffset;
                        return;
                    }

                    // 其他类型: 上一项选择
                    if (selectedLine > 0) {
                        // When the selection leaves the top of the viewport, the view follows so
                        // that the selected row is the first visible one.
                        selectedLine--;
                        if (scrollOffset > selectedLine) {
                            scrollOffset = selectedLine;
                        }
                        // 如果选中行超出当前section，切换到上一个section
                        if (selectedLine < section.firstRow && selectedItemIndex > 0) {
                            // Crossing above the current section's first row makes the previous
                            // section current, with its column reset to 0.
                            selectedItemIndex--;
                            currentList.sections[selectedItemIndex].selected = 0;
                            return;
                        }
                    }
                    return;
                }

                case Canvas.LEFT: {   // 左
                    // 仅kind==3时处理水平选择
                    if (currentList.kind == 3) {
                        // Horizontal moves apply only to kind 3 pages and never to text sections.
                        if (section.kind == 1) {
                            return;     // 文本类型不处理左右
                        }
                        // Row inside the section; it picks the indices row whose length bounds the
                        // column.
                        int rowIdx = selectedLine - section.firstRow;
                        if (rowIdx >= 0 && rowIdx < section.rowCount) {
                            int[] indices = section.indices[rowIdx];
                            int maxItems = indices.length;

                            // Decreases the column down to 0; the upper clamp that follows only
                            // applies if the column was already past the row's end.
                            if (section.selected > 0) {
                                section.selected--;
                                if (section.selected > maxItems - 1) {
                                    section.selected = maxItems - 1;
                                    return;
                                }
                            }
                            return;
                        }
                    }
                    return;
                }

                case Canvas.RIGHT: {   // 右
                    // Mirror of LEFT: the column grows up to the last entry of the current row.
                    if (currentList.kind == 3) {
                        if (section.kind == 1) {
                            return;     // 文本类型不处理左右
                        }
                        int rowIdx = selectedLine - section.firstRow;
                        if (rowIdx >= 0 && rowIdx < section.rowCount) {
                            int[] indices = section.indices[rowIdx];
                            int maxItems = indices.length;

                            if (section.selected < maxItems - 1) {
                                section.selected++;
                                if (section.selected < 0) {
                                    section.selected = 0;
                                    return;
                                }
                            }
                            return;
                        }
                    }
                    return;
                }

                case Canvas.DOWN: {   // 下
                    // Text sections scroll one row, stopping at totalLines minus visibleLines (or
                    // 0 on short pages). The selection then follows the bottom of the view, or
                    // moves to the next section once the view has passed this one.
                    if (section.kind == 1) {
                        // 文本: 下移一行
                        if (scrollOffset < totalLines - visibleLines) {
                            scrollOffset++;
                        } else {
                            scrollOffset = totalLines - visibleLines;
                            if (scrollOffset < 0) {
                                scrollOffset = 0;
                            }
                        }

                        // Example: totalLines 12, visibleLines 4, scrollOffset 6 gives 4 visible
                        // rows; with the section on rows 0..9, 6+4 = 10 is not past 10, so
                        // selectedLine becomes 10.
                        int visibleRows = Math.min(totalLines - scrollOffset, visibleLines);
                        if (scrollOffset + visibleRows <= section.firstRow + section.rowCount) {
                            selectedLine = scrollOffset + visibleRows;
                            return;
                        }
                        // Moves to the next section's first row once the view is beyond the text;
                        // on the last section nothing changes.
                        if (selectedItemIndex < currentList.sectionCount - 1) {
                            selectedItemIndex++;
                            currentList.sections[selectedItemIndex].selected = 0;
                            selectedLine = currentList.sections[selectedItemIndex].firstRow;
                            return;
                        }
                        return;
                    }

                    // 其他类型: 下一项选择
                    int visibleRows = Math.min(totalLines - scrollOffset, visibleLines);
                    // Stops on the last row. Example: visibleRows 4, scrollOffset 0, selectedLine
                    // 3 becomes 4, and since 0+4 < 5 the view scrolls to 1.
                    if (selectedLine < totalLines - 1) {
                        selectedLine++;
                        // Scrolls just far enough that the selected row is the bottom visible row.
                        if (scrollOffset + visibleRows < selectedLine + 1) {
                            scrollOffset = selectedLine - visibleRows + 1;
                        }

                        // 检查是否需要切换section
                        if (selectedLine >= section.firstRow + section.rowCount
                                && selectedItemIndex < currentList.sectionCount - 1) {
                            // Moving past the section's last row makes the next section current
                            // and puts the selection on its first row.
                            selectedItemIndex++;
                            section = currentList.sections[selectedItemIndex];
                            selectedLine = section.firstRow;
                        }
                        // Any downward step resets the column, so a row reached from above always
                        // starts at its first entry.
                        section.selected = 0;
                        return;
                    }
                    return;
                }

                case Canvas.FIRE: {   // 确认/打开链接
                    // FIRE does nothing on text sections; in other sections it opens the entry at
                    // the selected row and column.
                    if (section.kind == 1) {
                        // 文本类型
                        return;
                    }

                    // Example: firstRow 4 and selectedLine 6 give rowIdx 2; with selected 1 and
                    // indices[2] = {5, 6}, entry 6 of the section is opened.
                    int rowIdx = selectedLine - section.firstRow;
                    if (rowIdx >= 0 && rowIdx < section.rowCount) {
                        int[] indices = section.indices[rowIdx];
                        if (section.selected >= 0 && section.selected < indices.length) {
                            // indices maps a row and column to a position in section.entries, as
                            // built by the layout methods.
                            int itemIndex = indices[section.selected];
                            PageLoader.ListItem item = (PageLoader.ListItem) section.entries.elementAt(itemIndex);
                            openUrl(item.url);
                            return;
                        }
                    }
                    return;
                }

                default:
                    return;
            }
        } catch (Throwable e) {
            // Dropping currentList makes paint switch to the tab bar view, which shows the error
            // message.
            currentList = null;
            showError("页面解析错误");
        }
    }

    /**
     * 链接列表页按键处理
     */
    private void handleTabKey(int key) {
        // Handles kind 0 pages. sectionColorB is the focus position over the links followed by the
        // menu items, sectionColorC is the first link row shown, fontHeight is the number of rows
        // shown, and marginLeft is the focused menu item.
        int gameAction = host.getGameAction(key);

        // An open menu takes the key first, as in the other page handlers.
        if (menu.open) {
            menu.handleKey(key);
            return;
        }

        if (key == AppConfig.selectKeyCode()) {
            showPageMenu();
        } else if (key == AppConfig.backKeyCode() || key == AppConfig.clearKeyCode()) {
            // Same back handling as handlePageKey: go back in history, or turn back into FIRE on
            // the root page.
            if (!currentList.equals(rootLists[currentTab])) {
                replaceHistory = false;
                goBack();
                return;
            }
            if (key == AppConfig.backKeyCode()) {
                gameAction = 8;
            }
        }

        switch (gameAction) {
            case Canvas.UP:     // 上: 上移选中项
                // Example: linkCount 3, menu items 2, focus 4 moves to 3; the window start follows
                // if it was below the focus; marginLeft becomes 3-3 = 0.
                if (currentList.sectionColorB > 0) {
                    currentList.sectionColorB--;
                }
                if (currentList.sectionColorB < currentList.sectionColorC && currentList.sectionColorC > 0) {
                    currentList.sectionColorC--;
                }
                // marginLeft only changes while the focus is on a menu item, so it keeps the last
                // menu index while the links are focused.
                if (currentList.sectionColorB - currentList.linkCount >= 0) {
                    currentList.marginLeft = currentList.sectionColorB - currentList.linkCount;
                }
                break;

            case Canvas.LEFT:     // 左
                break;

            case Canvas.RIGHT:     // 右
                break;

            case Canvas.DOWN:     // 下: 下移选中项
                // Limited to the last combined position, linkCount + menuItemCount - 1.
                if (currentList.sectionColorB < (currentList.linkCount + currentList.menuItemCount) - 1) {
                    currentList.sectionColorB++;
                }
                // Scrolls the window by one once the focus reaches its bottom edge, and never
                // beyond the last full window.
                if (currentList.sectionColorB >= currentList.sectionColorC + currentList.fontHeight &&
                        currentList.sectionColorC < (currentList.linkCount + currentList.menuItemCount) - currentList.fontHeight) {
                    currentList.sectionColorC++;
                }
                if (currentList.sectionColorB - currentList.linkCount >= 0) {
                    currentList.marginLeft = currentList.sectionColorB - currentList.linkCount;
                }
                break;

            case Canvas.FIRE:     // 确认: 打开
                // The focus position decides the action: a link goes through playAudio, a menu
                // item through openDetail.
                if (currentList.sectionColorB < currentList.linkCount) {
                    playAudio(currentList);
                } else {
                    openDetail(currentList);
                }
                break;
        }
    }

    /**
     * 内容页按键处理
     */
    private void handleNewsKey(int key) {
        // Handles kind 1 pages; the kind of the focused link decides between the list-with-tabs
        // behaviour and the scrollable article behaviour.
        int gameAction = host.getGameAction(key);

        if (menu.open) {
            menu.handleKey(key);
            return;
        }

        if (key == AppConfig.selectKeyCode()) {
            showArticleMenu();
        } else if (key == AppConfig.backKeyCode() || key == AppConfig.clearKeyCode()) {
            if (!currentList.equals(rootLists[currentTab])) {
                replaceHistory = false;
                goBack();
                return;
            }
            if (key == AppConfig.backKeyCode()) {
                gameAction = 8;
            }
        }

        // Kinds other than 1 and 2 ignore every key except the menu and back handling above.
        switch (currentList.links[currentList.sectionColorB].kind) {
            case 1:     // 新闻列表
                switch (gameAction) {
                    case Canvas.LEFT:     // 左: 上一条
                        // Moves the tab focus left; marginTop follows so the focused tab stays the
                        // first tab shown.
                        if (currentList.marginLeft > 0) {
                            currentList.marginLeft--;
                        }
                        if (currentList.marginLeft < currentList.marginTop && currentList.marginTop > 0) {
                            currentList.marginTop--;
                        }
                        break;
                    case Canvas.RIGHT:     // 右: 下一条
                        // Moves the tab focus right up to the last menu item.
                        if (currentList.marginLeft < currentList.menuItemCount - 1) {
                            currentList.marginLeft++;
                        }
                        // Uses visibleTabCount from the last paintTitleBar: once the focus passes
                        // the last shown tab, the strip shifts by one while more tabs remain.
                        if (currentList.marginLeft > (currentList.marginTop + visibleTabCount) - 1 &&
                                currentList.marginTop < currentList.menuItemCount - visibleTabCount) {
                            currentList.marginTop++;
                        }
                        break;
                    case Canvas.FIRE:     // 确认: 打开详情
                        openDetail(currentList);
                        break;
                    default:
                        break;
                }
                break;

            case 2:     // 文章内容
                switch (gameAction) {
                    case Canvas.UP:     // 上: 滚动
                        // Scrolls the article up; at the top it opens the previous item in place
                        // of the current history entry.
                        if (articleScroll > 0) {
                            articleScroll--;
                        } else {
                            // 已经在顶部，跳转到上一条文章
                            if (currentList.navigation != null && currentList.navigation.prevUrl != null) {
                                // Set before openUrl so addList overwrites the top history key
                                // instead of pushing a new one.
                                replaceHistory = true;
                                openUrl(currentList.navigation.prevUrl);
                            }
                        }
                        break;
                    case Canvas.LEFT:     // 左: 上一条
                        if (currentList.marginLeft > 0) {
                            currentList.marginLeft--;
                        }
                        if (currentList.marginLeft < currentList.marginTop && currentList.marginTop > 0) {
                            currentList.marginTop--;
                        }
                        break;
                    case Canvas.RIGHT:     // 右: 下一条
                        if (currentList.marginLeft < currentList.menuItemCount - 1) {
                            currentList.marginLeft++;
                        }
                        if (currentList.marginLeft > (currentList.marginTop + visibleTabCount) - 1 &&
                                currentList.marginTop < currentList.menuItemCount - visibleTabCount) {
                            currentList.marginTop++;
                        }
                        break;
                    case Canvas.DOWN:     // 下: 滚动，到底后打开下一条
                        // Example: articleRows 15 and articleVisibleRows 10 allow scrolling up to
                        // 5; one more DOWN opens the next item, when there is one.
                        if (articleScroll < articleRows - articleVisibleRows) {
                            articleScroll++;
                        } else {
                            if (currentList.navigation != null && currentList.navigation.nextUrl != null) {
                                // As with UP, the next item replaces the current history entry.
                                replaceHistory = true;
                                openUrl(currentList.navigation.nextUrl);
                                return;
                            }
                        }
                        break;
                    case Canvas.FIRE:     // 确认: 打开
                        openDetail(currentList);
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * 打开选中链接，无链接时进入错误状态
     */
    private void playAudio(WapPage page) {
        // Opens the focused link's URL whatever action it carries; a missing link or an empty URL
        // only sets the error state, without setting a new message.
        if (page != null && page.links[page.sectionColorB] != null &&
                page.links[page.sectionColorB].url != null &&
                page.links[page.sectionColorB].url.length() != 0) {
            openUrl(page.links[page.sectionColorB].url);
        } else {
            // errorMessage is left unchanged here, so the error panel shows whatever message was
            // last stored.
            state = 1;
        }
    }

    /**
     * 打开详情
     */
    private void openDetail(WapPage page) {
        // Opens the menu item at marginLeft; with no usable URL nothing happens and the state
        // stays as it was.
        if (page != null && page.menuItems[page.marginLeft] != null &&
                page.menuItems[page.marginLeft].url != null &&
                page.menuItems[page.marginLeft].url.length() != 0) {
            openUrl(page.menuItems[page.marginLeft].url);
        }
    }

    /**
     * Paint主渲染
     */
    public final void paint(int x, int y, int width, int height, Graphics g) {
        // Stores the given area in canvasRect first, because every painter below and ensureScreen
        // work from it.
        canvasRect.left = x;
        canvasRect.top = y;
        canvasRect.width = width;
        canvasRect.height = height;

        // 无当前页面
        if (currentList == null) {
            // Without a page only the background and the status overlay are drawn, in the tab bar
            // scene, which covers the loading bar before the first page arrives.
            ensureScreen(true);
            paintClear(g);
            paintStatus(g);
            return;
        }

        // The content is drawn only with the menu closed and outside the error and SMS-failure
        // states; those states get their whole view from paintStatus.
        if (!menu.open && state != 1 && state != 3) {
            // 正常状态 -> 渲染对应viewMode
            switch (viewMode) {
                case 0:     // 列表
                    switch (currentList.kind) {
                        case 0:
                            paintDetail(currentList, g);
                            break;
                        case 1:
                            paintNewsPage(currentList, g);
                            break;
                        case 2:
                            paintList(currentList, g);
                            break;
                        case 3:
                            paintList(currentList, g);
                            break;
                    }
                    break;
                case 1:     // 播放
                    paintPlayer(g);
                    break;
                case 2:     // 图片
                    // Image mode shows the focused link's image, with a wait text while fetchImage
                    // still returns null.
                    Image img = null;
                    String statusText = "";
                    if (currentList.links[currentList.sectionColorB].imageUrl != null &&
                            currentList.links[currentList.sectionColorB].imageUrl.length() > 0) {
                        img = cache.fetchImage(currentList.links[currentList.sectionColorB].imageUrl, this);
                        // A null from fetchImage means the image is not ready yet, so the wait
                        // text is passed along instead.
                        if (img == null) {
                            statusText = "请稍候...";
                        }
                    }
                    paintLoadingImage(img, statusText, g);
                    break;
            }
            // Tells the menu the frame was drawn without it.
            menu.markClean();
        } else if (menu.open) {
            // 渲染弹出菜单
            int menuY = (canvasRect.top + canvasRect.height) - (host.scene.equals(newsTab) ? 24 : 0) - menu.getBoundsHeight();
            // Places the menu above the bottom bar in the content scene, or flush with the bottom
            // in the tab bar scene.
            menu.paintAt(0, menuY, g);
        }

        // 状态栏
        paintStatus(g);
        // 底部命令
        String rightLabel = "";
        // Soft-key labels are chosen in priority order: image mode, error (no labels at all),
        // loading, player, the root page with the menu closed, SMS failure, everything else.
        String centerLabel = "";

        // Image mode comes first, so it keeps its download and back labels even while loading.
        if (viewMode == 2) {
            centerLabel = "立刻下载";
            rightLabel = "返回";
        } else if (state == 1) {
            // Returns before any label is set; paintStatus has already written the error labels
            // onto the tab item.
            return;
        } else if (state == 0) {
            rightLabel = "取消";
        } else if (viewMode == 1) {
            centerLabel = "确定";
            rightLabel = "返回";
        } else if (currentList.equals(rootLists[currentTab]) && !menu.open) {
            // Root pages label the right key as select because back on the root is turned into
            // FIRE by the key handlers.
            centerLabel = "菜单";
            rightLabel = "选择";
        } else if (state == 3) {
            centerLabel = "";
            rightLabel = "返回";
        } else {
            centerLabel = "菜单";
            rightLabel = "返回";
        }

        // In the tab bar scene the labels are stored on the selected tab item for it to show;
        // otherwise the parent draws them in its status bar.
        if (host.scene.equals(tabBar)) {
            tabBar.getSelectedItem().text = centerLabel;
            tabBar.getSelectedItem().subtitle = rightLabel;
        } else {
            parent.drawStatusBar(false, centerLabel, rightLabel, g);
        }
    }

    /**
     * 居中绘制图片及状态文字
     */
    private void paintLoadingImage(Image image, String statusText, Graphics g) {
        // ensureScreen returns true after switching scenes, and this frame is then skipped because
        // the new scene does the painting.
        if (ensureScreen(false)) {
            return;
        }

        g.setColor(AppConfig.tintColor);
        g.fillRect(canvasRect.left, canvasRect.top, canvasRect.width, canvasRect.height);

        int imgW = image == null ? 0 : image.getWidth();
        int imgH = image == null ? 0 : image.getHeight();
        // Centers the image horizontally. Example: width 240 and image width 100 give x 70.
        int imgX = (canvasRect.width - imgW) / 2;
        // Centers vertically over the area above the 24 px bottom bar.
        int imgY = (canvasRect.height - 24 - imgH) / 2;

        if (image != null) {
            // Anchor 20 is TOP|LEFT, so the computed point is the image's top-left corner.
            g.drawImage(image, imgX, imgY, 20);
        }

        if (statusText != null && statusText.length() > 0) {
            // The wait text is centered on its own measured width and the small font's height.
            int textX = (canvasRect.width - TextRenderer.smallFont.stringWidth(statusText)) / 2;
            int textY = (canvasRect.height - 24 - TextRenderer.smallFont.getHeight()) / 2;
            g.setColor(AppConfig.focusBorder);
            TextRenderer.drawString(statusText, textX, textY, 20, g);
        }
    }

    /**
     * 绘制状态栏
     */
    private void paintStatus(Graphics g) {
        // Nothing is drawn in the idle state.
        if (state == -1) return;

        // The tab bar scene has no 24 px bottom bar, so the loading bar sits lower there.
        boolean isTabBarActive = host.scene.equals(tabBar);

        if (state == 0) {
            // 加载中: 绘制进度条
            Font f = TextRenderer.titleFont;
            g.setFont(f);
            int fontHeight = f.getHeight();
            String text = "请稍候...";

            // The bar is 22 px high, placed 3 px above the bottom bar or the screen edge. Example:
            // width 240 gives barW 234 and a track of 234-4-69 = 161 px for a 69 px block.
            int barY = canvasRect.height - (isTabBarActive ? 0 : 24) - 3 - 22;
            int barW = canvasRect.width - 6;
            // The block moves over a track 161 px wide in the 240 px example, so the ping-pong
            // below spans offsets 0..321.
            int barTrackW = (barW - 4) - 69;
            int barIconW = 69;

            // 背景
            g.setColor(AppConfig.listBackground);
            g.fillRoundRect(0, (barY - 3), barW + 6, 28, 4, 4);
            g.setColor(AppConfig.dividerColor);
            g.drawRoundRect(3, barY, barW - 1, 21, 4, 4);
            g.setColor(AppConfig.focusBorder);
            TextRenderer.drawString(text, 3 + barW / 2, barY + (22 - fontHeight) / 2, 17, g);

            int progressX;
            // The block moves right while the offset is under the track width, then back. Example
            // with track 161: offset 100 gives x 105; offset 200 gives 5+322-200 = 127.
            if (loadingOffset < barTrackW) {
                progressX = 5 + loadingOffset;
            } else {
                progressX = 5 + 2 * barTrackW - loadingOffset;
            }

            int progressY = barY + 2;
            g.setColor(AppConfig.scrollColor);
            g.fillRect(progressX, progressY, barIconW, 18);

            // 在进度块上绘制反色文字
            Rect savedClip = MiscUtils.saveClip(g);
            g.setClip(progressX, progressY, barIconW, 18);
            g.setColor(AppConfig.listBackground);
            TextRenderer.drawString(text, 3 + barW / 2, barY + (22 - fontHeight) / 2, 17, g);
            MiscUtils.restoreClip(savedClip, g);

            // Wraps to 0 at twice the track width, which closes the right-then-left cycle.
            loadingOffset += 3;
            if (loadingOffset >= 2 * barTrackW) {
                loadingOffset = 0;
            }

            // Restores the small font, which other painters rely on after this title-font drawing.
            g.setFont(TextRenderer.smallFont);
        } else {
            g.setColor(0);    // 黑色

            switch (state) {
                case 1:     // 错误
                    // The error panel needs the tab bar scene; when the scene has just been
                    // switched, nothing more is drawn this frame.
                    if (ensureScreen(true)) {
                        return;
                    }

                    String errorText = "操作失败";
                    paintClear(g);
                    int errX = canvasRect.width - 4;
                    int errY = canvasRect.height - 4;
                    // Draws the failure heading, a blank line and the stored message, wrapped into
                    // the area inside a 2 px margin.
                    MiscUtils.drawWrappedText(g, errorText + "\n\n" + errorMessage,
                            TextRenderer.smallFont, 1457513, 2, 2, errX, errY, 2);

                    // Clears the center label and sets the right one to back, matching the
                    // back/clear handling of the error state in onKey.
                    tabBar.getSelectedItem().text = "";
                    tabBar.getSelectedItem().subtitle = "返回";
                    break;

                case 2:     // 发送成功
                    int successBoxW = 144;
                    int successBoxH = 44;
                    // A 144x44 box centered and then shifted 10 px up and left. Example: width 240
                    // gives x (240-144)/2-10 = 38.
                    int successBoxX = ((canvasRect.width - successBoxW) / 2) - 10;
                    int successBoxY = ((canvasRect.height - successBoxH) / 2) - 10;
                    int successTextX = successBoxX + successBoxW / 2;
                    int successTextY = successBoxY + (successBoxH - TextRenderer.smallFont.getHeight()) / 2;
                    int successTint = -865609218;

                    // One 144x8 buffer filled with a single ARGB value is reused for every band,
                    // so the panel is tinted without an image.
                    int[] tintRow = new int[successBoxW * 8];
                    for (int i = 0; i < tintRow.length; i++) {
                        tintRow[i] = successTint;
                    }

                    int rowOfs = successBoxY;
                    // Draws the box in 8-row bands, the last one shorter. Example: 44 rows give
                    // bands of 8, 8, 8, 8, 8 and 4.
                    for (; rowOfs < successBoxY + successBoxH; rowOfs += 8) {
                        int remaining = (successBoxY + successBoxH) - rowOfs;
                        int rowHeight = Math.min(8, remaining);
                        // processAlpha is true, so the alpha channel of the buffer value blends
                        // with what is already on screen.
                        g.drawRGB(tintRow, 0, successBoxW, successBoxX, rowOfs, successBoxW, rowHeight, true);
                    }

                    String successText = "短信发送成功";
                    g.setColor(0);
                    TextRenderer.drawString(successText, successTextX, successTextY, 17, g);
                    break;

                case 3:     // 发送失败
                    if (ensureScreen(true)) {
                        return;
                    }

                    String failText = "短信发送失败";
                    // Closes any open menu so that the next frames draw the failure panel and not
                    // the menu.
                    if (menu != null) {
                        menu.setOpen(false);
                    }
                    paintClear(g);
                    int failX = canvasRect.width - 4;
                    int failY = canvasRect.height - 4;
                    MiscUtils.drawWrappedText(g, failText + "\n\n" + errorMessage,
                            TextRenderer.smallFont, 1457513, 2, 2, failX, failY, 2);
                    break;
            }
        }
    }

    /**
     * 重置滚动状态
     */
    public final void resetScroll() {
        // Called whenever a new page becomes current; it also drops coverImage so the next layout
        // scales the cover again.
        totalLines = 0;
        selectedItemIndex = 0;
        visibleLines = 0;
        scrollOffset = 0;
        selectedLine = 0;
        // Clearing the cover here is what lets layoutLines swap a loading placeholder for the real
        // image once page.scrollable turns true.
        coverImage = null;     // 清除封面
    }

    /**
     * 布局多列表项(wrap)
     */
    public static void layoutWrappedItems(WapPage.PageSection section, int drawWidth, Font f) {
        // Greedy line breaking for kind 3 sections: each entry takes its text width plus 2 px, and
        // a line breaks only when it already holds an entry and the sum exceeds drawWidth.
        if (section.kind != 3) return;

        Vector entries = section.entries;
        int totalWidth = 0;
        int lineIndex = 0;

        // Each line holds at least one entry, so there can be no more lines than entries and this
        // array is large enough.
        int[] itemCounts = new int[entries.size()];
        for (int i = 0; i < itemCounts.length; i++) {
            itemCounts[i] = 0;
        }

        for (int i = 0; i < entries.size(); i++) {
            PageLoader.ListItem item = (PageLoader.ListItem) entries.elementAt(i);
            totalWidth += f.stringWidth(item.text) + 2;

            // The count check lets one entry wider than drawWidth take a line of its own instead
            // of looping.
            if (totalWidth > drawWidth && itemCounts[lineIndex] > 0) {
                totalWidth = f.stringWidth(item.text) + 2;
                lineIndex++;
            }

            itemCounts[lineIndex]++;
        }

        // Entries are numbered in order, so each row lists consecutive entry positions; the
        // 40/40/40 example gives {0,1} and {2}.
        int[][] indices = new int[lineIndex + 1][];
        int itemIdx = 0;

        for (int i = 0; i < lineIndex + 1; i++) {
            indices[i] = new int[itemCounts[i]];
            for (int j = 0; j < indices[i].length; j++) {
                indices[i][j] = itemIdx++;
            }
        }

        // Rows come from the wrapping, so rowCount changes with the width passed in.
        section.indices = indices;
        section.rowCount = indices.length;
    }

    /**
     * 布局文本区域(wrap)
     */
    public static void layoutTextSection(WapPage.PageSection section, int textXOffset, int drawWidth, Font f) {
        // textXOffset is the number of rows reserved above the text for the cover image; the total
        // is those rows plus the wrapped lines. Example: 3 plus 5 wrapped lines gives rowCount 8.
        if (section.kind != 1) return;

        // Text is wrapped only once and kept in section.wrapped, so later layouts reuse the first
        // wrap whatever width they pass.
        if (section.wrapped == null && section.text != null) {
            section.wrapped = MiscUtils.wrapText(section.text, f, drawWidth);
        }

        // A section without text still reserves its image rows.
        section.rowCount = textXOffset + (section.wrapped == null ? 0 : section.wrapped.size());
    }

    /**
     * 布局内联行(水平排列)
     */
    public static void layoutInlineRow(WapPage.PageSection section) {
        // Kind 2 sections are always one row showing at most the first two entries: indices {0} or
        // {0,1}.
        if (section.kind != 2) return;

        section.rowCount = 1;
        // With two or more entries the row gets two slots, so any entries past the second are
        // never laid out or drawn.
        section.indices = new int[1][section.entries.size() > 1 ? 2 : 1];

        for (int i = 0; i < section.indices[0].length; i++) {
            section.indices[0][i] = i;
        }
    }

    /**
     * 布局简单列表
     */
    public static void layoutItemList(WapPage.PageSection section) {
        // Kind 0 sections give one row per entry, with row i showing entry i.
        if (section.kind != 0) return;

        section.rowCount = section.entries.size();
        section.indices = new int[section.rowCount][1];

        for (int i = 0; i < section.rowCount; i++) {
            section.indices[i][0] = i;
        }
    }

    /**
     * 布局所有section的行，返回剩余的高度
     */
    public final int layoutLines(WapPage page, int drawWidth, int drawHeight, Font f) {
        // Lays out each section by kind, then gives firstRow values as a running total. Example:
        // row counts 2, 8, 1 give firstRow 0, 2, 10 and totalLines 11.
        int totalRows = 0;

        for (int i = 0; i < page.sectionCount; i++) {
            WapPage.PageSection section = page.sections[i];

            // Other kinds keep the rowCount they already had.
            switch (section.kind) {
                case 0:     // 列表项
                    layoutItemList(section);
                    break;

                case 1:     // 文本: 处理封面图片
                    Image coverImg = null;
                    // A cover that is still loading shows the placeholder and marks the page not
                    // scrollable; when the real image arrives, the scroll state is reset so the
                    // real image is scaled and laid out.
                    if (section.imageUrl != null && section.imageUrl.length() != 0) {
                        coverImg = cache.fetchImage(section.imageUrl, this);
                        // A null means the image is not ready yet.
                        if (coverImg == null) {
                            coverImg = resources.getImage("/dwnLding.png");
                            page.scrollable = false;      // 图片仍在加载
                        } else if (!page.scrollable) {
                            // Clears coverImage and the scroll and selection, so the placeholder's
                            // scaled size is not reused for the real image.
                            resetScroll();
                            page.scrollable = true;
                        }
                    }

                    int textOffset = 0;
                    if (coverImg != null) {
                        // The cover is scaled once and kept in coverImage until resetScroll.
                        // Example: a 300x200 image with drawWidth 232 is scaled to 222x148,
                        // keeping its aspect ratio.
                        if (coverImage == null) {
                            // Images narrower than drawWidth-10 are used at their own size.
                            if (coverImg.getWidth() > drawWidth - 10) {
                                coverImage = MiscUtils.scaleImage(coverImg, drawWidth - 10,
                                        coverImg.getHeight() * (drawWidth - 10) / coverImg.getWidth());
                            } else {
                                coverImage = coverImg;
                            }
                        }
                        int imgHeight = coverImage.getHeight();
                        // Reserves whole rows for the image, rounded up by one. Example: 148 px
                        // with lineHeight 20 gives 7+1 = 8 rows.
                        textOffset = imgHeight / lineHeight + 1;
                    }

                    layoutTextSection(section, textOffset, drawWidth, f);
                    break;

                case 2:     // 内联行
                    layoutInlineRow(section);
                    break;

                case 3:     // 多列换行
                    layoutWrappedItems(section, drawWidth, f);
                    break;
            }

            // Depends on the section's rowCount having just been computed, so the layout call must
            // come first.
            section.firstRow = totalRows;
            totalRows += section.rowCount;
        }

        totalLines = totalRows;
        // Whole rows only. Example: drawHeight 268 with lineHeight 20 gives 13 rows.
        visibleLines = drawHeight / lineHeight;
        // Leftover pixels: 268-13*20 = 8 in that example, which paintList halves to center the
        // rows.
        return drawHeight - visibleLines * lineHeight;
    }

    /**
     * 绘制列表页面
     */
    private void paintList(WapPage page, Graphics g) {
        // Paints kind 2 and 3 pages. An exception anywhere while painting clears the page and
        // shows the parse error, the same as in the key handler.
        try {
            // Any other page kind paints nothing here.
            if (page != null && (page.kind == 3 || page.kind == 2)) {
                Font font = TextRenderer.smallFont;
                int listWidth = canvasRect.width - 4 - 4;
                int listX;      // 列表顶端
                int listY;      // 列表高度

                // Kind 2 uses the whole area in the tab bar scene. In the code that follows, listX
                // is the list's top y and listY its height.
                if (page.kind == 2) {
                    // 全屏列表
                    listX = 0;
                    listY = canvasRect.height;

                    if (ensureScreen(true)) {
                        return;
                    }
                } else {
                    // Kind 3 starts below the 28 px title band and stops above the 24 px bottom
                    // bar, in the content scene with the background image and a scrolling title.
                    listX = 28;
                    listY = (canvasRect.height - 28) - 24;

                    // When the scene has just been switched, the frame is skipped, as in the other
                    // painters.
                    if (ensureScreen(false)) {
                        return;
                    }

                    paintBackground(g);

                    // 绘制标题
                    if (page != null && page.title != null && page.title.length() > 0) {
                        // Centers the small font inside the 28 px title band.
                        int titleY = (28 - TextRenderer.smallFont.getHeight()) / 2;
                        drawScrollingText2(page.title, TextRenderer.smallFont,
                                AppConfig.focusBorder, 4, titleY, canvasRect.width - 8, 22, 1, g);
                    }
                }

                // 行布局
                int remainder = layoutLines(page, listWidth, listY, font);
                // Half the leftover pixels go above the first row, so the rows sit centered in the
                // list area.
                int layoutOffset = remainder / 2;

                // The current clip is saved here and restored after the rows are drawn, so
                // clipping to the list area does not affect later painting.
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipW = g.getClipWidth();
                int clipH = g.getClipHeight();

                g.setColor(page.backgroundColor);
                // Clips to the list band so rows partly scrolled out of view are cut at its edges.
                g.setClip(0, listX, canvasRect.width, listY);
                g.fillRect(0, listX, canvasRect.width, listY);

                int paintStart = layoutOffset + listX;
                // Fewer rows than visibleLines when the page ends early. Example: totalLines 10,
                // scrollOffset 6, visibleLines 8 gives 4.
                int visibleRows = Math.min(totalLines - scrollOffset, visibleLines);

                // Each section overlapping the window is painted once, with the first matching
                // case: it ends inside the window, it starts inside, or it covers the whole
                // window.
                for (int i = 0; i < page.sectionCount; i++) {
                    WapPage.PageSection section = page.sections[i];
                    int sectionFirstRow = section.firstRow;
                    int sectionLastRow = section.firstRow + section.rowCount - 1;
                    int visibleStart = scrollOffset;
                    int visibleEnd = (scrollOffset + visibleRows) - 1;

                    // Window rows run from scrollOffset to scrollOffset+visibleRows-1. Example:
                    // window 5..12 and a section on rows 3..7 paints rows 5, 6 and 7.
                    if (sectionLastRow >= visibleStart && sectionLastRow <= visibleEnd) {
                        // section在可见区域中结束
                        int startRow = Math.max(scrollOffset, section.firstRow);
                        // Paints from the first visible row to the section's end; 3+5-5 = 3 rows
                        // in the example.
                        int rowCount = (section.firstRow + section.rowCount) - startRow;
                        paintItem(page, section, startRow, rowCount, 2, paintStart, listWidth,
                                i == selectedItemIndex, g);
                    } else if (sectionFirstRow >= visibleStart && sectionFirstRow <= visibleEnd) {
                        // section在可见区域中开始
                        int rowOffset = scrollOffset + visibleRows - section.firstRow;
                        // Example: window 5..12 and a section starting at row 10 with 11 rows
                        // paints 5+8-10 = 3 rows.
                        int rowCount = Math.min(section.rowCount, rowOffset);
                        paintItem(page, section, section.firstRow, rowCount, 2, paintStart,
                                listWidth, i == selectedItemIndex, g);
                    } else if (sectionFirstRow >= visibleStart && sectionLastRow <= visibleEnd) {
                        // section完全在可见区域内
                        paintItem(page, section, section.firstRow, section.rowCount, 2, paintStart,
                                listWidth, i == selectedItemIndex, g);
                    } else if (sectionFirstRow <= visibleStart && sectionLastRow >= visibleEnd) {
                        // section完全包裹可见区域
                        int rowCount = visibleRows;
                        // A section larger than the window paints exactly the visible rows,
                        // starting from the top of the view.
                        paintItem(page, section, scrollOffset, rowCount, 2, paintStart, listWidth,
                                i == selectedItemIndex, g);
                    }
                }

                // Restores the clip saved before the list band was clipped.
                g.setClip(clipX, clipY, clipW, clipH);

                // 绘制滚动条
                host.drawScrollBar(scrollOffset, totalLines - visibleLines + 1,
                        canvasRect.width - 5, listX, listY, g);
            }
        } catch (Throwable e) {
            // Same recovery as handlePageKey: drop the page and show the parse error in the status
            // view.
            currentList = null;
            showError("页面解析错误");
        }
    }

    /**
     * 绘制单个section的若干行
     */
    private void paintItem(WapPage page, WapPage.PageSection section, int startRow, int rowCount,
                           int isSelected, int y, int width, boolean isFocused, Graphics g) {
        // isSelected is used as the x offset (callers pass 2) and y as the list top. Each row is
        // placed by its distance from scrollOffset times lineHeight.
        Font font = TextRenderer.smallFont;

        switch (section.kind) {
            case 0:     // 文本列表
                // Starting y of the first painted row relative to the list top; rows scrolled
                // above the view are never passed in.
                int sectionStartY = (startRow - scrollOffset) * lineHeight;
                int rowHeight = lineHeight;
                int textHeight = lineHeight;
                // Truncation length estimated from the width of one wide CJK character. Example:
                // width 232 and a 12 px character give (222/12)-1 = 17 characters.
                int maxCharsPerLine = (((width - 2) - 8) / font.charWidth('一')) - 1;
                int fontH = font.getHeight();

                for (int i = 0; i < rowCount; i++) {
                    int rowIdx = (startRow - section.firstRow) + i;
                    int itemIdx = section.indices[rowIdx][0];
                    PageLoader.ListItem item = (PageLoader.ListItem) section.entries.elementAt(itemIdx);

                    // 计算行位置
                    int drawX = isSelected;     // 传入的x偏移
                    // Row i of this call lands lineHeight below the previous one, offset by the
                    // section's start row.
                    int drawY = i * lineHeight + y + sectionStartY;
                    int textX = drawX + 1;
                    int textY = drawY + (rowHeight - textHeight) / 2;
                    int textYOff = (textHeight - fontH) / 2;

                    // Text width is measured once and cached on the entry, with a negative value
                    // meaning not measured yet.
                    if (item.width < 0) {
                        item.width = font.stringWidth(item.text);
                    }

                    int itemTextW = item.width;
                    int highlightW = itemTextW + 4 + 4;

                    // The selected row gets a rounded highlight and an underline in the selected
                    // colors; others use the entry's own color.
                    if (isFocused && startRow + i == selectedLine) {
                        // 选中行: 绘制高亮背景
                        g.setColor(page.selectedBackgroundColor);
                        // When the highlight would not fit, the text runs as a marquee inside the
                        // full row width instead of being truncated.
                        if (highlightW >= width - 2) {
                            // 文字超出宽度，滚动显示
                            g.fillRoundRect(textX, textY, width - 2, textHeight, 4, 4);
                            drawScrollingText(item.text, font, page.selectedForegroundColor,
                                    textX + 4, textY + 1, (width - 2) - 4 - 4, textHeight, 4, g);
                            g.drawLine(textX + 4, textY + textHeight - textYOff,
                                    (textX + width) - 3 - 4, textY + textHeight - textYOff);
                        } else {
                            g.fillRoundRect(textX, textY, highlightW, textHeight, 4, 4);
                            g.setColor(page.selectedForegroundColor);
                            TextRenderer.drawString(item.text, textX + 4, textY + 1, 20, g);
                            g.drawLine(textX + 4, textY + textHeight - textYOff,
                                    textX + 4 + itemTextW - 1, textY + textHeight - textYOff);
                        }
                    } else {
                        // 非选中行
                        if (item.clippedWidth < 0) {
                            // The shortened text and its width are computed once per entry and
                            // cached, using the same fit test as the highlight.
                            if (highlightW >= width - 2) {
                                item.displayText = item.text.substring(0, maxCharsPerLine) + "..";
                            } else {
                                item.displayText = item.text;
                            }
                            // The cached width sets the length of the underline for rows that are
                            // not selected.
                            item.clippedWidth = font.stringWidth(item.displayText);
                        }

                        g.setColor(item.color);
                        TextRenderer.drawString(item.displayText, textX + 4, textY + 1, 20, g);
                        g.drawLine(textX + 4, textY + textHeight - textYOff,
                                textX + 4 + item.clippedWidth - 1, textY + textHeight - textYOff);
                    }
                }
                break;

            case 1:     // 文本 + 图片
                // Rows reserved for the cover image, computed the same way as in layoutLines, so
                // drawing and layout agree.
                int imgRowCount = 0;
                if (coverImage != null) {
                    int imgHeight = coverImage.getHeight();
                    // Example: a 148 px image with lineHeight 20 takes 8 rows before the first
                    // text line.
                    imgRowCount = imgHeight / lineHeight + 1;
                }

                int textDrawY = (lineHeight - font.getHeight()) / 2;
                g.setColor(page.foregroundColor);
                int startOffsetY = (startRow - scrollOffset) * lineHeight;

                for (int i = 0; i < rowCount; i++) {
                    int rowNum = (startRow - section.firstRow) + i;
                    // Rows under the image draw nothing themselves; the image is drawn once and
                    // later text rows index the wrapped lines after the image rows.
                    if (rowNum < imgRowCount) {
                        // 图片区域
                        if (coverImage != null) {
                            // Anchor 17 is TOP|HCENTER. Offsetting y by -rowNum*lineHeight keeps
                            // the image's top on the section's first row even when that row has
                            // scrolled off. The loop index is then moved so the next pass is the
                            // first text row.
                            g.drawImage(coverImage, isSelected + width / 2,
                                    -rowNum * lineHeight + y + startOffsetY, 17);
                        }
                        // 跳过图片占用的其余行
                        i = (imgRowCount - 1) - startRow + section.firstRow;
                    } else if (section.wrapped != null) {
                        // 文本区域
                        char[] textChars = (char[]) section.wrapped.elementAt(rowNum - imgRowCount);
                        // Text row i of this call; its wrapped line is rowNum minus the image
                        // rows.
                        int textDrawY2 = i * lineHeight + y + startOffsetY;
                        String textStr = new String(textChars);
                        TextRenderer.drawString(textStr, isSelected, textDrawY2 + textDrawY, 20, g);
                    }
                }
                break;

            case 2:     // 内联选择
                int nodeHeight = lineHeight;
                int totalHeight = lineHeight;

                // Total width of all labels, each with 4 px of padding, plus 2. Example: labels 30
                // and 40 px wide give 2+34+44 = 80, and with width 232 the row starts 76 px right
                // of the x offset.
                int totalItemWidth = 2;
                String[] itemLabels = new String[section.indices[0].length];
                int[] itemColors = new int[itemLabels.length];

                for (int i = 0; i < itemLabels.length; i++) {
                    int itemIdx = section.indices[0][i];
                    PageLoader.ListItem item = (PageLoader.ListItem) section.entries.elementAt(itemIdx);
                    totalItemWidth += font.stringWidth(item.text) + 4;
                    itemLabels[i] = item.text;
                    itemColors[i] = item.color;
                }

                // Centers the inline row inside the given width.
                int centerX = isSelected + (width - totalItemWidth) / 2;
                int centerY = (startRow - scrollOffset) * lineHeight + y;
                int innerX = centerX + 1;
                int innerY = centerY + (nodeHeight - totalHeight) / 2;
                int innerFontY = (totalHeight - font.getHeight()) / 2;

                for (int i = 0; i < itemLabels.length; i++) {
                    int centerW = font.stringWidth(itemLabels[i]);
                    int totalW = centerW + 4;
                    int innerW = totalW - 4;

                    // An inline section has one row, so only the column is compared with
                    // section.selected.
                    if (isFocused && i == section.selected) {
                        // 选中
                        g.setColor(page.selectedBackgroundColor);
                        g.fillRoundRect(innerX, innerY, totalW, totalHeight, 4, 4);
                        g.setColor(page.selectedForegroundColor);
                        TextRenderer.drawString(itemLabels[i], innerX + 2, innerY + 1, 20, g);
                        g.drawLine(innerX + 2, innerY + totalHeight - innerFontY,
                                innerX + 2 + innerW - 1, innerY + totalHeight - innerFontY);
                    } else {
                        // 普通
                        g.setColor(itemColors[i]);
                        TextRenderer.drawString(itemLabels[i], innerX + 2, innerY + 1, 20, g);
                        g.drawLine(innerX + 2, innerY + totalHeight - innerFontY,
                                innerX + 2 + innerW - 1, innerY + totalHeight - innerFontY);
                    }

                    // Advances by the label width plus 4, so the labels sit side by side without
                    // gaps.
                    innerX += totalW;
                }
                break;

            case 3:     // 多列换行
                // Same row placement as the list case; each row lays out its entries from the
                // left.
                int rowY = (startRow - scrollOffset) * lineHeight;
                int rowH = lineHeight;
                int th = lineHeight;

                for (int i = 0; i < rowCount; i++) {
                    int rowNum = (startRow - section.firstRow) + i;
                    // The row's indices give the entries in display order, as built by
                    // layoutWrappedItems.
                    int[] rowEntries = section.indices[rowNum];

                    String[] colTexts = new String[rowEntries.length];
                    int[] colColors = new int[colTexts.length];

                    for (int j = 0; j < colTexts.length; j++) {
                        int itemIdx = section.indices[rowNum][j];
                        PageLoader.ListItem item = (PageLoader.ListItem) section.entries.elementAt(itemIdx);
                        font.stringWidth(item.text);
                        colTexts[j] = item.text;
                        colColors[j] = item.color;
                    }

                    int drawX = isSelected;
                    int drawY = i * lineHeight + y + rowY;
                    int textX = drawX + 1;
                    int textY = drawY + (rowH - th) / 2;
                    int yOff = (th - font.getHeight()) / 2;

                    for (int j = 0; j < colTexts.length; j++) {
                        // The highlight needs both the row (selectedLine) and the column
                        // (section.selected), so exactly one entry in a focused section is
                        // highlighted.
                        int centerW = font.stringWidth(colTexts[j]);
                        int totalW = centerW + 4;
                        int innerW = totalW - 4;

                        if (isFocused && startRow + i == selectedLine && j == section.selected) {
                            // 选中
                            g.setColor(page.selectedBackgroundColor);
                            g.fillRoundRect(textX, textY, totalW, th, 4, 4);
                            g.setColor(page.selectedForegroundColor);
                            TextRenderer.drawString(colTexts[j], textX + 2, textY + 1, 20, g);
                            g.drawLine(textX + 2, textY + th - yOff,
                                    textX + 2 + innerW - 1, textY + th - yOff);
                        } else {
                            // 普通
                            g.setColor(colColors[j]);
                            // Unselected entries are drawn vertically centered, with the underline
                            // on the row's last pixel line.
                            TextRenderer.drawString(colTexts[j], textX + 2, textY + yOff, 20, g);
                            g.drawLine(textX + 2, textY + th - 1, textX + 2 + innerW - 1, textY + th - 1);
                        }

                        // The next entry starts right after this one's padded width.
                        textX += totalW;
                    }
                }
                break;
        }
    }

    /**
     * 绘制播放器UI
     */
    private void paintPlayer(Graphics g) {
        // Without a player, or when the scene has just been switched, nothing is drawn.
        if (player == null || ensureScreen(false)) return;

        // 背景
        g.setColor(AppConfig.tintColor);
        g.fillRect(0, 0, canvasRect.width, canvasRect.height);

        // 控制区域
        g.setColor(16777215);
        // The control strip is filled separately from the content area, which gets a rounded
        // outline inset by 2 px.
        g.fillRect(controlRect.left, controlRect.top, controlRect.width, controlRect.height);
        g.setColor(AppConfig.buttonColor);
        g.drawRoundRect(contentRect.left + 2, contentRect.top + 2,
                contentRect.width - 5, contentRect.height - 5, 4, 4);

        // 标题 (顶部)
        Image bg = resources.getImage("/cr_t_back.png");
        // The title band reuses the same top background image as the list pages.
        g.drawImage(bg, 0, 0, 20);
        String title = currentList.title;
        int titleY = (28 - TextRenderer.smallFont.getHeight()) / 2;
        g.setColor(AppConfig.focusBorder);
        if (title != null && title.length() > 0) {
            // Titles longer than 9 characters are shortened to 8 on the page itself; the local
            // title was read before this, so the shortened value is drawn from the next frame on.
            if (currentList.title.length() > 9) {
                currentList.title = currentList.title.substring(0, 8);
            }
            TextRenderer.drawString(title, canvasRect.width / 2, titleY, 17, g);
        }

        // 封面图片
        Image coverImg = null;
        // The cover is only drawn while no video is playing, so video output is not covered.
        if (player == null || !player.isVideoPlaying()) {
            if (currentList.links[currentList.sectionColorB].imageUrl != null &&
                    currentList.links[currentList.sectionColorB].imageUrl.length() > 0) {
                coverImg = cache.fetchImage(currentList.links[currentList.sectionColorB].imageUrl, this);
                // Falls back to the media placeholder while the cover is loading or when the
                // player mode is not 0 (startAudio uses mode 1 for video).
                if (coverImg == null || player.mode != 0) {
                    Image fallback = resources.getImage("/premedia.png");
                    g.drawImage(fallback, contentRect.width / 2, contentRect.top + contentRect.height / 2, 3);
                } else {
                    // The cover is scaled to 65x118 on every frame and centered in the content
                    // area with anchor 3 (HCENTER|VCENTER).
                    int scaledW = 65;
                    int scaledH = 118;
                    Image scaled = MiscUtils.scaleImage(coverImg, scaledW, scaledH);
                    g.drawImage(scaled, contentRect.width / 2, contentRect.top + contentRect.height / 2, 3);
                }
            } else {
                Image fallback = resources.getImage("/premedia.png");
                g.drawImage(fallback, contentRect.width / 2, contentRect.top + contentRect.height / 2, 3);
            }
        }

        // 播放控制UI
        paintPlayerControls(g);
    }

    /**
     * 绘制播放器控制
     */
    private void paintPlayerControls(Graphics g) {
        // The status text and time text come from player.state; the progress values are filled
        // only in the buffering, playing and paused states.
        if (player == null) return;

        String statusText = "";
        String timeText = "";
        long currentTime = 0L;
        long totalTime = -1;
        // One animation step per three ticks; modulo 3 then cycles the dot patterns below.
        int frame = host.tick / 3;

        // States without a case leave both texts empty.
        switch (player.state) {
            case -1:    // 关闭
                statusText = "关闭.";
                break;

            case 0:     // 缓冲
                // 加载动画
                int animFrame = frame % 3;
                // The number of dots grows with the frame, giving a simple buffering animation.
                switch (animFrame) {
                    case 0:
                        statusText = "缓冲..";
                        break;
                    case 1:
                        statusText = "缓冲...";
                        break;
                    case 2:
                        statusText = "缓冲......";
                        break;
                }

                if (player != null) {
                    // While buffering, the progress values come from the player's download task.
                    currentTime = player.getTaskOffset();
                    totalTime = player.getTaskLength();
                }

                // Before any data has arrived (offset 0 or less), a connecting message replaces
                // the buffering text.
                if (currentTime <= 0L) {
                    animFrame = frame % 3;
                    switch (animFrame) {
                        case 0:
                            statusText = "正在连接，请稍候.";
                            break;
                        case 1:
                            statusText = "正在连接，请稍候..";
                            break;
                        case 2:
                            statusText = "正在连接，请稍候...";
                            break;
                    }
                }
                break;

            case 1:     // 就绪
                statusText = "就绪.";
                // In the ready and ended states the time shows the static
                // AudioVideoPlayer.duration.
                timeText = formatTime(AudioVideoPlayer.duration);
                break;

            case 2:     // 播放中
                statusText = "播放...";
                // While playing or paused, the static duration goes into currentTime and the
                // player position into totalTime, and the position is what the time text shows.
                currentTime = AudioVideoPlayer.duration;
                totalTime = player.getPosition();
                timeText = formatTime(totalTime);
                break;

            case 3:     // 暂停
                statusText = "暂停.";
                currentTime = AudioVideoPlayer.duration;
                totalTime = player.getPosition();
                timeText = formatTime(totalTime);
                break;

            case 4:     // 停止
                statusText = "停止.";
                break;

            case 5:     // 结束
                statusText = "结束.";
                timeText = formatTime(AudioVideoPlayer.duration);
                break;

            case 6:     // 错误
                statusText = "播放错误.";
                break;
        }

        // 进度条
        paintProgress(totalTime, currentTime, g);

        // 第一个按钮
        Image controlImg = resources.getImage("/mediactl.png");
        // Each control is drawn through drawImageAnchored with a 22x22 size and a horizontal
        // offset in steps of 22: 44 or 66 while playing, 0 or 22 otherwise, the second of each
        // pair when button 1 has focus.
        if (player.state == 2) {
            // 播放中
            if (player.flags == 0) {
                MiscUtils.drawImageAnchored(controlImg, controlRect.left + 1, controlRect.top + 5,
                        44, 0, 22, 22, 20, g);
            } else {
                MiscUtils.drawImageAnchored(controlImg, controlRect.left + 1, controlRect.top + 5,
                        66, 0, 22, 22, 20, g);
            }
        } else {
            if (player.flags == 0) {
                MiscUtils.drawImageAnchored(controlImg, controlRect.left + 1, controlRect.top + 5,
                        0, 0, 22, 22, 20, g);
            } else {
                MiscUtils.drawImageAnchored(controlImg, controlRect.left + 1, controlRect.top + 5,
                        22, 0, 22, 22, 20, g);
            }
        }

        // 第二个按钮
        if (player.flags == 1) {
            // The second button uses offset 88 when focused and 110 otherwise, and sits 22 px to
            // the right of the first.
            MiscUtils.drawImageAnchored(controlImg, controlRect.left + 1 + 22, controlRect.top + 5,
                    88, 0, 22, 22, 20, g);
        } else {
            MiscUtils.drawImageAnchored(controlImg, controlRect.left + 1 + 22, controlRect.top + 5,
                    110, 0, 22, 22, 20, g);
        }

        // 时间与状态显示
        g.setColor(AppConfig.tintColor);
        // Clears a 24 px strip at the bottom of the content area before the status text is
        // written.
        g.fillRect(contentRect.left + 3, contentRect.top + contentRect.height - 27,
                contentRect.width - 6, 24);
        g.setColor(AppConfig.focusBorder);
        if (timeText.length() > 0) {
            // The time text is drawn at a fixed x of 130 and centered vertically in the 32 px
            // control strip.
            TextRenderer.drawStringWithFont(timeText, 130,
                    controlRect.top + (32 - TextRenderer.titleFont.getHeight()) / 2, 20,
                    TextRenderer.titleFont, g);
        }
        // The status text is centered with anchor 17 in the cleared strip.
        TextRenderer.drawStringWithFont(statusText, contentRect.width / 2,
                contentRect.top + contentRect.height - 27 + (24 - TextRenderer.titleFont.getHeight()) / 2, 17,
                TextRenderer.titleFont, g);
    }

    /**
     * 绘制进度条
     */
    private void paintProgress(long duration, long position, Graphics g) {
        // A 70 px track placed 48 px from the control strip's left edge and 13 px below its top.
        int x = controlRect.left + 48;
        int y = controlRect.top + 13;

        // Two overlapping rectangles, 68x6 and 70x4, give the track rounded-looking ends.
        g.setColor(14079702);     // 浅灰色
        g.fillRect(x + 1, y, 68, 6);
        g.fillRect(x, y + 1, 70, 4);

        // The fill is drawn only when the first argument is not negative, the second is positive,
        // and the second is not below the first.
        if (duration < 0L || position <= 0L || position < duration) {
            return;
        }

        g.setColor(4934475);     // 深灰色
        // Example: arguments 30 and 60 give 70*30/60 = 35 px; the upper rectangle is capped at 68
        // px to keep the rounded shape.
        int progressW = (int) (70 * duration / position);
        g.fillRect(x + 1, y, Math.min(68, progressW - 1), 6);
        g.fillRect(x, y + 1, progressW, 4);
    }

    /**
     * 格式化时间(微秒 -> mm:ss)
     */
    private static String formatTime(long micros) {
        // Builds mm:ss from the lowest digit up. Example: 754,000,000 µs is 754 s; the digits 4,
        // 75%6 = 3, 12%10 = 2 and 1 give "12:34". The minute tens digit is taken modulo 6.
        long totalSeconds = micros / 1000000L;
        String result = "" + (totalSeconds % 10L);
        totalSeconds /= 10L;
        result = (totalSeconds % 6L) + result;
        totalSeconds /= 6L;
        result = (totalSeconds % 10L) + ":" + result;
        totalSeconds /= 10L;
        result = (totalSeconds % 6L) + result;
        // Always two minute digits: 5 s gives "00:05".
        return result;
    }

    /**
     * 绘制链接列表页
     */
    private void paintDetail(WapPage page, Graphics g) {
        // Paints kind 0 pages in the tab bar scene: numbered link rows, then the menu items in the
        // remaining rows, then a scroll bar over all positions.
        if (page.kind != 0 || ensureScreen(true)) {
            return;
        }

        paintClear(g);

        // Leaves 5 px on the right for the scroll bar and 4 px of margin.
        int drawWidth = canvasRect.width - 5 - 4;
        // 计算居中位置
        int listY = (canvasRect.height - page.fontHeight * lineHeight) / 2;
        // Vertical middle of the first row, used to center the number icons. Example: height 268,
        // 8 rows of 20 px: the block starts at 54, so this is 64.
        int scrollBarY = listY + lineHeight / 2;
        Font f = TextRenderer.smallFont;
        int fontHeight = (lineHeight - f.getHeight()) / 2;

        // Links from the window start, capped at the visible row count. Example: 5 links, start 0,
        // 8 rows gives 5 link rows.
        int displayLinkCount = page.linkCount - page.sectionColorC;
        if (page.fontHeight < displayLinkCount) {
            displayLinkCount = page.fontHeight;
        }

        // 绘制可见链接项
        for (int i = page.sectionColorC; i < page.sectionColorC + displayLinkCount; i++) {
            // Row i is placed by its distance from the window start.
            WapPage.PageEntry link = page.links[i];
            String displayText = link.text;
            int itemY = listY + (i - page.sectionColorC) * lineHeight;

            // The highlight also needs sectionColorA to be 0, so the focused row is not
            // highlighted for other values.
            if (page.sectionColorA == 0 && i == page.sectionColorB) {
                // 选中项: 高亮背景 + 滚动文字
                g.setColor(AppConfig.selectedItemBg);
                g.fillRoundRect(1, itemY, drawWidth, lineHeight, 4, 4);
                g.setColor(AppConfig.buttonColor);
                g.drawRoundRect(1, itemY, drawWidth - 1, lineHeight - 1, 4, 4);

                // The focused link scrolls as a marquee starting at x 23, to the right of its
                // number icon.
                drawScrollingText(displayText, f, AppConfig.focusBorder,
                        23, itemY + fontHeight, (drawWidth - 17) - 8, lineHeight, 4, g);
            } else {
                // 非选中项: 过长时截断
                int textW = f.stringWidth(displayText);
                // Other links are cut to an estimated character count based on one wide character,
                // then given a two-dot ending.
                if (textW > drawWidth - 21) {
                    // The shortened text is built only when the estimate does not exceed the text
                    // length, so the substring stays in range.
                    int maxChars = ((drawWidth - 21) / f.charWidth('一')) - 1;
                    if (maxChars <= displayText.length()) {
                        displayText = displayText.substring(0, maxChars) + "..";
                    }
                }

                g.setColor(AppConfig.focusBorder);
                TextRenderer.drawString(displayText, 23, itemY + fontHeight, 20, g);
            }

            // 绘制序号图标
            Image numIcon = resources.getImage("/" + (i + 1) + ".png");
            // The icon file name is the 1-based position, so link 0 uses "/1.png"; anchor 6
            // (VCENTER|LEFT) centers it on the row's middle.
            g.drawImage(numIcon, 4, scrollBarY + (i - page.sectionColorC) * lineHeight, 6);
        }

        // 绘制菜单项
        int menuItemCount = Math.min(page.fontHeight - displayLinkCount, page.menuItemCount);
        // Menu items fill the rows left after the links. Example: 8 rows and 5 links leave 3, and
        // the strip starts 5 rows below the block's top.
        int menuY = listY + displayLinkCount * lineHeight;
        // baseX is 2 here; paintTabStrip uses it as the gap added to each row's height.
        paintTabStrip(page, menuItemCount, menuY, lineHeight, 2, g);

        // 绘制滚动条
        GameCanvas.drawScrollBarImpl(page.sectionColorB, page.linkCount + page.menuItemCount, page.fontHeight,
                canvasRect.width - 5, 0, canvasRect.height, g);
    }

    /**
     * 绘制链接列表下方的菜单项
     */
    private void paintTabStrip(WapPage page, int itemCount, int baseY, int rowHeight, int baseX, Graphics g) {
        // Draws centered labels of at most 6 characters, one per row, with a highlight for the
        // item that matches the focus position minus linkCount.
        if (itemCount <= 0) return;

        Font f = TextRenderer.smallFont;
        int fontHeight = (rowHeight - f.getHeight()) / 2;

        // The loop starts at marginTop but is bounded by the count passed in, not by marginTop
        // plus that count.
        for (int i = page.marginTop; i < itemCount; i++) {
            WapPage.PageEntry entry = page.menuItems[i];
            // Stops at the first missing entry, so any later items are not drawn.
            if (entry == null) return;

            // Labels are trimmed, then cut to 6 characters so that each fits one centered row.
            String label = entry.label.trim();
            if (label.length() > 6) {
                label = label.substring(0, 6);
            }

            int textW = f.stringWidth(label);
            int width = textW + 12;
            // Rows are spaced by the row height plus the gap passed as baseX.
            int y = baseY + i * (rowHeight + baseX);

            // 选中项绘制高亮
            if (i == page.sectionColorB - page.linkCount) {
                // The highlight box is the label width plus 12, centered horizontally and drawn 2
                // px below the row top.
                g.setColor(AppConfig.selectedItemBg);
                g.fillRoundRect((canvasRect.width - width) / 2, y + 2, width, rowHeight, 4, 4);
                g.setColor(AppConfig.buttonColor);
                g.drawRoundRect((canvasRect.width - width) / 2, y + 2, width - 1, rowHeight - 1, 4, 4);
            }

            g.setColor(AppConfig.focusBorder);
            int innerW = width - 12;
            TextRenderer.drawString(label, canvasRect.width / 2, y + fontHeight, 17, g);
            // The underline spans only the label's own width, centered.
            g.drawLine((canvasRect.width - innerW) / 2, y + rowHeight,
                    ((canvasRect.width - innerW) / 2) + innerW - 1, y + rowHeight);     // 下划线
        }
    }

    /**
     * 添加页面到列表
     */
    private void addList(WapPage page, int tabIndex) {
        // The first page for a tab becomes its root and clears its history. After that, a page
        // either replaces the top key, skips the history, or is pushed as a new key.
        if (pageLists[tabIndex] == null) {
            pageLists[tabIndex] = page;
            rootLists[tabIndex] = page;
            historyStacks[tabIndex].removeAllElements();
        } else if (replaceHistory) {
            // 替换当前历史条目
            pageLists[tabIndex] = page;
            // Relies on the stack holding at least one key, because it overwrites the last one.
            historyStacks[tabIndex].setElementAt(page.key, historyStacks[tabIndex].size() - 1);
            replaceHistory = false;
        } else if (skipHistory) {
            // 跳过历史
            pageLists[tabIndex] = page;
            // The page is shown without touching the stack, which goBack has already trimmed.
            skipHistory = false;
        } else {
            // 正常添加
            pageLists[tabIndex] = page;
            // Arriving at a page whose key equals the root's clears the history instead of
            // pushing.
            if (!rootLists[tabIndex].key.equals(page.key)) {
                // With 30 keys stored, the oldest is dropped before the new key is pushed, so the
                // newest 30 remain.
                if (historyStacks[tabIndex].size() == 30) {     // 最大历史栈大小
                    historyStacks[tabIndex].removeElementAt(0);
                }
                historyStacks[tabIndex].addElement(page.key);
            } else {
                // Back on the root, so nothing is left to return to.
                historyStacks[tabIndex].removeAllElements();
            }
        }

        // A page that arrives for a tab that is no longer shown is stored but not displayed;
        // showTab picks it up later.
        if (currentTab == tabIndex) {
            currentList = page;
        }

        // Every page change clears the article state and the list scroll, so a new page opens at
        // the top.
        resetTextState();
        resetScroll();
    }

    /**
     * 返回上一页
     */
    private void goBack() {
        // Does nothing when no page is shown.
        if (currentList != null) {
            // With two or more keys, the top is popped and the key below is loaded again. Example:
            // stack [A, B] becomes [A] and A is requested.
            if (historyStacks[currentTab].size() > 1) {
                // 有历史记录，回退
                skipHistory = true;
                // skipHistory is set first so that addList does not push the reopened key again.
                historyStacks[currentTab].removeElementAt(historyStacks[currentTab].size() - 1);
                // The key is loaded as a URL, which puts the portal into the loading state until
                // the page arrives.
                openUrl((String) historyStacks[currentTab].elementAt(historyStacks[currentTab].size() - 1));
            } else {
                // 无历史，回到根
                pageLists[currentTab] = rootLists[currentTab];
                // With at most one key, it goes straight back to the stored root without a network
                // request.
                currentList = pageLists[currentTab];
                historyStacks[currentTab].removeAllElements();
                resetTextState();
                resetScroll();
            }
        }
    }

    /**
     * 打开URL
     */
    private void openUrl(String url) {
        // Null or empty URLs are ignored.
        if (url == null || url.length() == 0) return;

        // With no '?', indexOf returns -1, so the whole URL is taken as the query string.
        String queryString = url.substring(url.indexOf(63) + 1);     // '?'之后的查询串
        // The sjf_Action parameter decides what the link does: load one of four page types, play
        // media, show an image, send an SMS, call, or hand the URL to the platform.
        String action = MiscUtils.getQueryParam("sjf_Action", queryString);

        // The four page actions all enter the loading state and request the decorated URL for the
        // current tab, with each action passing a different number to loadPage.
        if (action.equals("news_portal")) {
            // 资讯门户
            state = 0;
            // buildUrl adds device, user and call-count parameters to every page request.
            cache.loadPage(buildUrl(url), 2, currentTab, this);
        } else if (action.equals("news_content")) {
            // 资讯文章内容
            state = 0;
            cache.loadPage(buildUrl(url), 3, currentTab, this);
        } else if (action.equals("list")) {
            // 页面列表
            state = 0;
            cache.loadPage(buildUrl(url), 0, currentTab, this);
        } else if (action.equals("content")) {
            // 内容详情
            state = 0;
            cache.loadPage(buildUrl(url), 1, currentTab, this);
        } else if (action.equals("audio")) {
            // 音频播放
            String clean = url.substring(0, url.indexOf(63));     // 去掉查询串
            // The query is cut off before playing; mode 0 is audio and mode 1 video.
            startAudio(clean, 0);
        } else if (action.equals("video")) {
            // 视频播放
            String clean = url.substring(0, url.indexOf(63));
            // Video uses the same player with mode 1, which also makes paintPlayer show the
            // placeholder instead of a cover.
            startAudio(clean, 1);
        } else if (action.equals("pic")) {
            // 图片
            viewMode = 2;
        } else if (action.equals("sms")) {
            // 短信
            String to = MiscUtils.getQueryParam("sjf_smsAddr", queryString);
            // The SMS number and text come from the same query; the result is reported back
            // through onLoadResult.
            String smsText = MiscUtils.getQueryParam("sjf_smsTxt", queryString);
            // Sending is started here and reported later; no state change happens until the
            // callback.
            SmsSender sender = new SmsSender(this);
            sender.startSend(to, smsText, 0);
        } else if (action.equals("ivr")) {
            // IVR语音呼叫
            String phone = MiscUtils.getQueryParam("sjf_ivrAddr", queryString);
            // IVR links are dialled as tel: URIs, so they are also counted in callCounts.
            callOrOpen("tel:" + phone);
        } else if (action.equals("wap") || !url.startsWith("wtai://wp/mc;")) {
            // WAP浏览器或URL
            String finalUrl = MainController.buildUrl(url);
            // The wap action, and any URL that is not a WTAI make-call link, go to the platform
            // after MainController.buildUrl has processed the URL.
            callOrOpen(finalUrl);
        } else {
            // WTAI拨号
            String phone = url.substring("wtai://wp/mc;".length());
            // Only WTAI make-call links with another action reach this branch; the text after the
            // prefix is dialled as a tel: URI.
            callOrOpen("tel:" + phone);
        }
    }

    /**
     * 切换Tab
     */
    public final void update(int tabIndex) {
        // Indexes outside 0..1 are ignored.
        if (tabIndex >= 0 && tabIndex <= 1) {
            // If the item is not selected yet, selecting it is left to the tab list; if it already
            // is, the tab is shown directly.
            if (tabBar.getSelectedItem() != tabs[tabIndex]) {
                tabBar.selectItem(tabs[tabIndex]);
            } else {
                // Reached when the tab is already selected.
                showTab(tabIndex);
            }
        }
    }

    /**
     * 显示指定Tab
     */
    private void showTab(int index) {
        // Always returns to list mode and the idle state before choosing the page.
        viewMode = 0;
        state = -1;
        currentTab = index;

        // Shows the page already stored for the tab, without a new request.
        if (pageLists[currentTab] != null) {
            currentList = pageLists[currentTab];
        } else {
            currentList = pageLists[currentTab];
            // No page yet: currentList is null here and the tab's root URL is requested.
            openUrl(rootUrls[currentTab]);
            // Set after openUrl so the tab shows the loading bar.
            state = 0;
        }

        // Resets article and list scroll for the tab just shown.
        resetTextState();
        resetScroll();
    }

    /**
     * 开始播放音频/视频
     */
    private void startAudio(String url, int mode) {
        // Before playing audio with a cover image, only that image is passed to retainPage; in
        // every other case the loader cache is cleared.
        if (cache != null) {
            // The cover check reads the focused link of the current page, so a page must be shown
            // when media starts.
            if (mode == 0 && currentList.links[currentList.sectionColorB].imageUrl != null &&
                    currentList.links[currentList.sectionColorB].imageUrl.length() > 0) {
                // 保留图片缓存
                cache.retainPage(currentList.links[currentList.sectionColorB].imageUrl);
            } else {
                // Video, or audio without a cover, clears the loader cache.
                cache.clearCache();
            }
        }

        // Switches to player mode first, so painting and keys go to the player views from now on.
        viewMode = 1;
        // The player is built once, sized to the content area less 20 px of height, and reused
        // until closePlayer.
        if (player == null) {
            player = new AudioVideoPlayer(host, pageHost, contentRect.left,
                    contentRect.top, contentRect.width, contentRect.height - 20);
        }
        // Loads the new source into the existing player, with 0 for audio and 1 for video.
        player.load(url, mode);
    }

    /**
     * 滚动文本绘制
     */
    private void drawScrollingText(String text, Font font, int color, int x, int y,
                                   int width, int height, int align, Graphics g) {
        // Draws text clipped to a box: text that fits is aligned, longer text runs as a marquee.
        // Nothing is drawn while no page is shown.
        if (currentList == null) return;

        // The clip is saved here and restored at the end, so the box clip does not affect later
        // painting.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipH = g.getClipHeight();
        int clipW = g.getClipWidth();

        g.setColor(color);

        // Any change in text, font, color or box restarts the marquee from offset 0.
        boolean cacheMatch = matchesScrollCache(text, font, color, x, y, width, height);
        if (!cacheMatch) {
            setScrollCache(text, font, color, x, y, width, height);
        }

        // Clips to the box so the scrolling copies are cut at its edges.
        g.setClip(x, y, width, height);
        int textW = font.stringWidth(text);

        // Text that fits uses align 1 (HCENTER) at the box center, 8 (RIGHT) at its right edge, or
        // the left edge otherwise; TOP is always added.
        if (textW < width) {
            // 文字不需要滚动
            int drawX = x;
            if (align == 1) {
                drawX = x + width / 2;
            } else if (align == 8) {
                drawX = x + width;
            }
            TextRenderer.drawString(text, drawX, y, align | 16, g);
        } else {
            // 文字滚动，两份文字间隔50
            int scrollX = -(-textScrollX % (textW + 50));
            // Two copies spaced a text width plus 50 px apart scroll together. Example: width 150
            // and offset -230 give 230%200 = 30, so the copies start at -30 and 170.
            TextRenderer.drawString(text, x + scrollX, y, 20, g);
            TextRenderer.drawString(text, x + scrollX + textW + 50, y, 20, g);

            // Resets the offset about 100 above Integer.MIN_VALUE, before the next decrement could
            // overflow.
            if (textScrollX < -2147483548) {
                textScrollX = 0;
            }
            // Moves the marquee 10 px left per drawn frame.
            textScrollX -= 10;
        }

        // Restores the saved clip.
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * 滚动文本绘制(第二组缓存)
     */
    private void drawScrollingText2(String text, Font font, int color, int x, int y,
                                    int width, int height, int align, Graphics g) {
        // Same marquee logic, but with the second cache and offset, so list titles and hint lines
        // keep their own scroll positions.
        if (currentList == null) return;

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipH = g.getClipHeight();
        int clipW = g.getClipWidth();

        g.setColor(color);

        // A mismatch resets only textScrollX2; the first marquee is not affected.
        boolean cacheMatch = matchesScrollCache2(text, font, color, x, y, width, height);
        if (!cacheMatch) {
            setScrollCache2(text, font, color, x, y, width, height);
        }

        g.setClip(x, y, width, height);
        int textW = font.stringWidth(text);

        if (textW < width) {
            int drawX = x;
            if (align == 1) {
                drawX = x + width / 2;
            } else if (align == 8) {
                drawX = x + width;
            }
            TextRenderer.drawString(text, drawX, y, align | 16, g);
        } else {
            // Same wrap-around formula as the first marquee, with the same 50 px gap.
            int scrollX = -(-textScrollX2 % (textW + 50));
            TextRenderer.drawString(text, x + scrollX, y, 20, g);
            TextRenderer.drawString(text, x + scrollX + textW + 50, y, 20, g);

            if (textScrollX2 < -2147483548) {
                textScrollX2 = 0;
            }
            textScrollX2 -= 10;
        }

        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * 绘制内容页面(根据链接类型分发)
     */
    private void paintNewsPage(WapPage page, Graphics g) {
        // Only kind 1 pages are drawn here; the focused link's kind picks the news layout or the
        // article layout.
        if (page == null) return;
        if (page.kind != 1) return;

        // Link kinds other than 1 and 2 draw nothing.
        switch (page.links[page.sectionColorB].kind) {
            case 1:
                paintNewsItem(currentList, g);
                break;
            case 2:
                paintArticle(currentList, g);
                break;
        }
    }

    /**
     * 绘制新闻列表项
     */
    private void paintNewsItem(WapPage page, Graphics g) {
        // Content-scene view: a title band, the tab bar, a 65x118 cover at the top left and the
        // link text wrapped to its right.
        if (ensureScreen(false)) {
            return;
        }

        paintBackground(g);
        // The value returned is the bar's top y, so the content fill stops above it.
        int barHeight = paintTitleBar(page, g);     // 绘制标题栏，返回其Y位置

        // 绘制标题
        if (page != null && page.title != null && page.title.length() > 0) {
            int titleY = (28 - TextRenderer.smallFont.getHeight()) / 2;
            drawScrollingText(page.title, TextRenderer.smallFont,
                    AppConfig.focusBorder, 4, titleY, canvasRect.width - 8, 22, 1, g);
        }

        // 填充内容区域
        g.setColor(AppConfig.tintColor);
        // Fills from the 28 px title band down to the bar.
        g.fillRect(0, 28, canvasRect.width, barHeight - 28);

        // 绘制封面图片
        Image coverImg = null;
        // Without an image URL the cover stays null and the loading placeholder is drawn.
        if (page.links[page.sectionColorB].imageUrl != null &&
                page.links[page.sectionColorB].imageUrl.length() > 0) {
            coverImg = cache.fetchImage(page.links[page.sectionColorB].imageUrl, this);
        }

        // The placeholder is also scaled to 65x118, so the layout does not move when the real
        // image arrives.
        if (coverImg == null) {
            Image fallback = resources.getImage("/dwnLding.png");
            Image scaled = MiscUtils.scaleImage(fallback, 65, 118);
            g.drawImage(scaled, 1, 29, 20);
        } else {
            // Scaled again on every frame.
            Image scaled = MiscUtils.scaleImage(coverImg, 65, 118);
            g.drawImage(scaled, 1, 29, 20);
        }

        // 绘制文章标题
        MiscUtils.drawWrappedText(g, page.links[page.sectionColorB].text,
                TextRenderer.smallFont, AppConfig.focusBorder,
                1 + 65 + 10, 28 + 2, 100, 115, 6);
    }

    /**
     * 绘制文章详情
     */
    private void paintArticle(WapPage page, Graphics g) {
        // Article view: the text area runs from below the title band to the tab bar, or to 24 px
        // above the bottom when the page has no menu items.
        if (ensureScreen(false)) {
            return;
        }

        paintBackground(g);

        // 标题
        if (page != null && page.title != null && page.title.length() > 0) {
            int titleY = (28 - TextRenderer.smallFont.getHeight()) / 2;
            drawScrollingText(page.title, TextRenderer.smallFont,
                    AppConfig.focusBorder, 4, titleY, canvasRect.width - 8, 22, 1, g);
        }

        Image coverImg = null;
        // Default bottom edge when no tab bar is drawn.
        int barHeight = canvasRect.height - 24;

        // The tab bar is drawn only when there are menu items, and its top then becomes the text
        // area's bottom.
        if (page.menuItemCount > 0) {
            barHeight = paintTitleBar(page, g);     // 绘制标题栏并返回其Y位置
        }

        // Stored in fields because paintArticleText receives these values and the scroll keys rely
        // on the rows they produce.
        articleX = 0;
        articleY = 28;
        articleWidth = canvasRect.width;
        articleHeight = barHeight - 28;

        // imageLoaded marks that the placeholder was shown. When the real image arrives with the
        // mark set, resetTextState clears the kept image so the next frame uses the real one, and
        // the mark is cleared.
        if (page.links[page.sectionColorB].imageUrl != null &&
                page.links[page.sectionColorB].imageUrl.length() != 0) {
            if (page.links[page.sectionColorB].imageUrl != null &&
                    page.links[page.sectionColorB].imageUrl.length() > 0) {
                coverImg = cache.fetchImage(page.links[page.sectionColorB].imageUrl, this);
                // Still loading: the placeholder is drawn and the link is marked.
                if (coverImg == null) {
                    coverImg = resources.getImage("/dwnLding.png");
                    page.links[page.sectionColorB].imageLoaded = true;
                } else if (page.links[page.sectionColorB].imageLoaded) {
                    // Resets the article scroll as well as the kept image, because the row count
                    // above the text changes with the real image size.
                    resetTextState();
                    page.links[page.sectionColorB].imageLoaded = false;
                }
            }
        }

        // Errors while drawing the text are only printed, so the rest of the frame still appears.
        try {
            paintArticleText(coverImg, page.links[page.sectionColorB].text,
                    TextRenderer.smallFont, AppConfig.focusBorder,
                    articleX, articleY, articleWidth, articleHeight, 2, g);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 绘制文章文本(带滚动)
     */
    private void paintArticleText(Image image, String text, Font font, int color,
                                  int x, int y, int width, int height, int lineSpace, Graphics g) {
        // Each text row is the font height plus lineSpace. Example: 14 px with spacing 2 gives 16;
        // a 200 px area then shows 12 rows.
        int totalLineHeight = font.getHeight() + lineSpace;
        int imageLines = 0;

        if (image != null) {
            // Only the first image is kept; a later image is taken only after resetTextState has
            // cleared this one.
            if (articleImage == null) {
                articleImage = image;
            }
            int imgH = articleImage.getHeight();
            // Image rows are rounded up by one, as in layoutLines. Example: 100 px over 16 gives 7
            // rows.
            imageLines = imgH / totalLineHeight + 1;
        }

        // The text is wrapped again on every paint, 6 px narrower than the area.
        Vector textVector = MiscUtils.wrapText(text, font, width - 6);
        int totalVectorSize = textVector.size();

        // These two fields bound articleScroll in handleNewsKey, so scrolling needs at least one
        // paint first.
        articleVisibleRows = height / totalLineHeight;
        articleRows = imageLines + totalVectorSize;

        // 填充背景
        g.setColor(AppConfig.tintColor);
        // Clips to the article area; the clip is set to the whole canvas at the end.
        g.setClip(x, y, width, height);
        g.fillRect(x, y, width, height);
        g.setColor(color);

        // One extra row is drawn so that a partly visible last row still appears.
        int linesToDraw = Math.min(articleScroll + articleVisibleRows + 1, articleRows);
        int y_offset = 0;

        // Short articles are centered vertically. Example: 12 visible rows, 5 rows of content,
        // scroll 0 give (12-5)*16/2 = 56 px.
        if (linesToDraw - articleScroll < articleVisibleRows) {
            y_offset = (articleVisibleRows - linesToDraw + articleScroll) * totalLineHeight / 2;
        }

        for (int i = articleScroll; i < linesToDraw; i++) {
            // The image is drawn once, with its top kept on the first image row, and the index
            // then jumps past the remaining image rows.
            if (i < imageLines) {
                if (articleImage != null) {
                    g.drawImage(articleImage, x + width / 2,
                            -articleScroll * totalLineHeight + y + y_offset, 17);
                }
                // Moves the index to the last image row, so the next pass draws the first text
                // line.
                i = imageLines - 1;     // 跳过图片剩余行
            } else {
                // Text rows come after the image rows in the wrapped list.
                char[] textChars = (char[]) textVector.elementAt(i - imageLines);
                int textX = 2 + x;
                // Each row's y is its distance from the scroll position times the row height, plus
                // the centering offset.
                int textY = (i - articleScroll) * totalLineHeight + y;
                String textStr = new String(textChars);
                TextRenderer.drawString(textStr, textX, textY + y_offset, 20, g);
            }
        }

        // 绘制滚动条
        host.drawScrollBar(articleScroll, (articleRows - articleVisibleRows) + 1,
                x + width - 5, y, height, g);
        // Sets the clip to the whole canvas instead of restoring the previous one.
        g.setClip(0, 0, canvasRect.width, canvasRect.height);
    }

    /**
     * 重置文本状态
     */
    private void resetTextState() {
        // Clears the article scroll, its bounds and the kept image, so the next paint recomputes
        // them from scratch.
        articleScroll = 0;
        articleRows = 0;
        articleVisibleRows = 0;
        articleImage = null;
    }

    /**
     * 绘制底部标题/Tab栏，返回栏的Y位置
     */
    public final int paintTitleBar(WapPage page, Graphics g) {
        // Fits at most four menu labels from marginTop into the width minus 4, each with 8 px of
        // padding, on a 24 px bar; the focused tab is highlighted and its hint can scroll below
        // the bar.
        Font font = TextRenderer.smallFont;
        int availWidth = canvasRect.width - 4;
        // The array size matches the cap of four tabs in the loop below.
        String[] tabLabels = new String[4];     // 最多4个Tab
        int totalTabWidth = 2;
        int tabCount = 0;

        // 计算可显示的Tab数量
        for (int i = page.marginTop; i < page.menuItemCount; i++) {
            String label = page.menuItems[i].label;
            int labelWidth = font.stringWidth(label);
            int tabWidth = 4 + labelWidth + 4;

            // Example: available width 236 and labels 40, 50, 60 give 2+48+58+68 = 176; a fourth
            // label 70 px wide would make 254, so three tabs are shown.
            if (totalTabWidth + tabWidth > availWidth || tabCount >= 4) {
                break;
            }

            totalTabWidth += tabWidth;
            tabLabels[tabCount++] = label;
        }

        // The tab count is stored for handleNewsKey, which uses it to decide when the strip
        // shifts.
        visibleTabCount = tabCount;

        // 计算标题栏位置
        int barY = page.hasSoftKey ?
                canvasRect.height - 24 - 48 :   // 留出提示行
                canvasRect.height - 24 - 24 - 2; // 无提示行

        // With a hint the bar sits 48 px above the bottom bar, leaving a 24 px hint row under it;
        // without one it sits 50 px above the bottom of the area.
        g.setColor(AppConfig.highlightBlue);
        g.fillRect(0, barY, canvasRect.width, 24);

        // Centers the whole strip on its total width.
        int startX = (canvasRect.width - totalTabWidth) / 2;
        // The tabs start 1 px below the bar's top and are drawn 23 px high.
        int startY = barY + 24 - 23;
        int fontHeight = (23 - font.getHeight()) / 2;

        for (int i = 0; i < tabCount; i++) {
            int labelWidth = font.stringWidth(tabLabels[i]);
            int tabWidth = 4 + labelWidth + 4;

            // 选中Tab绘制背景
            if (i + page.marginTop == page.marginLeft) {
                // A 28 px rounded box behind the focused tab, which extends below the bar.
                g.setColor(AppConfig.listBackground);
                g.fillRoundRect(startX, startY, tabWidth, 28, 4, 4);
            }

            g.setColor(AppConfig.focusBorder);
            TextRenderer.drawString(tabLabels[i], startX + 4, startY + fontHeight, 20, g);
            startX += tabWidth;
        }

        // 绘制提示文字
        String hint = page.menuItems[page.marginLeft].hint;
        // The hint of the focused menu item runs in the row under the bar, using the second
        // marquee.
        if (hint != null && hint.length() > 0) {
            drawScrollingText2(page.menuItems[page.marginLeft].hint, font,
                    AppConfig.focusBorder, 2, barY + 24 + (24 - font.getHeight()) / 2,
                    availWidth, 24, 1, g);
        }

        // Callers use this y as the bottom of their content area.
        return barY;
    }

    /**
     * 设置滚动缓存
     */
    private void setScrollCache(String text, Font font, int color, int x, int y, int width, int height) {
        // Any new cache contents restart the marquee from the box's left edge.
        cachedText = text;
        cachedFont = font;
        cachedColor = color;
        cachedX = x;
        cachedY = y;
        cachedWidth = width;
        cachedHeight = height;
        // Resetting the offset here is what restarts the marquee whenever the drawn text or box
        // changes.
        textScrollX = 0;
    }

    /**
     * 检查滚动缓存
     */
    private boolean matchesScrollCache(String text, Font font, int color, int x, int y, int width, int height) {
        // An empty cache never matches, so the first draw always fills it.
        if (cachedText == null || cachedFont == null) {
            return false;
        }
        return cachedText.equals(text)
                && cachedFont.equals(font)
                && cachedColor == color
                && cachedX == x
                && cachedY == y
                && cachedWidth == width
                && cachedHeight == height;
    }

    /**
     * 设置滚动缓存(第二组)
     */
    private void setScrollCache2(String text, Font font, int color, int x, int y, int width, int height) {
        // Same as setScrollCache, for the second marquee.
        cachedText2 = text;
        cachedFont2 = font;
        cachedColor2 = color;
        cachedX2 = x;
        cachedY2 = y;
        cachedWidth2 = width;
        cachedHeight2 = height;
        textScrollX2 = 0;
    }

    /**
     * 检查滚动缓存(第二组)
     */
    private boolean matchesScrollCache2(String text, Font font, int color, int x, int y, int width, int height) {
        if (cachedText2 == null || cachedFont2 == null) {
            return false;
        }
        return cachedText2.equals(text)
                && cachedFont2.equals(font)
                && cachedColor2 == color
                && cachedX2 == x
                && cachedY2 == y
                && cachedWidth2 == width
                && cachedHeight2 == height;
    }

    /**
     * 绘制背景
     */
    private void paintBackground(Graphics g) {
        // Fills the area, then draws the title background image at the canvas origin.
        g.setColor(AppConfig.listBackground);
        g.fillRect(canvasRect.left, canvasRect.top, canvasRect.width, canvasRect.height);
        // Drawn at (0,0), not at the area's corner, so it assumes the area starts at the top left.
        Image bg = resources.getImage("/cr_t_back.png");
        g.drawImage(bg, 0, 0, 20);
    }

    /**
     * 纯色填充背景
     */
    private void paintClear(Graphics g) {
        // Fill only, without the title image, for the tab bar views.
        g.setColor(AppConfig.listBackground);
        g.fillRect(canvasRect.left, canvasRect.top, canvasRect.width, canvasRect.height);
    }

    /**
     * 尝试拨打电话或打开URL
     */
    public final void callOrOpen(String url) {
        // Hands the URL to the platform; tel: numbers are counted and saved, and a missing
        // platform handler produces an error message that depends on the URL scheme.
        try {
            // In MIDP, platformRequest returns true when the application must exit before the
            // request can be carried out, which is the case the notice alert explains.
            boolean result = host.midlet.platformRequest(url);

            // Counting happens only after platformRequest has returned without throwing.
            if (url.startsWith("tel:")) {
                String phone = url.substring(4);     // 去掉"tel:"前缀
                if (callCounts.containsKey(phone)) {
                    // The old count is removed, incremented and stored back as a string. Example:
                    // "2" becomes "3".
                    int count = Integer.parseInt((String) callCounts.remove(phone));
                    count++;
                    callCounts.put(phone, String.valueOf(count));
                } else {
                    callCounts.put(phone, "1");
                }
                // Saved after every call, so the counts survive a restart.
                saveCallCounts();
            }

            // The notice appears only when the platform needs the application to exit first.
            if (result) {
                showAlert(appName, wapNotice, AlertType.INFO);
            }
        } catch (ConnectionNotFoundException e) {
            // Each error message depends on the URL scheme: tel, http, or any other.
            if (url.startsWith("tel:")) {
                String phone = url.substring(4);
                showError("对不起，您的手机不支持在应用中调用通话功能，请退出MChat后直接拨打" + phone + "。");
            } else if (url.startsWith("http://")) {
                showError("对不起，您的手机不支持在应用中调用浏览器。");
            } else {
                showError("对不起，您的手机不支持该操作。");
            }
        }
    }

    /**
     * 构建带参数的URL
     */
    public final String buildUrl(String url) {
        // Appends fixed query parameters and the call statistics to a URL, using '?' or '&'
        // depending on whether it already has a query.
        String userAgent = AppConfig.getPlatformName();  // 平台名
        // "n" is sent when no calls have been counted.
        String ivrStats = "n";

        // Pairs are joined as number%7Ccount%7C (%7C is an encoded '|'). Example: counts 123→2 and
        // 456→1 give 123%7C2%7C456%7C1, in Hashtable enumeration order.
        if (callCounts.size() > 0) {
            StringBuffer statsBuffer = new StringBuffer();
            Enumeration keys = callCounts.keys();
            while (keys.hasMoreElements()) {
                Object phone = keys.nextElement();
                statsBuffer.append(phone + "%7C" + callCounts.get(phone) + "%7C");
            }
            if (statsBuffer.length() > 0) {
                // Removes the final three-character %7C.
                statsBuffer.delete(statsBuffer.length() - 3, statsBuffer.length());
            }
            ivrStats = statsBuffer.toString();
        }

        // Sends the current user id as a decimal string.
        String uinStr = Long.toString(MainController2.getCurrentUin());

        // 构建参数分隔符
        String separator = "&";
        // '?' starts the query when the URL has none; otherwise the parameters are added with '&'.
        if (url.indexOf(63) < 0) {
            separator = "?";
        }

        // The device id property is read only when platformVersion() is 1, otherwise "n" is sent;
        // the other values come from AppConfig or are fixed text.
        String extras = new StringBuffer(url.trim())
                .append(separator)
                .append(new StringBuffer("s_ime=").append(AppConfig.platformVersion() == 1 ? System.getProperty("com.nokia.mid.imei") : "n").toString())
                .append("&s_qq=").append(uinStr)
                .append("&s_ua=").append(userAgent)
                .append("&s_nav=").append("n")
                .append("&s_fr=").append("java_mchat_2007_beta1")
                .append("&s_mod=").append(AppConfig.modelName)
                .append("&s_chan=").append("03")
                .append("&s_m=").append("1")
                .append("&ivr_stat=").append(ivrStats)
                .toString();

        return extras;
    }

    /**
     * 显示提示框
     */
    public final void showAlert(String title, String text, AlertType type) {
        // Alerts that cannot be created or shown are silently ignored.
        try {
            Alert alert = new Alert(title, text, (Image) null, type);
            Display display = host.getDisplay();
            // The alert closes by itself after 5000 ms.
            alert.setTimeout(5000);
            display.setCurrent(alert);
        } catch (Exception ignored) {
        }
    }

    /**
     * 加载通话统计
     */
    public final void loadCallCounts() {
        // Always clears the table first, so a missing or unreadable record leaves it empty.
        callCounts.clear();
        char[] chars = Storage.readChars(CACHE_KEY);
        // Nothing is stored yet, for example before the first save.
        if (chars == null || chars.length <= 0) return;

        String str = new String(chars);
        String[] parts = MiscUtils.split(str, "|");
        // An odd number of pieces is treated as damaged and nothing is loaded.
        if (parts.length % 2 != 0) return;

        int pairs = parts.length / 2;
        for (int i = 0; i < pairs; i++) {
            // Example: "123|2|456|1" gives 123→"2" and 456→"1".
            callCounts.put(parts[i * 2], parts[i * 2 + 1]);
        }
    }

    /**
     * 保存通话统计
     */
    public final void saveCallCounts() {
        // Writes number|count pairs joined by '|', the format loadCallCounts reads.
        StringBuffer sb = new StringBuffer();
        Enumeration keys = callCounts.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            sb.append(key + "|" + callCounts.get(key) + "|");
        }
        if (sb.length() > 0) {
            // Drops the trailing separator; an empty table writes an empty record, which the
            // loader treats as nothing stored.
            sb.deleteCharAt(sb.length() - 1);
        }
        // Overwrites the whole record under CACHE_KEY.
        Storage.writeChars(CACHE_KEY, sb.toString().toCharArray());
    }

    /**
     * 显示错误状态
     */
    public final void showError(String message) {
        // Entering state 1 makes paint show the error panel and limits keys to back and clear.
        state = 1;
        errorMessage = message;
    }

    /**
     * 过滤视频(如果不支持)
     */
    private static void filterVideos(WapPage page) {
        // Only runs when the device lacks 3GPP video support and the page is kind 1 with a focused
        // kind 1 link; menu items whose URL contains ".3gp" are removed in place.
        if (MediaSupport.supportsVideo3gpp()) return;
        // Article links and other page kinds keep all their items.
        if (page.kind != 1 || page.links[page.sectionColorB].kind != 1) return;

        // Copies the current items first, because the loop writes the kept ones back into the same
        // array.
        WapPage.PageEntry[] copy = new WapPage.PageEntry[page.menuItemCount];
        System.arraycopy(page.menuItems, 0, copy, 0, page.menuItemCount);
        // The count and hasSoftKey are rebuilt from the kept items only.
        page.menuItemCount = 0;
        page.hasSoftKey = false;

        for (int i = 0; i < copy.length; i++) {
            // The comparison ignores case, so ".3GP" links are removed as well.
            if (copy[i].url.toLowerCase().indexOf(".3gp") == -1) {
                page.menuItems[page.menuItemCount++] = copy[i];
                // Any kept item with a non-empty hint makes paintTitleBar reserve the hint row.
                if (copy[i].hint != null && !copy[i].hint.equals("")) {
                    page.hasSoftKey = true;
                }
            }
        }
    }

    /**
     * 重置(关闭播放器并清除缓存)
     */
    public final void reset() {
        // Stops playback and clears the loader cache; reloadRoot calls this before leaving the
        // portal.
        closePlayer();
        if (cache != null) {
            cache.clearCache();
        }
    }

    /**
     * 页面成功加载回调
     */
    public final void onPageLoaded(WapPage page, int tab, boolean resetCache) {
        // Filters the page before storing it, so history and painting only see the filtered menu.
        filterVideos(page);
        // addList also makes the page current when its tab is the one shown.
        addList(page, tab);
        state = -1;
        // A false flag empties the call counts and saves the empty record, so those counts are not
        // sent with later requests.
        if (!resetCache) {
            callCounts.clear();
            saveCallCounts();
        }
    }

    /**
     * 短信发送结果回调
     */
    public final void onLoadResult(int result) {
        // 1 becomes the SMS failure state (3) and 2 the success state (2); other codes leave the
        // state unchanged. The next key press returns to idle.
        switch (result) {
            case 1:     // 短信发送失败
                state = 3;
                break;
            case 2:     // 短信发送成功
                state = 2;
                break;
            default:
                break;
        }
    }

    /**
     * 命令回调
     */
    public void commandAction(Command cmd, Displayable disp) {
        // Only the back command is handled; it leaves the screen.
        if (cmd == backCommand) {
            host.popScreen();
        }
    }

    /**
     * 返回主菜单
     */
    private void reloadRoot() {
        // Stops media and clears the cache before switching the scene to the parent's main page.
        reset();
        parent.hideMainPage();
        host.setScene(parent.mainPage, false);
    }

    /**
     * 确保当前屏幕，切换时返回true
     */
    public final boolean ensureScreen(boolean showTabBar) {
        // Returns true right after switching to the requested scene, so callers skip the rest of
        // the frame; returns false when the scene is already correct.
        if (showTabBar) {
            // 需要显示Tab栏
            if (!host.scene.equals(tabBar)) {
                host.setScene(tabBar, false);
                // The frame is skipped because the scene just set will paint on its next tick.
                return true;     // 需要重新显示
            }
        } else {
            // 需要显示内容widget
            if (!host.scene.equals(newsTab)) {
                host.setScene(newsTab, false);
                return true;     // 需要重新显示
            }
        }
        return false;
    }

    /**
     * 菜单回调
     */
    public final void onAction(int menuId) {
        // The menu ids are the ones given to the menu entries built by showPageMenu, showItemMenu
        // and showArticleMenu.
        switch (menuId) {
            case 0:     // 选择
                playAudio(currentList);
                break;

            case 1:     // 重新加载根页面
                // Clearing the tab's page makes addList treat the reloaded page as a new root and
                // clear the history.
                currentList = null;
                pageLists[currentTab] = null;
                currentList = pageLists[currentTab];
                // Requests the root URL; the state is set to loading right after, as in showTab.
                openUrl(rootUrls[currentTab]);
                state = 0;
                break;

            case 2:     // 下一条
                // Next and previous items replace the top history key instead of being pushed.
                replaceHistory = true;
                if (currentList.navigation != null && currentList.navigation.nextUrl != null) {
                    openUrl(currentList.navigation.nextUrl);
                }
                break;

            case 3:     // 上一条
                replaceHistory = true;
                if (currentList.navigation != null && currentList.navigation.prevUrl != null) {
                    openUrl(currentList.navigation.prevUrl);
                }
                break;

            case 4:     // 返回聊天
                parent.showContacts(false);
                break;

            case 5:     // 帮助
                openHelp();
                break;

            case 6:     // 返回主菜单
                reloadRoot();
                break;

            case 7:     // 开始播放
                if (player != null) {
                    player.play();
                }
                break;

            case 8:     // 暂停
                if (player != null) {
                    player.pause();
                }
                break;

            case 9:
                if (player != null) {
                    player.pause();
                }
                break;

            case 10:    // 返回首页
                // Returns to the stored root without a network request, clearing the tab's
                // history.
                pageLists[currentTab] = rootLists[currentTab];
                currentList = pageLists[currentTab];
                historyStacks[currentTab].removeAllElements();
                resetScroll();
                break;

            case 11:    // 选择项
                // Turns game action 8 (FIRE) back into a key code and feeds it to handlePageKey,
                // so the select entry acts like FIRE on the selected item.
                handlePageKey(((Canvas) host).getKeyCode(8));
                break;
        }
    }

    /**
     * 显示页面菜单
     */
    private void showPageMenu() {
        // The link-list menu: select, back to chat, home (only away from the root URL), main menu
        // and help.
        menu.clear();
        menu.addEntry(new MenuItem("选择", 0, this, 0));
        menu.addEntry(new MenuItem("返回MChat聊天", 4, this, 0));
        // Compares the page key with the raw root URL string.
        if (!pageLists[currentTab].key.equals(rootUrls[currentTab])) {
            menu.addEntry(new MenuItem(currentTab == 1 ? "返回音乐首页" : "返回资讯首页", 10, this, 0));
        }
        menu.addEntry(new MenuItem("返回主菜单", 6, this, 0));
        menu.addEntry(new MenuItem("帮助", 5, this, 0));
        menu.setOpen(true);
    }

    /**
     * 显示项菜单
     */
    private void showItemMenu() {
        // The section menu sends id 11, and so FIRE, for select; the entry's last argument is 2
        // for text sections, for no valid section, and 0 otherwise.
        menu.clear();
        if (selectedItemIndex >= 0 && selectedItemIndex < currentList.sectionCount) {
            WapPage.PageSection section = currentList.sections[selectedItemIndex];
            // Decided by the current section's kind, read only when the index is in range.
            int menuId = section.kind == 1 ? 2 : 0;     // 文本=2, 其他=0
            menu.addEntry(new MenuItem("选择", 11, this, menuId));
        } else {
            menu.addEntry(new MenuItem("选择", 11, this, 2));
        }
        menu.addEntry(new MenuItem("返回MChat聊天", 4, this, 0));
        if (!pageLists[currentTab].key.equals(rootUrls[currentTab])) {
            menu.addEntry(new MenuItem(currentTab == 0 ? "返回资讯首页" : "返回音乐首页", 10, this, 0));
        }
        menu.addEntry(new MenuItem("返回主菜单", 6, this, 0));
        menu.addEntry(new MenuItem("帮助", 5, this, 0));
        menu.setOpen(true);
    }

    /**
     * 内容页菜单
     */
    private void showArticleMenu() {
        // The article menu offers next and previous only when the page has those URLs, and always
        // offers home.
        menu.clear();
        // Both checks read navigation, which may be null on pages without neighbours.
        if (currentList.navigation != null && currentList.navigation.nextUrl != null) {
            menu.addEntry(new MenuItem("下一条", 2, this, 0));
        }
        if (currentList.navigation != null && currentList.navigation.prevUrl != null) {
            menu.addEntry(new MenuItem("上一条", 3, this, 0));
        }
        menu.addEntry(new MenuItem("返回MChat聊天", 4, this, 0));
        // Added without the root comparison the other menus make.
        menu.addEntry(new MenuItem(currentTab == 0 ? "返回资讯首页" : "返回音乐首页", 10, this, 0));
        menu.addEntry(new MenuItem("返回主菜单", 6, this, 0));
        menu.addEntry(new MenuItem("帮助", 5, this, 0));
        menu.setOpen(true);
    }

    /**
     * 帮助页面
     */
    private void openHelp() {
        // Help is delegated entirely to the parent.
        parent.refreshListAgain();
    }

    /**
     * 判断是否为本屏的Tab项
     */
    public final boolean handleInput(ImageItem2 item) {
        // Tells whether an item is one of the two tab items created in enter.
        for (int i = 0; i < 2; i++) {
            if (tabs[i].equals(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取状态
     */
    public final int getState() {
        // A constant identifier for this screen.
        return 2;
    }

    /**
     * 显示Tab(静态包装)
     */
    public static void showTabStatic(WapPortalScreen portal, int index) {
        // Static bridge used by the anonymous tab items to reach the private showTab.
        portal.showTab(index);
    }
}
