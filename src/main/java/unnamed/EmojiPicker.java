/*
 * Shows a grid of emoticons from emojiTable in 26-pixel cells and lets the user pick one with the
 * keys. On select, the chosen code is appended to the TextBox given to show or to
 * ChatRoomScreen2.inputText, and then the screen pops itself. Grid layout is fixed once in the
 * constructor from bounds. firstRow (the top visible row) and selectedIndex are the only state
 * paint and onKeyAction share, and onActivate resets both. findEmojiCode separately scans text for
 * the earliest code in the table and packs its position and table index into one int.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

// 聊天内嵌的QQ表情选择表盘

public final class EmojiPicker extends Widget {//表情选择屏幕
	public ChatRoomScreen3 owner;
	private final int marginX, marginY, cellWidth;
	private final int pageCount;
    private final int visibleRows;
	private int firstRow = 0, selectedIndex = 0;
	private boolean targetsTextBox = false;
	private TextBox textBox;
    public static final String[][] emojiTable = {
        {"/jy", "惊讶/:O"}, {"/pz", "撇嘴/:~"}, {"/se", "色/:*"}, {"/fd", "发呆/:|"}, {"/dy", "得意/8-)"},{"/ll", "流泪/:<"}, {"/hx", "害羞/:$"},
        {"/bz", "闭嘴/:X"}, {"/shui", "睡/:Z"}, {"/dk", "大哭/:'("},{"/gg", "尴尬/:-|"}, {"/fn", "发怒/:@"}, {"/tp", "调皮/:P"}, {"/cy", "呲牙/:D"},
        {"/:)", "微笑/:)"}, {"/ng", "难过/:("}, {"/kuk", "酷/:+"},{"/feid", "非典/:#"}, {"/zk", "抓狂/:Q"}, {"/tu", "吐/:T"}, {"/tx", "偷笑/;P"},
        {"/ka", "可爱/;-D"}, {"/baiy", "白眼/;d"},{"/am", "傲慢/;o"},{"/jie", "饥饿/:g"}, {"/kun", "困/|-)"}, {"/jk", "惊恐/:!"}, {"/lh", "流汗/:L"},
        {"/hanx", "憨笑/:]"},{"/db", "大兵/:;"},{"/fendou", "奋斗/;f"}, {"/zhm", "咒骂/:-S"}, {"/yiw", "疑问/?"}, {"/xu", "嘘/:x"}, {"/yun", "晕/;@"},
        {"/zhem", "折磨/:8"},{"/shuai", "衰/;!"},{"/kl", "骷髅/!!!"}, {"/qiao", "敲打/xx"}, {"/zj", "再见/bye"}, {"/shan", "闪人/go"},
        {"/fad", "发抖/shake"},{"/aiq", "爱情/love"},{"/tiao", "跳/jump"}, {"/zhao", "找/find"}, {"/mm", "美眉/mm"}, {"/zt", "猪头/pig"},
        {"/maom", "猫咪/cat"},{"/xg", "小狗/dog"},{"/yb", "拥抱/hug"}, {"/$", "钱/qian"}, {"/(!)", "灯泡/dp"}, {"/cup", "酒杯/bei"}, {"/dg", "蛋糕/cake"},
        {"/li", "闪电/shd"},{"/zhd", "炸弹/bome"},{"/dao", "刀子/kn"}, {"/zq", "足球/footb"}, {"/yy", "[音乐/music"}, {"/bb", "大便/shit"},
        {"/kf", "咖啡/coffee"},{"/fan", "饭/eat"},{"/yw", "药丸/pill"}, {"/mg", "玫瑰/rose"}, {"/dx", "凋谢/fade"}, {"/wen", "吻/kiss"},
        {"/xin", "爱心/heart"},{"/xs", "心碎/break"},{"/hy", "会议/meeting"}, {"/w", "礼物/gift"}, {"/dw", "电话/phone"}, {"/sj", "时间/time"},
        {"/yj", "邮件/email"},{"/ds", "电视/TV"},{"/ty", "太阳/sun"}, {"/moon", "月亮/yl"}, {"/strong", "强/qiang"}, {"/weak", "弱/ruo"},
        {"/share", "握手/ws"},{"/v", "胜利/shl"},{"/dd", "多多/[D]"}, {"/mn", "美女/[J]"}, {"/hl", "汉良/[H]"}, {"/maomao", "毛毛/[M]"},
        {"/qz", "Q仔/[QQ]"},{"/fw", "飞吻/[L]"},{"/[O]", "怄火/oh"}, {"/[B]", "白酒 /bj"}, {"/[U]", "汽水/qsh"}, {"/[W]", "西瓜/xig]"},
        {"/xy", "下雨/[!!]"},{"/duoy", "多云/[~]"},{"/xr", "雪人/[Z]"}, {"/xixing", "星星/[*]"}, {"/nv", "女/[00]"}, {"/nn", "男/[11]"}
    };
    // 返回最先出现的表情：高16位为位置，低16位为表情下标；没有则返回-1
    public static int findEmojiCode(String s) {
        // MAX_VALUE makes any real match earlier; lastEmoji stays -1 when nothing matches, which
        // becomes the -1 return.
        int firstEmoji = Integer.MAX_VALUE, lastEmoji = -1;
        for (int i = 0, n; i < EmojiPicker.emojiTable.length; i++) {
            // Every table entry is searched, so a later entry that matches earlier in the string
            // wins; on equal positions the longer code is kept, then the lower table index.
            if ((n = s.indexOf(EmojiPicker.emojiTable[i][0])) >= 0) {
                // The equal-position branch can only run after some match has set firstEmoji, so
                // lastEmoji is already a valid index there.
                if (n < firstEmoji || (n == firstEmoji
                        && EmojiPicker.emojiTable[i][0].length() > EmojiPicker.emojiTable[lastEmoji][0].length())) {
                    firstEmoji = n;
                    lastEmoji = i;
                }
            }
        }
        if (lastEmoji < 0) {
            return -1;
        } else {
            // Example: code index 14 found at position 5 gives (5 << 16) | 14 = 327694; callers
            // split it with >>> 16 and & 0xFFFF.
            int encoded = firstEmoji << 16;
            encoded |= lastEmoji & 0xFFFF;
            return encoded;
        }
    }
	public EmojiPicker(ChatRoomScreen3 owner) {
        super(owner.display);
		this.visible = true;
		this.owner = owner;
        // Despite the name, this is the number of columns: with width 240, (240 - 6) / 26 = 9
        // cells per row, 6 pixels being left for the scroll bar.
        this.cellWidth =  (bounds.width - 6) / 26;
        // Despite the name, this is the total number of rows: 96 is the entry count of emojiTable,
        // so 9 columns give 10 full rows plus 1 partial row, 11 in all.
        this.pageCount = 96 / cellWidth + (96 % cellWidth == 0 ? 0 : 1);
        // Rows that fit between the 28-pixel title bar and the 24-pixel status bar; height 320
        // gives 268 / 26 = 10 rows.
        this.visibleRows = (bounds.height - 28 - 24) / 26;
        // Leftover pixels are split evenly to center the grid; with width 240 and 9 columns, 240 -
        // 6 - 234 = 0.
        this.marginX = (bounds.width - 6 - cellWidth * 26) / 2;
        // With height 320 and 10 rows, 268 - 260 = 8 leftover pixels, so the grid starts at 28 + 4
        // = 32.
        this.marginY = 28 + (bounds.height - 28 - 24 - visibleRows * 26) / 2;
	}
	public final void paint(Graphics g) {
        g.setColor(AppConfig.listBackground);
        g.fillRect(0, 0, bounds.width, bounds.height);
        this.owner.drawTitleBar("聊天室-选择表情", g);
        // Index of the top-left visible cell; only visibleRows * cellWidth entries from here are
        // drawn.
        int firstIndex = firstRow * cellWidth;
        String desc = null;
        int descX = 0, descY = 0;
        for (int index = 0; index < emojiTable.length; ++index) {
            if (index < firstIndex || index >= firstIndex + visibleRows * cellWidth) {
                continue;
            }
            // Position within the visible window: the column from the remainder and the row from
            // the quotient of the offset.
            int x = marginX + ((index - firstIndex) % cellWidth) * 26, y = marginY + ((index - firstIndex) / cellWidth) * 26;
            if (index == selectedIndex) {
                g.setColor(AppConfig.inputBackground);
                // Frame is 2 pixels outside the 20x20 icon area that starts 3 pixels into the
                // cell.
                g.drawRect(x + 3 - 2, y + 3 - 2, 23, 23);
                g.setColor(AppConfig.inputText);
                g.fillRect(x + 3, y + 3, 20, 20);
                desc = emojiTable[index][0];
                int descWidth = TextRenderer.titleFont.stringWidth(desc) + 8;
                int descHeight = TextRenderer.titleFont.getHeight() + 4;
                // The tooltip is placed just right of the selected cell and above it, then clamped
                // horizontally; if it would cover the title bar, it is moved below the cell
                // instead.
                descX = x + 3 - 2 + 20 + 4;
                descY = y + 3 - 2 - descHeight;
                if (descX + descWidth > bounds.width - 6)
                    descX = bounds.width - 6 - descWidth;
                if (descY < 28) 
                    descY += descHeight + 20 + 4;
            }
            EmoticonPanel.drawEmojiIndex(index, x + 3, y + 3, g);
        }
        // Drawing the tooltip after the loop keeps it above every icon; the font is switched back
        // so later text uses the small font.
        if (desc != null) {
            g.setFont(TextRenderer.titleFont);
            EmoticonPanel.drawTooltip(descX, descY,  desc , g);
            g.setFont(TextRenderer.smallFont);
        }
		// The scroll bar is driven by the selected row rather than firstRow, out of the total row
		// count.
		GameCanvas.drawScrollBarImpl(selectedIndex / cellWidth, pageCount, visibleRows,
				bounds.width - 5, 28, bounds.height - 28 - 24, g);
        this.owner.app.drawStatusBar(false, "选择", "返回", g);
	}
    
	public final void onKeyAction(int keycode) {
        int mode = this.owner.display.getGameAction(keycode);
        // 当前表情在可见区域中的行号，以及可见区域第一个表情的下标
        int visibleRow = selectedIndex / cellWidth - firstRow,
            firstIndex = firstRow * cellWidth;
        if (keycode == AppConfig.backKeyCode() || keycode == AppConfig.clearKeyCode()) {
            this.owner.display.popScreen();
            return;
        } else if (keycode == AppConfig.selectKeyCode() || mode == Canvas.FIRE) {
            // Appends the code in column 0 of the table (for example "/jy"), not the description.
            if (this.targetsTextBox)
                this.textBox.setString(this.textBox.getString() + emojiTable[selectedIndex][0]);
            else
                ChatRoomScreen2.inputText += emojiTable[selectedIndex][0];
            this.owner.display.popScreen();
        } else if (mode == Canvas.UP) {
            if (selectedIndex - cellWidth >= 0) {
                selectedIndex -= cellWidth;
                // Moving up from the top visible row scrolls the window up one row.
                if (visibleRow == 0)
                    firstRow--;
            }
        } else if (mode == Canvas.DOWN) {
            // Allowed from any row but the last; with 9 columns, index 89 moves to 98, which is
            // clamped to 95, the last entry in the partial row.
            if (selectedIndex / cellWidth < pageCount - 1) {
                if (visibleRow == visibleRows - 1)
                    firstRow++;
                selectedIndex = (selectedIndex + cellWidth) <= (emojiTable.length - 1) ? (selectedIndex + cellWidth) : emojiTable.length - 1;
            }
        } else if (mode == Canvas.LEFT) {
            if (selectedIndex > 0) {
                selectedIndex--;
                // Left and right wrap across row ends; stepping before the first visible cell or
                // past the last visible cell scrolls by one row.
                if (selectedIndex < firstIndex) 
                    firstRow--;
            }
        } else if (mode == Canvas.RIGHT) {
            if (selectedIndex < emojiTable.length - 1) {
                selectedIndex++;
                if (selectedIndex > firstIndex + cellWidth * visibleRows - 1)
                    firstRow++;
            }
        }
	}
    
	public final void onActivate() {
        selectedIndex = firstRow = 0;
	}
    
    /**
     * A request to write into a TextBox without a TextBox is ignored, leaving the current screen
     * in place.
     */
    public final void show(boolean targetsTextBox, TextBox tb) {
        if (targetsTextBox && tb == null)
            return;
        this.targetsTextBox = targetsTextBox;
        this.textBox = tb;
        this.owner.display.setScene(this, true);
    }
}
