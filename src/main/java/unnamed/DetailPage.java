/*
 * Shows a contact's profile as scrollable text and can download and show the contact's picture. A
 * state field drives it: 0 is text with a tip overlay, 1 is the ready text, 2 is download progress
 * and 3 is the picture view. showRecord or showImageRecord fill the page and push it as the scene.
 * Keys go to the popup menu while it is open, otherwise to the handler for the current state, and
 * menu picks come back through onAction. The picture download runs through host.taskQueue, and
 * onIndex, onBytes and onStart act only for the request held in pendingRequest. reset clears the
 * download and picture and pops the screen, and the loaded flag stops it from running twice.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DetailPage extends Widget
  implements PhraseActionListener, DataListener
{

  /** 加载状态 **/
  private int state;

  /** 详情页面种类 **/
  private int pageType;

  /** 主窗口 **/
  private MainController host;

  /** 字体 **/
  private Font font;

  /** 行高 **/
  private int lineHeight;

  /** 资料数据 **/
  private ContactSnapshot profile;

  /** 记录 **/
  private Friend friend;

  /** 页面显示标志 **/
  private boolean loaded;

  /** 文本绘制区域 **/
  private Rect contentArea;

  /** 头部绘制区域 **/
  private Rect headerArea;

  /** 底部绘制区域 **/
  private Rect footerArea;

  /** 标签 **/
  private String title;

  /** 请求图像标识 **/
  private boolean imageRequested;

  /** 文本滚动偏移 **/
  private int scrollY;

  /** 总页数 **/
  private int pageCount;

  /** 接收字节 **/
  private long receivedBytes;

  /** 总字节 **/
  private long totalBytes;

  /** 进度 0-100 **/
  private int progress;

  /** 图像对象 **/
  private Image image;

  /** 图像X偏移 **/
  private int imageX;

  /** 图像Y偏移 **/
  private int imageY;

  /** 资料文字对象 **/
  private ChatItem textBlock;

  /** 菜单对象 **/
  private PopupMenu menu;

  /** 下载请求对象 **/
  private HttpRequest pendingRequest;

  /** 请求标识 **/
  private int requestId;

  /** 字符串资源常量 **/
  private final String headerText = LocaleStrings.getString(30);

  /**
   * Used as the right-hand status bar label in every state and as the label of the menu entry that
   * closes the page.
   */
  private final String spaceText = LocaleStrings.getString(1);

  /** 性别名称数组 **/
  private final String[] genderNames;

  /** 好友等级名称数组 **/
  private final String[] levelNames;

  /** 群成员等级名称数组 **/
  private final String[] rankNames;

  /** 在线状态名称数组 **/
  private final String[] classNames;

  /**
   * Areas come from bounds. The header is 28 pixels high, the footer 24, and the content area is
   * inset 5 pixels on every side between them.
   */
  public DetailPage(MainController host)
  {
    super(host.screen);
    pageType = 0;
    font = TextRenderer.smallFont;
    lineHeight = font.getHeight();
    loaded = false;
    title = "";
    imageRequested = false;
    scrollY = 0;
    pageCount = 0;
    receivedBytes = 0L;
    totalBytes = 0L;
    progress = 0;
    image = null;
    imageX = 0;
    imageY = 0;
    pendingRequest = null;
    requestId = -1;
    // buildInfoText indexes this by profile.constellation, so that value must be 0 or 1 or the
    // lookup throws.
    genderNames = new String[] {
      LocaleStrings.getString(105),
      LocaleStrings.getString(106) };

    // Thirteen entries, with an empty index 0 followed by twelve named ones; buildInfoText indexes
    // this by vipLevel, so values above 12 throw.
    levelNames = new String[] { "", LocaleStrings.getString(142),
      LocaleStrings.getString(143), LocaleStrings.getString(144),
      LocaleStrings.getString(145), LocaleStrings.getString(146),
      LocaleStrings.getString(147), LocaleStrings.getString(148),
      LocaleStrings.getString(149), LocaleStrings.getString(150),
      LocaleStrings.getString(151), LocaleStrings.getString(152),
      LocaleStrings.getString(153) };

    // Same shape as levelNames (13 entries, index 0 empty), indexed by vipFlag.
    rankNames = new String[] { "", LocaleStrings.getString(154),
      LocaleStrings.getString(155), LocaleStrings.getString(156),
      LocaleStrings.getString(157), LocaleStrings.getString(158),
      LocaleStrings.getString(159), LocaleStrings.getString(160),
      LocaleStrings.getString(161), LocaleStrings.getString(162),
      LocaleStrings.getString(163), LocaleStrings.getString(164),
      LocaleStrings.getString(165) };

    // Six entries, reached only through classNameOf, which maps status 48..53 onto indices 0..5.
    classNames = new String[] { "", LocaleStrings.getString(166),
      LocaleStrings.getString(167), LocaleStrings.getString(168),
      LocaleStrings.getString(169), LocaleStrings.getString(170) };

    this.host = host;
    // Each entry is built with this page and a command id, and onAction switches on those ids.
    menu = new PopupMenu(canvas);
    headerArea = new Rect(this.bounds.left, this.bounds.top, this.bounds.width, 28);
    footerArea =
      new Rect(this.bounds.left, this.bounds.top + this.bounds.height - 24, this.bounds.width,
        24);

    contentArea =
      new Rect(this.bounds.left + 5, this.bounds.top + headerArea.height + 5,
        this.bounds.width - 10, this.bounds.height - headerArea.height
          - footerArea.height - 10);

    visible = true;
  }

  /**
   * 显示资料记录
   * 
   * @param friend 记录对象
   */
  public final void showRecord(Friend friend)
  {
    this.friend = friend;
    pageType = this.friend.kind;
    setState(0);
    // This first layout runs before the profile is fetched, so it uses whatever profile is held at
    // that moment, or the friend-only fallback text when that profile is null.
    layoutText();
    // The fetched profile is the object the text is built from, and its uin decides below whether
    // the page is ready at once.
    profile = host.settings.getMemberInfo(this.friend);
    imageRequested = false;
    loaded = true;
    // For the signed-in user's own uin the text is laid out again and shown as ready at once;
    // otherwise the page stays in state 0 until refresh moves it to 1.
    if (profile.uin == MainController2.getCurrentUin())
    {
      layoutText();
      setState(1);
    }
    canvas.setScene(this, true);
  }

  /**
   * 显示记录信息
   * 
   * @param uin 好友账号
   */
  public final void showRecordById(long uin)
  {
    friend = MainController2.getOrCreateMember(uin);
    // A null from getOrCreateMember leaves the page as it was.
    if (friend != null)
      showRecord(friend);
  }

  private void layoutText()
  {
    // buildInfoText reads profile and, when that is null, friend, so both must be set as needed
    // before this runs; the text wraps to the content width.
    textBlock =
      new ChatItem("", buildInfoText(), font, contentArea.width, 20,
        -1, 0, false);

    // Counts scroll steps of one font line needed to bring the text bottom into view, plus one;
    // the 16 + 5 is the room above the text. Example: 10 lines of 12 pixels give 120 + 21 = 141,
    // and with a 100 pixel area and lineHeight 12, 41 / 12 = 3, plus 1 is 4; the remainder 5
    // raises it to 5.
    pageCount =
      (textBlock.lineHeight * textBlock.lineCount + 16 + 5
        - contentArea.height)
        / lineHeight + 1;
    if ((textBlock.lineHeight * textBlock.lineCount + 16 + 5 - contentArea.height)
      % lineHeight > 0)
    {
      pageCount++;
    }
  }

  /**
   * 显示图像记录
   * 
   * @param friend 记录对象
   */
  public final void showImageRecord(Friend friend)
  {
    this.friend = friend;
    pageType = this.friend.kind;
    // A picture kept from an earlier download is centered and shown again without a new request.
    if (image == null)
    {
      setState(2);
      if (this.friend != null)
        requestImage();
    } else
    {
      // Centering offsets go negative when the picture is larger than the area. For example, width
      // 300 in a 230 pixel area gives -35, which scrollImage then treats as a panned position.
      imageX = (contentArea.width - image.getWidth()) / 2;
      imageY = (contentArea.height - image.getHeight()) / 2;
      setState(3);
    }
    loaded = true;
    // Marks a page opened straight into the picture. Back from the picture or the download then
    // leaves the page instead of returning to the text, and refresh and updateDescription skip it.
    imageRequested = true;
    canvas.setScene(this, true);
  }

  /** 重置页面状态 **/
  private void reset()
  {
    // The loaded guard makes a second call do nothing, so popScreen runs once for each shown page.
    if (loaded)
    {
      scrollY = 0;
      profile = null;
      requestId = -1;
      pendingRequest = null;
      receivedBytes = 0L;
      progress = 0;
      image = null;
      totalBytes = 0L;
      imageRequested = false;
      // Returning to state 0 also re-issues the state-0 tip through host.showTip before the screen
      // is popped.
      setState(0);
      canvas.popScreen();
      loaded = false;
    }
  }

  /** 打开菜单 **/
  private void buildMenu()
  {
    // The menu is rebuilt on every open, so its entries match the current pageType and device
    // support.
    menu.clear();
    // pageType 1 gets entry 500 and the follow entry 601; every other kind gets entry 503 instead.
    // Both lists end with entry 504, which closes the page.
    if (pageType == 1)
    {
      menu.addEntry(new MenuItem(LocaleStrings.getString(126), 500,
        this, 0));
      // The picture entry passes 2 instead of 0 as its last argument when
      // AppConfig.isSupportedByDevice() is false.
      menu.addEntry(new MenuItem(LocaleStrings.getString(125), 501,
        this, AppConfig.isSupportedByDevice() ? 0 : 2));
      menu.addEntry(new MenuItem("关注好友", 601, this, 0));
      menu.addEntry(new MenuItem(spaceText, 504, this, 0));
    } else
    {
      menu.addEntry(new MenuItem(LocaleStrings.getString(109), 503,
        this, 0));
      menu.addEntry(new MenuItem(LocaleStrings.getString(125), 501,
        this, AppConfig.isSupportedByDevice() ? 0 : 2));
      menu.addEntry(new MenuItem(spaceText, 504, this, 0));
    }
    // Places the menu at the left edge with its bottom touching the top of the footer.
    menu.setPosition(this.bounds.left, footerArea.top
      - menu.getBoundsHeight());
    menu.setOpen(true);
  }

  /** 构建资料文字 **/
  private String buildInfoText()
  {
    StringBuffer info = new StringBuffer();
    // With a profile, each label carries its value. Without one, only the uin and
    // friend.describe() are filled and the other labels stay empty, so friend must be non-null
    // then.
    if (profile != null)
    {
      short age = profile.age;
      // The location and company labels end in a line break, so those values sit on their own
      // lines.
      info.append(LocaleStrings.getString(28)).append(": ")
        .append(profile.uin).append("\n")
        .append(LocaleStrings.getString(29)).append(": ")
        .append(profile.nickname).append("\n")
        .append(LocaleStrings.getString(130)).append(": ")
        .append(profile.signature).append("\n")
        .append(LocaleStrings.getString(133)).append(": ")
        .append(profile.remark).append("\n")
        .append(LocaleStrings.getString(131)).append(": ")
        .append("\n").append(profile.province).append("\n")
        .append(LocaleStrings.getString(112)).append(": ").append(age)
        .append("\n").append(LocaleStrings.getString(111)).append(": ")
        .append(genderNames[profile.constellation]).append("\n")
        .append(LocaleStrings.getString(132)).append(": ")
        .append(classNameOf(profile.onlineStatus)).append("\n")
        .append(LocaleStrings.getString(136)).append(": ")
        .append(profile.job).append("\n")
        .append(LocaleStrings.getString(135)).append(": ")
        .append(profile.hometown).append("\n")
        .append(LocaleStrings.getString(134)).append(": ")
        .append(profile.school).append("\n")
        .append(LocaleStrings.getString(139)).append(": ")
        .append(profile.email).append("\n")
        .append(LocaleStrings.getString(138)).append(": ")
        .append(levelNames[profile.vipLevel]).append("\n")
        .append(LocaleStrings.getString(137)).append(": ")
        .append(rankNames[profile.vipFlag]).append("\n")
        .append(LocaleStrings.getString(140)).append(": ").append("\n")
        .append(profile.company).append("\n");
    } else
    {
      info.append(LocaleStrings.getString(28)).append(": ")
        .append(friend.uin).append("\n")
        .append(LocaleStrings.getString(29)).append(": ")
        .append(friend.describe()).append("\n")
        .append(LocaleStrings.getString(130)).append(": ").append("")
        .append("\n").append(LocaleStrings.getString(133)).append(": ")
        .append("").append("\n").append(LocaleStrings.getString(131))
        .append(": ").append("\n").append("").append("\n")
        .append(LocaleStrings.getString(112)).append(": ").append("")
        .append("\n").append(LocaleStrings.getString(132)).append(": ")
        .append("").append("\n").append(LocaleStrings.getString(111))
        .append(": ").append("").append("\n")
        .append(LocaleStrings.getString(136)).append(": ").append("")
        .append("\n").append(LocaleStrings.getString(135)).append(": ")
        .append("").append("\n").append(LocaleStrings.getString(134))
        .append(": ").append("").append("\n")
        .append(LocaleStrings.getString(139)).append(": ").append("")
        .append("\n").append(LocaleStrings.getString(138)).append(": ")
        .append("").append("\n").append(LocaleStrings.getString(137))
        .append(": ").append("").append("\n")
        .append(LocaleStrings.getString(140)).append(": ").append("\n")
        .append("").append("\n");
    }
    return info.toString();
  }

  /** 获取在线状态名称 **/
  private String classNameOf(byte status)
  {
    // Status outside 48..53 falls back to 48, which is index 0, the empty name; for example, 50
    // maps to classNames[2] and 60 to classNames[0].
    if (status > 53 || status < 48)
      status = 48;
    return classNames[status - 48];
  }

  /** 刷新页面 **/
  public final void refresh()
  {
    // Re-lays out only when the page shows text for a fetched profile that belongs to the current
    // friend; pages opened for the picture are skipped.
    if (!loaded)
      return;
    if (friend == null)
      return;
    if (profile == null)
      return;
    if (imageRequested)
      return;
    if (profile.uin != friend.uin)
      return;

    layoutText();
    // States 2 and 3 keep their view; only the two text states are moved to ready.
    if (state == 1 || state == 0)
    {
      setState(1);
    }
  }

  /** 绘制页面 **/
  public final void paint(Graphics g)
  {
    // The whole bounds are cleared first because each state draws only part of the page.
    g.setColor(AppConfig.listBackground);
    g.fillRect(this.bounds.left, this.bounds.top, this.bounds.width, this.bounds.height);
    host.drawTabLabel(title, MainController.modeLeft, g);
    // The left status bar label appears only once the text is ready.
    if (state == 1)
    {
      host.drawStatusBar(false, headerText, spaceText, g);
    } else
    {
      host.drawStatusBar(false, "", spaceText, g);
    }
    if (state == 1)
    {
      paintText(g);
    } else if (state == 0)
    {
      paintText(g);
      host.drawTip(g);
    } else if (state == 2)
    {
      // Progress is recomputed from the request's byte counts on every repaint, not in the network
      // callbacks.
      updateProgress();
      paintProgress(g, progress);
    } else if (state == 3)
    {
      paintImage(g);
    }
    // The menu is drawn last so it covers whatever the state drew.
    if (menu.open)
    {
      menu.paint(g);
    }
  }

  private void paintText(Graphics g)
  {
    // The caller's clip is saved and restored before the scroll bar is drawn, because the bar sits
    // at the right edge of bounds, outside the content area.
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();

    g.setClip(contentArea.left, contentArea.top, contentArea.width,
      contentArea.height);
    g.setColor(AppConfig.focusBorder);
    // scrollY is zero or negative, so the head icon and the text move up together by that amount;
    // the text starts 16 + 5 pixels below the icon's top.
    IconRenderer.drawHeadIcon(friend.level, friend.status,
      contentArea.left + 5, contentArea.top + scrollY, 20, g);

    textBlock.paint(contentArea.left, contentArea.top + scrollY + 16 + 5, g);
    g.setClip(clipX, clipY, clipWidth, clipHeight);
    if (textBlock.lineCount * textBlock.lineHeight + 16 > contentArea.height)
    {
      // The bar position is the number of line steps scrolled: scrollY -36 with lineHeight 12 is
      // step 3 of pageCount.
      canvas.drawScrollBar(-scrollY / lineHeight, pageCount, this.bounds.left
        + this.bounds.width - 5, headerArea.top + headerArea.height,
        this.bounds.height - headerArea.height - footerArea.height, g);
    }
  }

  private void paintProgress(Graphics g, int percent)
  {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();

    // The bar is one small-font line plus 4 pixels high, 2 pixels narrower than the content area,
    // and centered vertically in it.
    int barHeight = TextRenderer.smallFont.getHeight() + 4;
    int barWidth = contentArea.width - 2;
    int barY = (contentArea.height - barHeight) / 2;
    // Scales the inner width (barWidth - 4) by percent: 70 percent of a 200 pixel bar is 70 * 196
    // / 100 = 137 pixels.
    int fillWidth = percent * (barWidth - 4) / 100;
    String progressText =
      new StringBuffer("正在下载... ").append(percent).append("%")
        .toString();
    int textX =
      (barWidth - 4 - TextRenderer.smallFont.stringWidth(progressText)) / 2;

    g.setClip(contentArea.left, contentArea.top, contentArea.width,
      contentArea.height);
    // The coordinates below are relative to the content area's top-left corner until the matching
    // translate back.
    g.translate(contentArea.left, contentArea.top);

    g.setColor(AppConfig.dividerColor);
    g.drawRoundRect(0, barY, barWidth, barHeight, 5, 5);

    g.setColor(AppConfig.scrollColor);
    g.fillRect(2, barY + 2, fillWidth, barHeight - 4);

    // The label is drawn twice under complementary clips, in the background color over the filled
    // part and in the fill color over the empty part, so the text stays readable where the fill
    // edge crosses it.
    g.setClip(2, barY + 2, fillWidth, barHeight - 4);

    g.setColor(AppConfig.listBackground);
    TextRenderer.drawString(progressText, textX, barY + 2, 20, g);

    g.setClip(2 + fillWidth, barY + 2, barWidth - 4 - fillWidth,
      barHeight - 4);
    g.setColor(AppConfig.scrollColor);
    TextRenderer.drawString(progressText, textX, barY + 2, 20, g);

    // The translate is undone before the clip is restored, because setClip works in translated
    // coordinates.
    g.translate(-contentArea.left, -contentArea.top);
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  private void paintImage(Graphics g)
  {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    g.setClip(contentArea.left, contentArea.top, contentArea.width,
      contentArea.height);
    if (image != null)
    {
      // Anchor 20 is Graphics.TOP | Graphics.LEFT, so imageX and imageY place the picture's
      // top-left corner inside the content area.
      g.drawImage(image, contentArea.left + imageX, contentArea.top
        + imageY, 20);
      g.setClip(clipX, clipY, clipWidth, clipHeight);
      // The scroll bar counts 10 pixel pan steps: a 245 pixel picture in a 200 pixel area needs 45
      // / 10 = 4 steps, plus 1 for the remainder of 5.
      if (image.getHeight() > contentArea.height)
      {
        int scrollSteps =
          (image.getHeight() - contentArea.height) / 10;
        if ((image.getHeight() - contentArea.height) % 10 > 0)
          scrollSteps++;
        canvas.drawScrollBar(-imageY / 10, scrollSteps, contentArea.left
          + contentArea.width, headerArea.top + headerArea.height,
          this.bounds.height - headerArea.height - footerArea.height, g);
      }
    } else
    {
      // Without a picture, such as after a download that failed to decode or was never queued, the
      // host's tip is shown instead.
      host.drawTip(g);
      g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
  }

  private void scrollImage(int direction)
  {
    if (image == null)
      return;

    int width = image.getWidth();
    int height = image.getHeight();
    // Each arrow pans 10 pixels, only along an axis where the picture is larger than the area. The
    // offset is clamped between area size minus picture size and 0, and smaller pictures stay
    // centered.
    if (direction == Canvas.UP)
    {
      if (height > contentArea.height)
      {
        if (imageY < 0)
        {
          imageY += 10;
        }
        if (imageY > 0)
        {
          imageY = 0;
        }
      }
    } else if (direction == Canvas.DOWN)
    {
      if (height > contentArea.height)
      {
        // Example: height 250, area 200, imageY -45. Since 200 + 45 = 245 < 250 the offset moves
        // to -55, then 255 > 250 clamps it to -50, where the picture bottom meets the area bottom.
        if (contentArea.height - imageY < height)
        {
          imageY -= 10;
        }
        if (contentArea.height - imageY > height)
        {
          imageY = contentArea.height - height;
        }
      }
    } else if (direction == Canvas.LEFT)
    {
      if (width > contentArea.width)
      {
        if (imageX < 0)
        {
          imageX += 10;
        }
        if (imageX > 0)
        {
          imageX = 0;
        }
      }
    } else if (direction == Canvas.RIGHT)
    {
      if (width > contentArea.width)
      {
        if (contentArea.width - imageX < width)
        {
          imageX -= 10;
        }
        if (contentArea.width - imageX > width)
        {
          imageX = contentArea.width - width;
        }
      }
    }
  }

  private void setState(int newState)
  {
    state = newState;
    // Besides storing the state, this sets the tab title and host tip for it; state 2 keeps the
    // current tip.
    switch (state)
    {
      case 0:
      case 1:
        title = "详细信息";
        host.showTip(LocaleStrings.getString(27));
        break;
      case 2:
        title = LocaleStrings.getString(125);
        break;
      case 3:
        // The title names the friend only when a picture exists; otherwise a fixed string is used.
        if (image != null)
        {
          title = friend.describe();
        } else
        {
          title = LocaleStrings.getString(127);
        }
        host.showTip(LocaleStrings.getString(121));
        break;
    }
  }

  public final void onKeyAction(int keyCode)
  {
    // An open menu takes every key, so the state handlers never see keys meant for it.
    if (menu.open)
    {
      menu.handleKey(keyCode);
      return;
    }
    switch (state)
    {
      case 0:
        handleKeyInfo(keyCode);
        return;
      case 1:
        handleKeyDetail(keyCode);
        return;
      case 2:
        handleKeyLoading(keyCode);
        return;
      case 3:
        handleKeyImage(keyCode);
        break;
    }
  }

  private void handleKeyImage(int keyCode)
  {
    int action = canvas.getGameAction(keyCode);
    // Every key is turned into a game action and pans first; back and clear are checked after
    // that.
    scrollImage(action);
    if (keyCode == AppConfig.backKeyCode()
      || keyCode == AppConfig.clearKeyCode())
    {
      // A page opened directly for the picture is left entirely, while one reached from the text
      // returns to the ready text view.
      if (imageRequested)
      {
        reset();
      } else
      {
        setState(1);
      }
    }
  }

  private void handleKeyLoading(int keyCode)
  {
    // Only back stops a running download; clear does nothing in this state.
    if (keyCode == AppConfig.backKeyCode())
    {
      cancelDownload();
    }
  }

  private void handleKeyInfo(int keyCode)
  {
    // State 0 allows only leaving the page, with no menu and no scrolling.
    if (keyCode == AppConfig.backKeyCode()
      || keyCode == AppConfig.clearKeyCode())
    {
      reset();
    }
  }

  private void handleKeyDetail(int keyCode)
  {
    if (keyCode == AppConfig.selectKeyCode())
    {
      buildMenu();
    } else if (keyCode == AppConfig.backKeyCode()
      || keyCode == AppConfig.clearKeyCode())
    {
      reset();
    }

    // Scrolling is checked for the same key after the select and back handling.
    int action = canvas.getGameAction(keyCode);
    // The down key scrolls only while the laid-out text reaches below the content area.
    if (textBlock.lineCount * textBlock.lineHeight + 16 + 5 > contentArea.height)
    {
      if (action == Canvas.UP)
      {
        // Up moves one font line and stops at 0, since scrollY only changes in lineHeight steps
        // starting from 0.
        if (scrollY < 0)
        {
          scrollY += lineHeight;
        }
      } else if (action == Canvas.DOWN)
      {
        // Down asks the text block for its painted bounds at the current scroll and moves one line
        // only while its bottom is still below the content area's bottom.
        Rect bounds =
          textBlock.getBounds(contentArea.left, contentArea.top
            + scrollY + 16 + 5);

        if (bounds.top + bounds.height > contentArea.top + contentArea.height)
        {
          scrollY -= lineHeight;
        }
      }
    }
  }

  /** 更新签名 **/
  public final void updateDescription(Friend friend, String signature)
  {
    // Nothing happens before a record is shown or after the page has been reset.
    if (this.friend != null && loaded)
    {
      // The match uses equals on the passed friend, so the argument must be non-null.
      if (!friend.equals(this.friend) || profile == null || imageRequested)
        return;
      // Only the text view of a loaded profile takes the update.
      profile.signature = signature;
      // The new signature is stored in the held profile object, and then the text is rebuilt and
      // shown as ready.
      layoutText();
      setState(1);
    }
  }

  public final void onAction(int commandId)
  {
    switch (commandId)
    {
      case 500:
        host.resultDisplay.showFriendForm(friend);
        break;
      case 501:
        // A cached picture is re-centered and shown; without one the page shows progress and
        // starts a download.
        if (image == null)
        {
          setState(2);
          requestImage();
        } else
        {
          imageX = (contentArea.width - image.getWidth()) / 2;
          imageY = (contentArea.height - image.getHeight()) / 2;
          setState(3);
        }
        break;
      case 503:
        {
          MainController2.deleteFriend(friend);
          host.friendRequests.lookupUser(friend.uin);
          break;
        }
      case 504:
        // The close entry goes through reset, which pops the page.
        reset();
        break;
      case 601:
        if (friend != null)
        {
          host.resultDisplay.showFollowForm(friend);
        }
        break;
    }
  }

  public final void onBytes(HttpRequest request, byte[] data)
  {
    // Callbacks from any request other than the one in flight are ignored, including one already
    // cancelled through cancelDownload.
    if (pendingRequest == null)
      return;

    if (!pendingRequest.equals(request))
      return;

    try
    {
      // A decode failure leaves image null and the offsets at 0, so state 3 then shows the host
      // tip instead of a picture.
      image = Image.createImage(data, 0, data.length);
      imageX = (contentArea.width - image.getWidth()) / 2;
      imageY = (contentArea.height - image.getHeight()) / 2;
    } catch (Exception exception)
    {
      image = null;
      imageX = 0;

      imageY = 0;
    }

    // Clearing pendingRequest and requestId ends the download, so later callbacks for it are
    // dropped and cancelDownload has nothing to cancel.
    totalBytes = 0L;
    receivedBytes = 0L;
    progress = 0;
    pendingRequest = null;
    requestId = -1;
    setState(3);

  }

  public final void onStart(HttpRequest request)
  {
    if (pendingRequest == null)
      return;

    if (!pendingRequest.equals(request))
      return;

    // Ends the download like onBytes but without decoding, so state 3 shows any picture already
    // held, or the tip when there is none.
    totalBytes = 0L;
    receivedBytes = 0L;
    progress = 0;
    pendingRequest = null;
    requestId = -1;
    setState(3);
  }

  public final void onIndex(HttpRequest request, int index)
  {
    if (pendingRequest == null)
      return;

    if (!pendingRequest.equals(request))
      return;

    // Each stage index sets a fixed progress value. Stage 2 also records request.startTime as the
    // expected total, which updateProgress uses to fill the 70 to 90 band.
    switch (index)
    {
      case 1:
        progress = 50;
        break;
      case 2:
        progress = 70;
        totalBytes = request.startTime;
        break;
      case 3:
        progress = 90;
        break;
      case 4:
        progress = 95;
        break;
    }
  }

  /** 请求图像 **/
  private void requestImage()
  {
    // The address is the ChannelData user name, then the friend's uin, then a fixed suffix.
    String url =
      new StringBuffer(String.valueOf(ChannelData.getUserName())).append(
        friend.uin).append("/10/00/").toString();
    totalBytes = 0L;
    receivedBytes = 0L;
    totalBytes = 0L;
    receivedBytes = 0L;
    // pendingRequest is set before submit so that callbacks for this request pass the identity
    // checks in onIndex, onBytes and onStart.
    pendingRequest = new HttpRequest(url, null, this);
    requestId = host.taskQueue.submit(pendingRequest);
    // A -1 id means the queue did not accept the task. The page goes straight to state 3, which
    // shows the tip because both callers reach this only without a picture.
    if (requestId == -1)
    {
      setState(3);
    }
  }

  /** 取消下载 **/
  private void cancelDownload()
  {
    // Only a queued request is cancelled; either way the page then leaves or returns to the text,
    // as back does in the picture view.
    if (requestId != -1)
    {
      host.taskQueue.cancel(requestId);
      requestId = -1;
      pendingRequest = null;
    }
    if (imageRequested)
    {
      reset();
    } else
    {
      setState(1);
    }
  }

  /** 更新进度 **/
  private void updateProgress()
  {
    if (pendingRequest == null)
      return;
    // Nothing is computed until the request reports a positive total in startTime.
    if (pendingRequest.startTime <= 0L)
      return;

    receivedBytes = pendingRequest.endTime;
    totalBytes = pendingRequest.startTime;
    if (receivedBytes > 0L && receivedBytes < pendingRequest.startTime)
    {
      // Received bytes fill the 70 to 90 band, so 500 of 1000 gives 70 + 500 * 20 / 1000 = 80. A
      // zero or complete count leaves progress unchanged.
      progress =
        (int) (70L + receivedBytes * 20L / totalBytes);
    }
  }
}
