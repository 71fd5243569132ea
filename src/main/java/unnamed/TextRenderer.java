/*
 * Static helpers that draw strings and characters through a Graphics after adding a shared x/y
 * offset; only the y offset can be changed from outside.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The fonts use MIDP face 0 (system) and style 0 (plain), with sizes 8, 0 and 16 meaning small,
 * medium and large.
 */
public final class TextRenderer
{

  private TextRenderer()
  {
  }

  /** 字体对象(8号) **/
  public static final Font smallFont =
    Font.getFont(0, 0, 8);

  /** 默认字体对象 **/
  public static final Font defaultFont =
    Font.getFont(0, 0, 0);

  /** 字体指针1 **/
  public static final Font titleFont = smallFont;

  /** 字体指针2 **/
  public static final Font bodyFont = smallFont;

  /** 大号字体(16号) **/
  public static final Font largeFont =
    Font.getFont(0, 0, 16);

  /** 偏移量X **/
  private static int offsetX = 0;

  /** 偏移量Y **/
  private static int offsetY = 0;

  /** 应用X偏移 **/
  private static int applyOffsetX(int x)
  {
    return x + offsetX;
  }

  /** 应用Y偏移 **/
  private static int applyOffsetY(int y)
  {
    return y + offsetY;
  }

  /** 设置偏移量 **/
  public static void setOffsetY(int newOffsetY)
  {
    offsetY = newOffsetY;
  }

  /** 指定字体绘制文字 **/
  public static void drawStringWithFont(String text, int x, int y,
    int anchor, Font font, Graphics g)
  {
    g.setFont(font);
    drawString(text, x, y, anchor, g);
    // Afterwards the font is reset to smallFont, not to the font the Graphics held before.
    g.setFont(smallFont);
  }

  /** 绘制文字 **/
  public static void drawString(String text, int x, int y, int anchor,
    Graphics g)
  {
    // Adding the offset here makes every draw call through this class shift by the same amount.
    g.drawString(text, applyOffsetX(x), applyOffsetY(y), anchor);
  }

  /** 绘制字符数组 **/
  public static void drawChars(char[] chars, int offset, int length,
    int x, int y, int anchor, Graphics g)
  {
    g.drawChars(chars, offset, length, applyOffsetX(x),
      applyOffsetY(y), anchor);
  }
}
