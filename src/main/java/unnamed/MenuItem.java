/*
 * Holds one popup menu entry: a display label, a command id, the listener that receives that id,
 * and a bit set of flags that the two tests below read.
 */
package unnamed;

public final class MenuItem {
    public String label;      // 显示文字
    public int id;            // 命令码
    public PhraseActionListener owner; // 目标监听器
    private int flags = 0;    // 标志位

    public MenuItem(String label, int id, PhraseActionListener listener, int flags) {
        // 文本长度超过9时截断
        if (label.length() > 9) {
            // Labels longer than 9 characters keep their first 7 characters and gain three dots,
            // so a 12-character label is shown as 10 characters.
            this.label = new StringBuffer(label.substring(0, 7)).append("...").toString();
        } else {
            this.label = label;
        }
        this.id = id;
        this.owner = listener;
        this.flags = flags;
    }

    public final boolean isHighlighted() {
        // Bit value 1 means highlighted and bit value 2 means hidden, and any other bits are
        // ignored by these tests.
        if ((this.flags & 1) != 0) {
            return true;
        }
        return false;
    }

    public final boolean isHidden() {
        if ((this.flags & 2) != 0) {
            return true;
        }
        return false;
    }
}
