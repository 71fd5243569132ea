/*
 * Draws and drives a search screen. A splash shows first, then a header, a scrolling title line, a
 * grid or list of items read from ChannelData, and a search input box, with a popup main menu and
 * a view submenu drawn above them. onKeyAction routes keys by focusArea, and menu entries call
 * back into onAction with their command ids. The constructor and setLayout compute the rectangles
 * and the cell geometry that paint and the key handlers read through the shared cursor and
 * scrollRow fields. Search text is typed in a separate TextBox, comes back through commandAction,
 * and is sent as a URL with a key parameter.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

public final class SearchScreen extends Widget implements CommandListener, PhraseActionListener
{

    /**
     * Storage key, taken once when the class loads, under which setLayout saves and the
     * constructor restores the chosen layout mode.
     */
    public static final int configKey = Storage.nextKey();
    /**
     * columns and rows are static, so setLayout on any instance changes them for every instance.
     */
    public static int columns = 3;
    public static int rows = 3;
    /**
     * imageWidth is the text area's left offset inside the input box, and margin is the width it
     * leaves free on the right, both in pixels.
     */
    public static int imageWidth = 52;
    public static int margin = 23;
    private String hintText;
    private final String menuPrompt = LocaleStrings.getString(1);      
    private final String menuTitle = LocaleStrings.getString(30);     
    private final String searchLabel = LocaleStrings.getString(3);    
    public MainController owner;
    public final int fontHeight;
    private Image background;
    private Rect inputBox;
    private Rect textArea;
    private Rect gridArea;
    private Rect titleArea;
    private Rect headerArea;
    private Command okCommand;
    private Command cancelCommand;
    private PopupMenu mainMenu;
    private PopupMenu subMenu;
    /**
     * Number of splash frames still to draw; paint counts it down and any key sets it to zero.
     */
    private int splashCountdown;
    /**
     * Which area owns the keys: 0 is the input box, 1 is the item area and 2 is the title line.
     */
    private int focusArea;
    private String searchText;
    /**
     * Absolute index of the selected item, not its position on screen.
     */
    private int cursor;
    private int layoutMode;
    /**
     * Counts painted frames from 0 to 7, and the caret shows only while it is above 4, which is 3
     * frames in every 8.
     */
    private int blinkTick;
    private int minCellHeight;
    /**
     * Index of the first item row on screen, so the first visible item is scrollRow times columns.
     */
    private int scrollRow;
    private int cellWidth;
    private int cellHeight;
    private int visibleRows;
    private Image defaultImage;
    private String defaultLabel;
    /**
     * Pixels the title marquee moves on each unfocused frame.
     */
    private int scrollStep;
    private int marqueeOffset;
    private int marqueeLoops;
    private int marqueeIdle;

    public SearchScreen(GameCanvas gameCanvas, MainController controller)
    {
        super(gameCanvas);
        textArea = new Rect();
        okCommand = new Command(LocaleStrings.getString(0), 4, 1);
        cancelCommand = new Command(LocaleStrings.getString(1), 2, 2);
        splashCountdown = 30;
        focusArea = 1;
        searchText = "";
        cursor = 0;
        layoutMode = 0;
        blinkTick = 0;
        minCellHeight = 0;
        scrollRow = 0;
        visibleRows = 0;
        scrollStep = 10;
        marqueeOffset = 0;
        marqueeLoops = 0;
        marqueeIdle = 0;
        new Alert("");
        owner = controller;
        // Takes effect only when ChannelData already holds at least 5 items; otherwise cursor
        // stays 0.
        setCursor(4);
        super.visible = true;

        // 创建主菜单和子菜单
        mainMenu = new PopupMenu(controller.screen);
        // The listener passed to each entry decides where its id goes: ids 0, 47 and 3 come back
        // to this screen's onAction, and ids 1 and 2 go to the controller.
        subMenu = new PopupMenu(controller.screen, 1);

        mainMenu.addEntry(new MenuItem(LocaleStrings.getString(0), 0, this, 0));
        // Flag value 1 makes this entry report itself as highlighted.
        mainMenu.addEntry(new MenuItem("视图设置", 47, this, 1)); 
        mainMenu.addEntry(new MenuItem(LocaleStrings.getString(182), 1, controller, 0));
        mainMenu.addEntry(new MenuItem(LocaleStrings.getString(200), 2, controller, 0));
        mainMenu.addEntry(new MenuItem(LocaleStrings.getString(3), 3, this, 0)); 

        fontHeight = TextRenderer.smallFont.getHeight();
        // i ends up as the input box height, taken from the height of the soso.png image or else
        // fontHeight plus 6.
        int i = 0;
        try
        {   // 读取输入框背景图 soso.png
            Image image;
            if((image = Image.createImage("/soso.png")) != null)
            {
                i = image.getHeight();
            } else
            {
                i = fontHeight + 6;
            }
            if(AppConfig.legacyDevice)
                hintText = "\u8F93\u5165\u641C\u7D22\u5173\u952E\u5B57"; 
            else
                hintText = "\u8F93\u5165\u5173\u952E\u5B57";        
            // The text area is placed relative to the input box and centred vertically. For
            // example, an image 30 high with a font 16 high gives top (30 - 16 - 2) / 2 + 1 = 7
            // and height 15.
            setInputArea(image, new Rect(imageWidth, (i - fontHeight - 2) / 2 + 1, super.bounds.width - imageWidth - margin, fontHeight - 1));
            defaultImage = Image.createImage("/defautlChannel.png");
            defaultLabel = "\u680f\u76EE";
        }
        catch(IOException ex)
        {
            // After a load failure the rest of the block is skipped, so i, hintText, textArea and
            // defaultImage keep whatever values they had when the exception was thrown; paintInput
            // checks background for null.
            gameCanvas.appendLog(new StringBuffer("UIManager<init>: ").append(ex).toString());
        }
        // Fixed layout: a 28-pixel header, a title strip below it, an input box ending 24 pixels
        // above the bottom for the status bar, and the grid filling the rest with 2-pixel gaps.
        // For a 240 by 320 screen, font 16 and i = 30, the grid is 231 wide, starts at 52 and is
        // 320 - 28 - 22 - 30 - 24 - 4 = 212 high.
        headerArea = new Rect(0, 0, super.bounds.width, 28);
        titleArea = new Rect(0, 28, super.bounds.width, fontHeight + 6);
        inputBox = new Rect(0, (super.bounds.height - 24) - i, super.bounds.width, i);
        gridArea = new Rect(2, titleArea.top + titleArea.height + 2, (super.bounds.width - 5) - 4, (super.bounds.height - headerArea.height - titleArea.height - inputBox.height - 24) - 4);
        // Must run after gridArea is built, because setLayout divides gridArea into cells.
        setLayout(Storage.getInt(configKey));
    }

    private void setLayout(int i)
    {
        // Any unknown stored value, including a first run with nothing saved, falls to the 3 by 3
        // mode 10.
        switch(i)
        {
        case 11: 
            layoutMode = 11;
            columns = 2;
            rows = 5;
            break;

        default:
            layoutMode = 10;
            columns = 3;
            rows = 3;
            break;

        case 10: 
            layoutMode = 10;
            columns = 3;
            rows = 3;
            break;

        case 12: 
            layoutMode = 12;
            columns = 1;
            rows = 9;
            break;
        }
        // The mode is saved on every call, so a layout picked from the submenu survives a restart.
        Storage.putInt(configKey, layoutMode);
        // Six pixels on the right are left for the scroll bar, so a 231-pixel grid with 3 columns
        // gives cells (231 - 6) / 3 = 75 wide.
        cellWidth = (gridArea.width - 6) / columns;
        // Minimum cell height is 2 more than the height of the first item's picture, or of the
        // default image when there is none, or else one text line plus 6.
        if(ChannelData.getPicture(0) != null)
            minCellHeight = ChannelData.getPicture(0).getHeight() + 2;
        else
        if(defaultImage != null)
            minCellHeight = defaultImage.getHeight() + 2;
        else
            minCellHeight = fontHeight + 6;
        // j is the minimum height but never less than one text line plus 6.
        int j = minCellHeight <= fontHeight + 6 ? fontHeight + 6 : minCellHeight;
        cellHeight = gridArea.height / rows;
        // If the requested rows would be too short, as many rows as fit are shown and the cells
        // are stretched to fill the grid. For example, a 212-pixel grid with 9 rows gives 23; with
        // j = 30 this becomes 7 visible rows of 212 / 7 = 30 pixels.
        if(cellHeight < j)
        {
            cellHeight = j;
            visibleRows = gridArea.height / cellHeight;
            cellHeight = gridArea.height / visibleRows;
        } else
        {
            visibleRows = rows;
        }
        // Keeps the cursor row on screen after a layout change. For example, cursor 10 with 3
        // columns is row 3; with 3 visible rows, 3 >= 2, so scrollRow becomes 1 and rows 1 to 3
        // are shown.
        scrollRow = 0;
        if(cursor / columns >= visibleRows -1)
        {
            scrollRow = (cursor / columns - visibleRows) + 1;
        }
    }

    public final void paint(Graphics g)
    {
        // While splash frames remain, nothing else is drawn and the countdown advances.
        if(splashCountdown > 0)
        {
            paintSplash(g);
            return;
        }
        blinkTick = (blinkTick + 1) % 8;
        g.setColor(AppConfig.selectedItemBg);
        g.fillRect(super.bounds.left, super.bounds.top, super.bounds.width, super.bounds.height);
        paintHeader(g);
        paintTitle(focusArea == 2, g);
        // Mode 10 draws the grid; modes 11 and 12 draw the list.
        if(layoutMode == 10)
            paintGrid(g);
        else
        if(layoutMode == 12)
            paintList(g);
        else
            paintList(g);
        paintInput(focusArea == 0, g);
        g.setFont(TextRenderer.smallFont);
        // The open menu is drawn last so that it covers the grid, with its bottom edge 24 pixels
        // above the screen bottom, and the status bar's right label changes while it is open.
        if(mainMenu.open)
        {
            mainMenu.paintAt(0, (super.bounds.height - 24 - mainMenu.getBoundsHeight()), g);
            owner.drawStatusBar(false, menuTitle, menuPrompt, g);
            return;
        } else
        {
            owner.drawStatusBar(false, menuTitle, searchLabel, g);
            return;
        }
    }

    private void setInputArea(Image image, Rect rect)
    {
        background = image;
        textArea = new Rect(rect);
    }

    public final void onKeyAction(int keyCode)
    {
        // Any key during the splash ends it and frees both splash images, the same cleanup
        // paintSplash does when the countdown runs out.
        if(splashCountdown > 0)
        {
            splashCountdown = 0;
            owner.imageCache.removeImage("/logo.png");
            owner.imageCache.removeImage("/2007.png");
            return;
        }
        // The open submenu takes keys first, then the open main menu, and only then does the
        // screen handle them.
        if(!subMenu.open)
        {
            if(mainMenu.open)
            {
                mainMenu.handleKey(keyCode);
                return;
            }
            if(keyCode == AppConfig.selectKeyCode())
            {
                mainMenu.setOpen(true);
                return;
            }
            // The back key quits through onAction(3), and the key is still passed on to the focus
            // switch below.
            if(keyCode == AppConfig.backKeyCode())
                onAction(3);
            int j = super.canvas.getGameAction(keyCode);
            switch(focusArea)
            {
            // Mode 10 uses handleListKey, whose vertical checks use a step of 3, matching the 3
            // columns of that mode; the other modes use handleGridKey.
            case 1:
                if(layoutMode == 10)
                    handleListKey(keyCode);
                else
                if(layoutMode == 12)
                    handleGridKey(keyCode);
                else
                    handleGridKey(keyCode);
                return;

            case 0:
                if(j == Canvas.UP)
                {
                    focusArea = 1;
                    return;
                }
                // The menu key clears the search text without opening the editor.
                if(keyCode == AppConfig.menuKeyCode())
                {
                    searchText = "";
                    return;
                }
                // A digit key opens a native TextBox holding the current text, limited to 50
                // characters; the edited text returns through commandAction.
                if(GameCanvas.isNumericKey(keyCode))
                {
                    TextBox textbox;
                    (textbox = new TextBox("SOSO", searchText, 50, 0)).addCommand(okCommand);
                    textbox.addCommand(cancelCommand);
                    textbox.setCommandListener(this);
                    super.canvas.getDisplay().setCurrent(textbox);
                    return;
                }
                if(j == Canvas.FIRE)
                    owner.openUrl((new StringBuffer(String.valueOf(ChannelData.getContactInfo()))).append("&key=").append(ByteUtils.urlEncodeUtf8(searchText)).toString());
                return;

            case 2:
                // In the title area, Down returns focus to the items, Left and Right start and
                // stop the ChannelData timer, and Fire resets it.
                if(j == Canvas.DOWN)
                {
                    focusArea = 1;
                    return;
                }
                if(j == Canvas.LEFT)
                {
                    ChannelData.startTimer();
                    return;
                }
                if(j == Canvas.RIGHT)
                {
                    ChannelData.stopTimer();
                    return;
                }
                if(j == Canvas.FIRE)
                    ChannelData.resetTimer();
                return;
            }
        } else
        {
            subMenu.handleKey(keyCode);
        }
    }

    private void handleGridKey(int keyCode)
    {
        int action = super.canvas.getGameAction(keyCode);
        int itemCount = ChannelData.getItemCount();
        // firstVisible is the index of the first visible item; cursorRow is the cursor's row on
        // screen.
        int firstVisible = scrollRow * columns;
        // cursorRow is measured before the cursor moves, so the checks below test the row being
        // left.
        int cursorRow = (cursor / columns) - scrollRow;
        switch(action)
        {
        // Stepping left past the first visible item scrolls up one row.
        case Canvas.LEFT:
            if(cursor > 0)
            {
                cursor--;
                if(cursor < firstVisible)
                {
                    scrollRow--;
                    return;
                }
            }
            break;

        case Canvas.RIGHT:
            if(cursor < itemCount - 1)
            {
                cursor++;
                // Stepping right past the last visible slot scrolls down one row. For example,
                // with 1 column, 9 visible rows and scrollRow 0, moving to cursor 9 (greater than
                // 8) sets scrollRow to 1.
                if(cursor > (firstVisible + visibleRows * columns) - 1)
                {
                    scrollRow++;
                    return;
                }
            }
            break;

        case Canvas.UP:
            // With no full row above, Up moves focus to the title line instead of moving the
            // cursor.
            if(cursor - columns >= 0)
            {
                cursor -= columns;
                if(cursorRow == 0)
                {
                    scrollRow--;
                    return;
                }
            } else
            {
                focusArea = 2;
                return;
            }
            break;

        case Canvas.DOWN:
            // With no item a full row below, Down moves focus to the input box; otherwise it
            // scrolls when leaving the bottom visible row.
            if(cursor + columns >= itemCount)
            {
                focusArea = 0;
                return;
            }
            if(cursorRow == visibleRows - 1)
                scrollRow++;
            cursor = cursor + columns <= itemCount - 1 ? cursor + columns : itemCount - 1;
            return;

        case Canvas.FIRE:
            onAction(0);
            return;
        }
    }

    private void handleListKey(int keyCode)
    {
        int action = super.canvas.getGameAction(keyCode);
        int itemCount = ChannelData.getItemCount();
        int firstVisible = scrollRow * columns;
        int cursorRow = (cursor / columns) - scrollRow;
        // shown is the number of items on screen, capped by how many remain.
        int shown = Math.min(columns * rows, itemCount - firstVisible);
        if(action == Canvas.UP)
        {
            // Up and Down test a step of 3 items, while Down moves by columns, which is also 3 in
            // mode 10.
            if(cursor - 3 < 0)
            {
                focusArea = 2;
                return;
            }
            cursor -= 3;
            if(cursorRow == 0)
            {
                scrollRow--;
                return;
            }
        } else
        if(action == Canvas.DOWN)
        {
            if(cursor + 3 >= ChannelData.getItemCount())
            {
                focusArea = 0;
                return;
            }
            // Scrolling down is triggered by the rows count rather than visibleRows.
            if(cursorRow == rows - 1)
                scrollRow++;
            cursor = cursor + columns <= itemCount - 1 ? cursor + columns : itemCount - 1;
            return;
        } else
        if(action == Canvas.LEFT)
        {
            if(cursor > 0)
            {
                cursor--;
                if(cursor < firstVisible)
                {
                    scrollRow--;
                    return;
                }
            }
        } else
        if(action == Canvas.RIGHT)
        {
            if(cursor < itemCount - 1)
            {
                cursor++;
                // Scrolls when the cursor passes the last item currently shown, which may be fewer
                // than a full screen near the end.
                if(cursor > (firstVisible + shown) - 1)
                {
                    scrollRow++;
                    return;
                }
            }
        } else
        if(action == Canvas.FIRE)
            onAction(0);
    }

    private void setCursor(int i)
    {
        // Indexes out of range are ignored, and when there are no items every index is.
        if(i < 0 || i > ChannelData.getItemCount() - 1)
            return;
        int j = i;
        cursor = j;
    }

    private void paintGrid(Graphics g)
    {
        int firstVisible = scrollRow * columns;
        // For example, 10 items with scrollRow 1 give firstVisible 3 and shown min(9, 7) = 7.
        int shown = Math.min(columns * rows, ChannelData.getItemCount() - firstVisible);
        // Offsets centre the block of cells inside the grid, with the scroll bar strip excluded
        // from the width.
        int offsetX = (gridArea.width - 6 - cellWidth * columns) / 2;	
        int offsetY = (gridArea.height - cellHeight * rows) / 2;		
        g.setFont(TextRenderer.titleFont);
        int index = 0;
        while(index < shown) 
        {
            Image image = ChannelData.getPicture(index + firstVisible);
            String caption = ChannelData.getCaption(index + firstVisible);	
            if(image == null)
                image = defaultImage;
            if(caption == null)
                caption = defaultLabel;
            // Positions use a fixed 3 cells per row, matching the 3 columns of mode 10, the only
            // mode that draws this grid.
            int x = gridArea.left + index % 3 * cellWidth + offsetX;
            int y = gridArea.top + index / 3 * cellHeight + offsetY;
            if(index + firstVisible == cursor && focusArea == 1)
            {
                g.setColor(AppConfig.highlightBlue);
                g.fillRoundRect(x, y, cellWidth, cellHeight, 10, 10);
                g.setColor(AppConfig.mutedColor);
                g.drawRoundRect(x, y, cellWidth - 1, cellHeight - 1, 10, 10);
            }
            if(image != null)
                g.drawImage(image, x + cellWidth / 2, y + cellHeight / 2 - 7, 3);
            if(caption != null)
            {
                g.setColor(AppConfig.focusBorder);
                TextRenderer.drawString(caption, x +  cellWidth / 2, y + cellHeight - 5, 65, g);
            }
            index++;
        }
        g.setFont(TextRenderer.smallFont);
        // The scroll bar total is the number of item rows: 10 items in 3 columns give (10 - 1) / 3
        // + 1 = 4.
        GameCanvas.drawScrollBarImpl(cursor / rows, (ChannelData.getItemCount() - 1) / columns + 1, rows, super.bounds.left + super.bounds.width - 5, gridArea.top - 2, gridArea.height + 4, g);
    }

    private void paintList(Graphics g)
    {
        g.setFont(TextRenderer.titleFont);
        int extraItem = 0;
        int rowShrink = 0;
        // Mode 11 draws one item more than the visible cells and makes each row 3 pixels shorter.
        if(layoutMode == 11)
        {
            extraItem = 1;
            rowShrink = 3;
        }
        for(int index = 0; index < visibleRows * columns + extraItem && index + scrollRow * columns < ChannelData.getItemCount(); index++)
        {
            // Items are indexed by scrollRow times columns.
            Image image = ChannelData.getPicture(index + scrollRow * columns);
            String caption = ChannelData.getCaption(index + scrollRow * columns);
            if(image == null)
                image = defaultImage;
            if(caption == null)
                caption = defaultLabel;
            // Items fill rows left to right, and each row is cellHeight minus rowShrink tall.
            int x = gridArea.left + cellWidth * (index % columns);
            int y = gridArea.top + (cellHeight - rowShrink) * (index / columns);
            if(index + scrollRow * columns == cursor && focusArea == 1)
            {
                g.setColor(AppConfig.highlightBlue);
                g.fillRoundRect(x, y, cellWidth, cellHeight - rowShrink, 10, 10);
                g.setColor(AppConfig.mutedColor);
                g.drawRoundRect(x, y, cellWidth - 1, (cellHeight - rowShrink) - 1, 10, 10);
            }
            if(image != null)
            {
                // Anchor 20 is top-left, so the image sits 2 pixels from the cell edge and is
                // centred vertically in the row.
                g.drawImage(image, x + 2, y + (cellHeight - rowShrink - image.getHeight()) / 2, 20);
            }
            if(caption != null)
            {
                g.setColor(AppConfig.focusBorder);
                // The caption starts 2 pixels after the image's right edge and is centred
                // vertically against the font height.
                TextRenderer.drawString(caption, (x + 2) + image.getWidth() + 2, y + (cellHeight - rowShrink - fontHeight) / 2, 20, g);
            }
        }

        // Position is the cursor's row, and mode 11 adds one to the total and removes one from the
        // page size.
        GameCanvas.drawScrollBarImpl(cursor / columns, ChannelData.getItemCount() / columns + extraItem, visibleRows - extraItem, super.bounds.left + super.bounds.width - 5, gridArea.top - 2, gridArea.height + 4, g);
    }

    private void paintHeader(Graphics g)
    {
        // The header icon is centred in the 28-pixel header on the assumption that it is 16 pixels
        // tall, and the text starts 20 pixels from the left.
        g.drawImage(owner.imageCache.getImage("/cr_t_back.png"), 0, 0, 20);
        g.drawImage(owner.imageCache.getImage("/maintitle.png"), headerArea.left + 2, headerArea.top + (headerArea.height - 16) / 2, 20);
        g.setColor(AppConfig.focusBorder);
        TextRenderer.drawString("\u624b\u673aQQ2007", headerArea.left + 16 + 4, headerArea.top + (28 - fontHeight) / 2, 20, g);
    }

    private void paintInput(boolean b, Graphics g)
    {
        String s = "";
        int i = 0;
        char chars[] = searchText.toCharArray();
        // 从末尾取出能放进输入框的字符
        for(int j = chars.length - 1; j >= 0; j--)
        {
            int k = TextRenderer.titleFont.charWidth(chars[j]);
			if(k + i >= textArea.width - 5)
				break;
			i += k;
			s = String.valueOf(chars[j]) + s;
        }

        if(background != null)
            g.drawImage(background, inputBox.left, inputBox.top, 20);
        g.setColor(0xffffff);
        g.fillRect(inputBox.left + textArea.left, inputBox.top + textArea.top, textArea.width, textArea.height);
        // Drawing is clipped to the text area inset by 2 pixels, and the full clip is restored at
        // the end.
        g.setClip(inputBox.left + textArea.left + 2, inputBox.top + textArea.top, textArea.width - 4, textArea.height);
        if(b)
        {
            g.setColor(AppConfig.focusBorder);
            g.setFont(TextRenderer.titleFont);
            TextRenderer.drawString(s, inputBox.left + textArea.left + 2, inputBox.top + textArea.top + (textArea.height - fontHeight) / 2, 20, g);
            // The 1-pixel caret is drawn i pixels after the text start, just past the last kept
            // character.
            if(blinkTick > 4)
            {
                g.setColor(AppConfig.mutedColor);
                g.fillRect((inputBox.left + textArea.left + 3) - -i, inputBox.top + textArea.top + (textArea.height - fontHeight) / 2, 1, fontHeight);
            }
        } else
        if(s.equals(""))
        {
            g.setColor(0x808080);
            g.setFont(TextRenderer.titleFont);
            TextRenderer.drawString(hintText, inputBox.left + textArea.left + 2, (inputBox.top + textArea.top + (textArea.height - fontHeight) / 2) - 1, 20, g);
        } else
        {
            g.setColor(0x808080);
            TextRenderer.drawString(s, inputBox.left + textArea.left + 2, inputBox.top + textArea.top + (textArea.height - fontHeight) / 2, 20, g);
        }
        g.setClip(super.bounds.left, super.bounds.top, super.bounds.width, super.bounds.height);
    }

    private void paintSplash(Graphics g)
    {
        g.setColor(299740);
        g.fillRect(super.bounds.left, super.bounds.top, super.bounds.width, super.bounds.height);
        // Anchor 17 centres each image horizontally at its top edge; a 180-pixel block is centred
        // vertically, with the second image 134 pixels below the first.
        g.drawImage(owner.imageCache.getImage("/logo.png"), super.bounds.width / 2, (super.bounds.height - 180) / 2, 17);
        g.drawImage(owner.imageCache.getImage("/2007.png"), super.bounds.width / 2, (super.bounds.height - 180) / 2 + 134, 17);
        // When the last splash frame is drawn, both splash images are freed so that they no longer
        // stay in the cache.
        splashCountdown--;
        if(splashCountdown == 0)
        {
            owner.imageCache.removeImage("/logo.png");
            owner.imageCache.removeImage("/2007.png");
        }
    }

    private void paintTitle(boolean b, Graphics g)
    {
        String s = ChannelData.getCurrentName();
        int i = TextRenderer.smallFont.stringWidth(s);
        g.setColor(AppConfig.selectedPanel);
        g.fillRect(titleArea.left, titleArea.top, titleArea.width, titleArea.height);
        // When focused, the marquee state resets and the name is drawn still on a rounded bar:
        // left-aligned and clipped if it is wider than the strip, or else centred with 2 pixels of
        // padding each side.
        if(b)
        {
            marqueeIdle = 0;
            marqueeLoops = 0;
            marqueeOffset = 0;
            g.setColor(AppConfig.linkColor);
            if(i > titleArea.width - 4)
            {
                g.fillRoundRect(titleArea.left, titleArea.top + (titleArea.height - fontHeight) / 2, titleArea.width, fontHeight, 5, 5);
                g.setClip(titleArea.left + 2, titleArea.top, titleArea.width - 4, titleArea.height);
                g.setColor(AppConfig.alertColor);
                TextRenderer.drawString(s, titleArea.left + 2, titleArea.top + (titleArea.height - fontHeight) / 2, 20, g);
            } else
            {
                g.fillRoundRect((titleArea.left + (titleArea.width - i) / 2) - 2, titleArea.top + (titleArea.height - fontHeight) / 2, i + 4, fontHeight, 5, 5);
                g.setClip(titleArea.left + 2, titleArea.top, titleArea.width - 4, titleArea.height);
                g.setColor(AppConfig.alertColor);
                TextRenderer.drawString(s, titleArea.left + (titleArea.width - i) / 2, titleArea.top + (titleArea.height - fontHeight) / 2, 20, g);
            }
        } else
        if(i > titleArea.width - 4)
        {
            // An unfocused long name slides left by scrollStep each frame from the right edge;
            // once the offset passes the name width plus the strip width minus 4, the name has
            // left the strip and restarts.
            marqueeOffset += scrollStep;
            g.setClip(titleArea.left + 2, titleArea.top, titleArea.width - 4, titleArea.height);
            g.setColor(AppConfig.focusBorder);
            TextRenderer.drawString(s, (titleArea.left + titleArea.width) - 2 - marqueeOffset, titleArea.top + (titleArea.height - fontHeight) / 2, 20, g);
            if(marqueeOffset > i + titleArea.width - 4)
            {
                marqueeLoops++;
                marqueeOffset = 0;
                // After two full passes the ChannelData timer is stopped.
                if(marqueeLoops == 2)
                {
                    marqueeLoops = 0;
                    ChannelData.stopTimer();
                }
            }
        } else
        {
            // A short unfocused name is centred and underlined, and after 50 such frames the timer
            // is stopped.
            g.setClip(titleArea.left + 2, titleArea.top, titleArea.width - 4, titleArea.height);
            g.setColor(AppConfig.focusBorder);
            TextRenderer.drawString(s, titleArea.left + (titleArea.width - i) / 2, titleArea.top + (titleArea.height - fontHeight) / 2, 20, g);
            g.drawLine(titleArea.left + (titleArea.width - i) / 2, titleArea.top + (titleArea.height + fontHeight) / 2, titleArea.left + (titleArea.width + i) / 2, titleArea.top + (titleArea.height + fontHeight) / 2);
            marqueeIdle++;
            if(marqueeIdle >= 50)
            {
                marqueeIdle = 0;
                ChannelData.stopTimer();
            }
        }
        g.setClip(super.bounds.left, super.bounds.top, super.bounds.width, super.bounds.height);
    }

    private void openSubMenu(int i)
    {
        // Only id 47 fills the submenu; ids 48, 49 and 50 come back to onAction as layouts 10, 12
        // and 11.
        subMenu.clear();
        if(i == 47)
        {
            subMenu.addEntry(new MenuItem("\u4E5D\u5BAB\u683C\u89C6\u56FE", 48, this, 0));
            subMenu.addEntry(new MenuItem("\u5217\u8868\u89C6\u56FE", 49, this, 0));
            subMenu.addEntry(new MenuItem("\u7B80\u7EA6\u89C6\u56FE", 50, this, 0));
        }
        subMenu.setOpen(true);
        mainMenu.openSubmenu(subMenu, i);
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        // OK copies the edited text back and Cancel leaves it unchanged; both return the display
        // to the canvas.
        if(command.equals(okCommand))
        {
            searchText = ((TextBox)displayable).getString();
            super.canvas.getDisplay().setCurrent(super.canvas);
            return;
        }
        if(command.equals(cancelCommand))
            super.canvas.getDisplay().setCurrent(super.canvas);
    }

    public final void onAction(int i)
    {
        switch(i)
        {
        // Command 0 acts on the focused area: for items it calls ChannelData.unloadImage with the
        // cursor, for the input box it opens the search URL, and for the title it resets the
        // timer.
        case 0:
            if(focusArea == 1)
            {
                ChannelData.unloadImage(cursor);
                return;
            }
            if(focusArea == 0)
            {
                owner.openUrl((new StringBuffer(String.valueOf(ChannelData.getContactInfo()))).append("&key=").append(ByteUtils.urlEncodeUtf8(searchText)).toString());
                return;
            }
            if(focusArea == 2)
                ChannelData.resetTimer();
            return;

        case 3:
            // pauseAndStart runs before notifyDestroyed ends the MIDlet.
            owner.pauseAndStart();
            super.canvas.midlet.notifyDestroyed();
            return;

        case 48:
            setLayout(10);
            return;

        case 49:
            setLayout(12);
            return;

        case 50:
            setLayout(11);
            return;

        case 47:
            openSubMenu(i);
            return;
        }
    }

}
