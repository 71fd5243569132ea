/*
 * Lays out a chat entry as lines of Segment objects and paints any range of those lines. Text is
 * wrapped character by character into segments, each tagged with a line index and pixel width,
 * first for a title and then for a body. The title and body line counts drive painting, where
 * title lines come first in one shared numbering. Constructors fix kind and color scheme and run
 * one of two layout methods, one of which starts the body with a shared info icon; setText and
 * appendText rerun layout with the stored font, width and height.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChatItem {

    /**
     * Fixed per constructor: 4 for the record-and-text one, 0 for the line-limited one, 1 for the
     * record-only one, 2 for the plain one.
     */
    public int kind;
    /**
     * Width given to the last layout, or the summed width of a lone body line when preserveWidth
     * applied; setText and appendText wrap at this width.
     */
    public int blockWidth;
    /**
     * The larger of the font height and the requested height; painting steps down by this per
     * line.
     */
    public int lineHeight;
    /**
     * titleLineCount plus bodyLineCount, so combined line numbers run from 0 to lineCount - 1.
     */
    public int lineCount;
    public int titleLineCount;
    public int bodyLineCount;
    /**
     * Segments sit in ascending lineIndex order, as wrapText produces them, and painting depends
     * on that order.
     */
    private Vector titleLines;
    private Vector bodyLines;
    /**
     * Holds the height argument of the last layout, not a width; wrapText uses it as each icon's
     * width, and setText and appendText pass it back as the height.
     */
    public int wrapWidth;
    /**
     * Picks the title color for 0, 1 or 2; other values leave the current color.
     */
    public int colorScheme;
    public Font font;
    /**
     * True when the last wrapText call consumed all its text, false when it stopped at maxLines.
     */
    public boolean complete;
    /**
     * Shared by all items and stays null until a load succeeds.
     */
    public static Image infoIcon = null;

    public int state;
    public int progress;
    public int fileId;
    public MessageRecord source;

    /**
     * The first string becomes the title and the second the body, with no line limit and no info
     * icon.
     */
    public ChatItem(String text, String author, Font font, int width, int height,
                    MessageRecord record) {
        this.state = -1000;
        this.progress = 0;
        this.fileId = 0;
        this.source = null;
        this.kind = 0;
        this.blockWidth = 0;
        this.lineHeight = 0;
        this.lineCount = 0;
        this.titleLineCount = 0;
        this.bodyLineCount = 0;
        this.wrapWidth = 0;
        this.colorScheme = 0;
        this.complete = false;
        this.titleLines = new Vector();
        this.bodyLines = new Vector();
        this.colorScheme = 2;
        this.kind = 4;
        this.font = font;
        this.source = record;
        layoutWithLimit(text, author, font, width, height, -1, false);
    }

    /**
     * maxLines caps title plus body lines, with -1 meaning no cap; singleLine lets a one-line
     * untitled body shrink blockWidth to its content.
     */
    public ChatItem(String text, String author, Font font, int width, int height,
                    int maxLines, int colorScheme, boolean singleLine) {
        this.state = -1000;
        this.progress = 0;
        this.fileId = 0;
        this.source = null;
        this.kind = 0;
        this.blockWidth = 0;
        this.lineHeight = 0;
        this.lineCount = 0;
        this.titleLineCount = 0;
        this.bodyLineCount = 0;
        this.wrapWidth = 0;
        this.colorScheme = 0;
        this.complete = false;
        this.titleLines = new Vector();
        this.bodyLines = new Vector();
        this.colorScheme = colorScheme;
        this.kind = 0;
        this.font = font;
        layoutWithLimit(text, author, font, width, height, maxLines, singleLine);
    }

    public ChatItem(MessageRecord record, Font font, int width, int height, int contentWidth) {
        this.state = -1000;
        this.progress = 0;
        this.fileId = 0;
        this.source = null;
        this.kind = 0;
        this.blockWidth = 0;
        this.lineHeight = 0;
        this.lineCount = 0;
        this.titleLineCount = 0;
        this.bodyLineCount = 0;
        this.wrapWidth = 0;
        this.colorScheme = 0;
        this.complete = false;
        this.titleLines = new Vector();
        this.bodyLines = new Vector();
        this.fileId = record.count;
        this.kind = 1;
        this.colorScheme = contentWidth;
        this.font = font;
        this.source = record;
        layout("", "", font, width, height);
    }

    public ChatItem(String text, String author, Font font, int width, int height) {
        this.state = -1000;
        this.progress = 0;
        this.fileId = 0;
        this.source = null;
        this.kind = 0;
        this.blockWidth = 0;
        this.lineHeight = 0;
        this.lineCount = 0;
        this.titleLineCount = 0;
        this.bodyLineCount = 0;
        this.wrapWidth = 0;
        this.colorScheme = 0;
        this.complete = false;
        this.titleLines = new Vector();
        this.bodyLines = new Vector();
        this.kind = 2;
        this.colorScheme = 0;
        this.font = font;
        layout(text, author, font, width, height);
    }

    /**
     * Leaves the item empty: no segments, lineCount 0 and a null font.
     */
    public ChatItem() {
        this.state = -1000;
        this.progress = 0;
        this.fileId = 0;
        this.source = null;
        this.kind = 0;
        this.blockWidth = 0;
        this.lineHeight = 0;
        this.lineCount = 0;
        this.titleLineCount = 0;
        this.bodyLineCount = 0;
        this.wrapWidth = 0;
        this.colorScheme = 0;
        this.complete = false;
        this.titleLines = new Vector();
        this.bodyLines = new Vector();
    }

    private Vector wrapText(Vector lines, String text, Font font, int maxWidth, int height, int maxLines) {
        int textLen = text.length();
        char[] chars = text.toCharArray();
        int idx = 0;
        int lineNum = 0;
        int lineWidth = 0;
        int segWidth = 0;
        StringBuffer segBuf = new StringBuffer();

        // A null argument is replaced by a new vector, so callers must keep the returned one.
        if (lines == null || lines.size() == 0) {
            lines = new Vector();
        } else {
            // Resume on the last segment's line, summing the trailing segments on that line to get
            // the width already used.
            lineNum = ((Segment) lines.lastElement()).lineIndex;
            for (int k = lines.size() - 1; k >= 0; k--) {
                Segment s = (Segment) lines.elementAt(k);
                if (s.lineIndex == lineNum) {
                    lineWidth += s.width;
                } else {
                    break;
                }
            }
        }

        while (idx < textLen) {
            char ch = chars[idx];

            // '\u0014' is followed by the index of an inline icon
            if (ch == '\u0014') {
                if (segBuf.length() > 0) {
                    lines.addElement(new Segment(this, segBuf.toString(), lineNum, segWidth, font));
                    segWidth = 0;
                    segBuf = new StringBuffer();
                }

                // An icon that does not fit starts a new line without advancing idx, so the next
                // pass places it there.
                if (height + lineWidth >= maxWidth) {
                    lineNum++;
                    lineWidth = 0;
                    if (maxLines != -1 && lineNum >= maxLines) {
                        this.complete = false;
                        return lines;
                    }
                } else {
                    // The char after the marker is read as the icon index, so a marker must never
                    // be the last char.
                    int iconIdx = chars[idx + 1];
                    lines.addElement(new Segment(this, iconIdx, lineNum, height));
                    lineWidth += height;
                    idx += 2;
                }
            } else if (ch == '\n') {
                if (segBuf.length() > 0) {
                    lines.addElement(new Segment(this, segBuf.toString(), lineNum, segWidth, font));
                    segWidth = 0;
                    segBuf = new StringBuffer();
                }
                // Blank lines leave a gap in line indices with no segment.
                lineNum++;
                lineWidth = 0;
                idx++;
                if (maxLines != -1 && lineNum >= maxLines) {
                    this.complete = false;
                    return lines;
                }
            } else {
                int charWidth = font.charWidth(ch);
                // Strict comparison: a char that would make the line exactly maxWidth wide moves
                // to the next line.
                if (charWidth + lineWidth < maxWidth) {
                    segBuf.append(ch);
                    lineWidth += charWidth;
                    segWidth += charWidth;
                    idx++;
                } else {
                    // Close the segment, possibly empty, and retry the same char on a new line,
                    // since idx is not advanced.
                    lines.addElement(new Segment(this, segBuf.toString(), lineNum, segWidth, font));
                    lineNum++;
                    lineWidth = 0;
                    segWidth = 0;
                    segBuf = new StringBuffer();
                    if (maxLines != -1 && lineNum >= maxLines) {
                        this.complete = false;
                        return lines;
                    }
                }
            }
        }

        // Reaching here means nothing was cut off, so complete becomes true.
        if (segBuf.length() != 0) {
            lines.addElement(new Segment(this, segBuf.toString(), lineNum, segWidth, font));
        }

        this.complete = true;
        return lines;
    }

    private void layout(String title, String text, Font font, int width, int lineHeight) {
        this.lineHeight = font.getHeight() > lineHeight ? font.getHeight() : lineHeight;
        this.wrapWidth = lineHeight;

        this.titleLines = wrapText(null, title, font, width, lineHeight, -1);
        if (this.titleLines.size() > 0) {
            // The last segment's index plus one; trailing blank lines have no segment and are not
            // counted.
            this.titleLineCount = ((Segment) this.titleLines.lastElement()).lineIndex + 1;
        } else {
            this.titleLineCount = 0;
        }

        this.bodyLines = new Vector();
        // The image may be null after a failed load; the segment still takes 20 pixels, and
        // painting skips it.
        Segment infoSeg = new Segment(this, loadInfoIcon(), 0, 20);
        this.bodyLines.addElement(infoSeg);

        this.bodyLines = wrapText(this.bodyLines, text, font, width, lineHeight, -1);
        if (this.bodyLines.size() > 0) {
            this.bodyLineCount = ((Segment) this.bodyLines.lastElement()).lineIndex + 1;
        } else {
            this.bodyLineCount = 0;
        }

        this.blockWidth = width;
        this.lineCount = this.titleLineCount + this.bodyLineCount;
    }

    private void layoutWithLimit(String title, String text, Font font, int width, int lineHeight,
                                  int maxLines, boolean preserveWidth) {
        this.lineHeight = font.getHeight() > lineHeight ? font.getHeight() : lineHeight;
        this.wrapWidth = lineHeight;

        this.titleLines = wrapText(null, title, font, width, lineHeight, -1);
        if (this.titleLines.size() > 0) {
            this.titleLineCount = ((Segment) this.titleLines.lastElement()).lineIndex + 1;
        } else {
            this.titleLineCount = 0;
        }

        // The title is never cut and the body gets what is left: maxLines 3 with a 1-line title
        // allows 2 body lines, and a title of 3 or more lines leaves the body empty.
        if (maxLines == -1) {
            this.bodyLines = wrapText(null, text, font, width, lineHeight, -1);
        } else if (maxLines - this.titleLineCount > 0) {
            this.bodyLines = wrapText(null, text, font, width, lineHeight, maxLines - this.titleLineCount);
        } else {
            this.bodyLines = new Vector();
        }

        if (this.bodyLines.size() > 0) {
            this.bodyLineCount = ((Segment) this.bodyLines.lastElement()).lineIndex + 1;
        } else {
            this.bodyLineCount = 0;
        }

        // The block is narrowed to the summed segment widths only when preserveWidth is set, the
        // body is one line and there is no title.
        if (!preserveWidth || this.bodyLineCount > 1 || this.titleLineCount != 0) {
            this.blockWidth = width;
        } else {
            int totalWidth = 0;
            for (int i = 0; i < this.bodyLines.size(); i++) {
                Segment s = (Segment) this.bodyLines.elementAt(i);
                totalWidth += s.width;
            }
            this.blockWidth = totalWidth;
        }

        this.lineCount = this.titleLineCount + this.bodyLineCount;
    }

    /**
     * Draws the segments whose lineIndex lies in fromLine..toLine, putting fromLine at y and each
     * later line lineHeight lower, and placing the segments of one line left to right by width.
     * Segments before fromLine match neither branch and are skipped; drawing stops at the first
     * segment past toLine.
     */
    private void paintLines(Vector lines, int x, int y, int fromLine, int toLine, Graphics g) {
        if (fromLine < 0 || toLine < 0) {
            return;
        }

        int drawX = x + 0;
        int drawLine = fromLine;

        for (int i = 0; i < lines.size(); i++) {
            Segment s = (Segment) lines.elementAt(i);
            if (s.lineIndex == drawLine) {
                s.paint(drawX, y + (drawLine - fromLine) * this.lineHeight, g);
                drawX += s.width;
            } else if (s.lineIndex >= drawLine) {
                // New line: reset x and jump to this segment's index, so gaps from blank lines
                // keep their vertical spacing.
                drawX = x + 0;
                drawLine = s.lineIndex;
                if (drawLine > toLine) {
                    return;
                }
                s.paint(drawX, y + (drawLine - fromLine) * this.lineHeight, g);
                drawX += s.width;
            }
        }
    }

    private void paintAll(Vector lines, int x, int y, Graphics g) {
        // Passes the segment count minus one as the last line index.
        paintLines(lines, x, y, 0, lines.size() - 1, g);
    }

    public final void paintTitle(int x, int y, Graphics g) {
        paintAll(this.titleLines, x, y, g);
    }

    public final void paint(int x, int y, Graphics g) {
        paintRange(x, y, 0, this.lineCount - 1, g);
    }

    public final void paintRange(int x, int y, int fromLine, int toLine, Graphics g) {
        paintRangeColored(x, y, fromLine, toLine, AppConfig.focusBorder, g);
    }

    private void paintRangeColored(int x, int y, int fromLine, int toLine, int selectionColor, Graphics g) {
        if (fromLine < this.titleLineCount) {
            switch (this.colorScheme) {
                case 0:
                    g.setColor(AppConfig.focusBorder);
                    break;
                case 1:
                    g.setColor(7516741);
                    break;
                case 2:
                    g.setColor(4238830);
                    break;
            }

            if (toLine < this.titleLineCount) {
                paintLines(this.titleLines, x, y, fromLine, toLine, g);
                return;
            }

            paintLines(this.titleLines, x, y, fromLine, this.titleLineCount - 1, g);
            g.setColor(selectionColor);
            paintLines(this.bodyLines, x, y + (this.titleLineCount - fromLine) * this.lineHeight,
                0, toLine - this.titleLineCount, g);
        } else {
            // The range starts past the title, so it is converted to body indices and the first
            // body line is drawn at y.
            g.setColor(selectionColor);
            paintLines(this.bodyLines, x, y, fromLine - this.titleLineCount, toLine - this.titleLineCount, g);
        }
    }

    public final void setState(int x, int y) {
        this.state = x;
        this.progress = y;
    }

    /**
     * Rewraps with no icon, no limit and no narrowing; if blockWidth was narrowed earlier, the new
     * text wraps at that narrower width.
     */
    public final void setText(String title, String text) {
        layoutWithLimit(title, text, this.font, this.blockWidth, this.wrapWidth, -1, false);
    }

    /**
     * Replaces all lines with a fresh layout that has the info icon and returns the change in
     * lineCount: 2 lines before and 5 after gives 3, and shrinking gives a negative value.
     */
    public final int appendText(String title, String text) {
        int oldLines = this.lineCount;
        layout(title, text, this.font, this.blockWidth, this.wrapWidth);
        return this.lineCount - oldLines;
    }

    /**
     * On failure it returns null and leaves the cache null, so the next call tries again.
     */
    private static Image loadInfoIcon() {
        if (infoIcon == null) {
            try {
                infoIcon = Image.createImage("/info.png");
            } catch (Exception e) {
                return null;
            }
        }
        return infoIcon;
    }

    /**
     * Box of the last line: lineHeight 16 with 3 lines puts its top at y + 32, with blockWidth and
     * lineHeight passed as its size.
     */
    public final Rect getBounds(int x, int y) {
        return new Rect(x, y + this.lineHeight * this.lineCount - this.lineHeight, this.blockWidth, this.lineHeight);
    }
}
