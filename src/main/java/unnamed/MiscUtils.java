/*
 * Static helpers for a MIDP client. They split and replace strings, truncate text to a pixel
 * width, and wrap and draw text in a box. They also load, scale and clip-draw images, read a whole
 * stream, gray a PNG palette in place, and parse numbers and query parameters. The drawing helpers
 * restore the font or clip they change. wrapText feeds drawWrappedText, and crc32 with its table
 * serves toGrayscalePng.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MiscUtils {

    private MiscUtils() {
    }
    
    /**
     * Splits on every occurrence of separator; an empty input yields one empty element, and
     * adjacent separators yield empty elements. An empty separator would loop forever.
     */
    public static String[] split(String text, String separator){
        Vector v = new Vector();
        int index = 0;
        int start = 0;
        int k = 0;
        do
        {
            index = text.indexOf(separator, start);
            if(index == -1) break;
            v.addElement(text.substring(start, index));//把整个字段添加到Vector,子段
            start = index + separator.length();
        } while(true);
        v.addElement(text.substring(start, text.length()));//最后一个子段
        String parts[] = new String[v.size()];
        for(k = 0; k < parts.length; k++)
            parts[k] = (String)v.elementAt(k);
        return parts;
    }

    /**
     * Offsets found in the original text are shifted by shift, the running length change, e.g.
     * replacing "a" with "xyz" twice shifts the second match by 2.
     */
    public static String replace(String text, String pattern, String replacement){
        // The pattern must be non-empty, since otherwise from never moves past a match.
        int patternLength = pattern.length();
        int replacementLength = replacement.length();
        int shift = 0;
        int from = 0;
        int index = 0;
        StringBuffer sb = new StringBuffer(text);
        do
        {
            if((index = text.indexOf(pattern, from)) == -1)
                break;
            from = index + patternLength;
            sb.delete(index + shift, from + shift);
            sb.insert(index + shift, replacement);
            shift += replacementLength - patternLength;
        } while(true);
        return sb.toString();
    }

    // 绘制自动换行文字（不支持垂直滚动）  
    public static void drawWrappedText(Graphics g, final String s, Font font, int lineHeight, int x, int y, int width, int maxHeight, int lineSpacing) {
        if(s == null)
            return;
        Font f = g.getFont();
        if(font == null)
            font = f;
        else
            g.setFont(font);
        // The color comes from the lineHeight argument, which is then replaced by the font height
        // plus lineSpacing. For example, a 12-pixel font with spacing 2 gives 14-pixel rows, so
        // maxHeight 50 fits 3 rows.
        g.setColor(lineHeight);
        lineHeight = font.getHeight(); //实际的行高
        lineHeight = lineHeight + lineSpacing; //加上行间距
        int maxRows = maxHeight / lineHeight; //最多绘制的行数
        int startRow = 0;
        int offsetY = 0;
		//取得每一行的数据
        Vector rows = wrapText(s, font, width);
        int drawRows = rows.size();
        // Rows beyond maxRows are not drawn; drawing always starts at the first row.
        if(drawRows > maxRows){
            drawRows = maxRows;
            offsetY = 0;
        }else{
            startRow = 0;
            offsetY = -startRow * lineHeight;
        }
		//实际绘制的行数
        for(int i = startRow; i < startRow + drawRows; i++){
            String sss = new String((char[])rows.elementAt(i));
            TextRenderer.drawString(sss, x, y + offsetY + (i - startRow) * lineHeight, Graphics.LEFT | Graphics.TOP, g);
        }
        // Restores the font that was set on entry.
        g.setFont(f);
    }

	// 自动换行计算（包括换行符的处理） 
    public static Vector wrapText(String s, Font font, int maxWidth){
        Vector rows = new Vector(5);
        int curWidth = 0;
        int curRow = 0;
        int sub = 0;
        int start = 0;
        // 遍历字符  
        char[] cs = s.toCharArray();
        // Rows are char arrays. A '\n' closes the current row without being included, a trailing
        // '\n' adds no empty row, and an empty string gives no rows.
        for(int i = 0, len = cs.length; i < len; i++){
            if(cs[i] == '\n'){ //有换行符，当前行处理完毕  
                curWidth = 0;
                char[] newar = new char[i - start];
                System.arraycopy(cs, start, newar, 0, newar.length);
                rows.addElement(newar);
                start = i + 1;
                continue;
            }
			//i:处理 该 char
            int w = font.charWidth(cs[i]);  
            // 长单词换行  
            if(curWidth + w > maxWidth && cs[i] > 32 && cs[i] < 127){ //考虑英文的空格字符ASCII值
                for(int j = i - 1; j > start; j--){
                    if(cs[j] > 32 && cs[j] < 127); //中间都是单词
                    else{
                        i = j + 1; //找到单词左端作为当前的起始处理位置
                        break;
                    }
                }
            }

            curWidth += w;
            // The row takes start..i-1. Then i-- makes the loop process the character at i again
            // as the first of the next row, with curWidth back at 0.
            if(curWidth > maxWidth){ //一行中单词太多
                curWidth = 0;
                char[] newar = new char[i - start];
                System.arraycopy(cs, start, newar, 0, newar.length);
                rows.addElement(newar);
                start = i;
                i--;
                continue;
            }
            // The last character closes the final row, including it.
            if(i == len - 1){ //最后
                char[] newar = new char[(i + 1) - start];
                System.arraycopy(cs, start, newar, 0, newar.length);
                rows.addElement(newar);
                break;
            }
        }
        return rows;
    }

    public static Image loadImage(String s){
        try {
            return Image.createImage(s);
        } catch (IOException e) {
            return null;
        }
    }

    public static byte[] readAll(InputStream inputstream) throws IOException{
        int bytesReadTotal = 0;
        int readSize = 0;
        byte buffer[] = null;
        do{ //循环读取数据
            // Starts with 128 bytes and doubles when full, e.g. 300 bytes grow the buffer 128,
            // 256, 512. Reading stops at the first read that returns 0 or -1.
            if(buffer == null)
                buffer = new byte[128];
            else if(bytesReadTotal == buffer.length){
                byte larger[] = new byte[buffer.length * 2];
                System.arraycopy(buffer, 0, larger, 0, buffer.length);
                buffer = larger;
            }
            readSize = inputstream.read(buffer, bytesReadTotal, buffer.length - bytesReadTotal);
            if(readSize > 0)
                bytesReadTotal += readSize;
        } while(readSize > 0);
		//去掉数组后端的空字符
        byte result[] = new byte[bytesReadTotal];
        System.arraycopy(buffer, 0, result, 0, bytesReadTotal);
        return result;
    }

    // 灰度化PNG数据
    public static void toGrayscalePng(byte[] data){
        // Starts after the 8-byte PNG signature and steps chunk by chunk. Each chunk is a 4-byte
        // length, 4-byte type, its data and a 4-byte CRC, hence the step of chunkLen + 12.
        int pos = 8;
        for (int chunkLen; pos + 12 < data.length; pos += chunkLen + 4 + 8) {
			// 读取chunk长度
			chunkLen = (((data[pos]&0xff)<<24)|((data[pos+1]&0xff)<<16)|((data[pos+2]&0xff)<<8)|(data[pos+3]&0xff));
			if (data[pos+4]==0x50 && data[pos+5]==0x4c && data[pos+6]==0x54 && data[pos+7]==0x45) { // PLTE chunk
				// 颜色灰度化
				grayPixels(data, pos+8, pos+8+chunkLen);
				// A chunk's CRC covers its type and data, so after graying it is recomputed over 4
				// + chunkLen bytes and written big-endian after the data. Only the first matching
				// chunk is changed.
				int crc = crc32(data, pos+4, 4+chunkLen);
				data[pos+8+chunkLen] = (byte) (crc >> 24);
				data[pos+8+chunkLen+1] = (byte) (crc >> 16);
				data[pos+8+chunkLen+2] = (byte) (crc >> 8);
				data[pos+8+chunkLen+3] = (byte) crc;
				break;
			}
        }
    }

    // 计算灰度
    private static void grayPixels(byte[] pixels, int start, int end){
        int r, g, b, y;
        // Works on 3-byte entries and writes the same value to all three, y = (r + 2g + b) / 4,
        // e.g. (255, 0, 0) gives 63.
        for(int i = start; i < end; i += 3 ){
            r = pixels[i + 2];
            g = pixels[i + 1];
            b = pixels[i + 0];
            y = ((r & 0xff) + ((g & 0xff)<<1 ) + (b & 0xff)) >>> 2;
            pixels[i + 2] = (byte)y;
            pixels[i + 1] = (byte)y;
            pixels[i + 0] = (byte)y;
        }
    }

    private static int crc32(byte[] data, int start, int length){
        // Table-driven CRC-32 as PNG uses it: it starts from all ones and inverts the result.
        int crc = 0xffffffff;
        for(int i = start; i < start + length; i++)
            crc = crcTable[(crc ^ data[i]) & 0xff] ^ (crc >>> 8);
        return ~crc;
    }
	 // CRC校验码表
    public static int[] crcTable = new int[0x100];

    static {
        // 初始化CRC校验码表
        for (int n=0; n<0x100; n++) {
			// Each entry is byte n run through eight shift steps with the reflected polynomial
			// 0xedb88320.
			int crc = n;
			for (int k = 0; k < 8; k++) {
				if ((crc & 1) != 0)
					crc = 0xedb88320 ^ (crc >>> 1);
				else
					crc >>>= 1;
			}
			crcTable[n] = crc;
        }
    }

    public static void drawImageAnchored(Image image, int x, int y, int x2, int y2, int w, int h, int anchor, Graphics g){
        int x3 = g.getClipX();
        int y3 = g.getClipY();
        int w3 = g.getClipWidth();
        int h3 = g.getClipHeight();
        int xx, yy;
        // Draws the w×h window of image that starts at (x2, y2) inside it. anchor sets where (x,
        // y) lies on that window: top center, center, or top-left for any other value. For
        // example, TOP|HCENTER with x 100 and w 40 clips from x 80, intersected with the current
        // clip.
        switch(anchor){
        case (Graphics.TOP|Graphics.HCENTER):
            xx = x - x2 - w/2;
            yy = y - y2;
            g.clipRect(x-w/2, y, w, h);
            break;

        case (Graphics.HCENTER|Graphics.VCENTER):
            xx = x - x2 - w/2;
            yy = y - y2 - h/2;
            g.clipRect(x-w/2, y-h/2, w, h);
            break;

        default:
            xx = x - x2;
            yy = y - y2;
            g.clipRect(x, y, w, h);
            break;
        }
        // 20 is TOP|LEFT, so the image's top-left corner goes to (xx, yy).
        g.drawImage(image, xx, yy, 20);
        g.setClip(x3, y3, w3, h3);
    }

    // 缩放图片
    public static Image scaleImage(Image image, int w, int h){
        int w1 = image.getWidth();
        int h1 = image.getHeight();
        // An unchanged size returns the same image object.
        if(w1 == w && h1 == h)
            return image;
        Image ii = Image.createImage(w, h1);
        Graphics g = ii.getGraphics();
        // Nearest-neighbour scaling in two passes with 16.16 fixed-point steps: columns into a
        // w×h1 image first, then rows. With w1 100 and w 50, a is 2.0 and b starts at 1.0, so
        // target columns 0 and 1 take source columns 1 and 3.
        int a = (w1 << 16) / w;
        int b = a / 2;
        int i = 0;
        do{
            if(i >= w)
                break;
            // A 1-pixel clip at column i, with the image shifted left by the source column, copies
            // only that column.
            g.setClip(i, 0, 1, h1);
            g.drawImage(image, i - (b >> 16), 0, 20);
            b += a;
            i++;
        } while(true);
        Image iii = Image.createImage(w, h);
        g = iii.getGraphics();
        a = (h1 << 16) / h;
        b = a / 2;
        int j = 0;
        do{
            if(j >= h)
                break;
            g.setClip(0, j, w, 1);
            g.drawImage(ii, 0, j - (b >> 16), 20);
            b += a;
            j++;
        } while(true);
        return iii;
    }

    public static int parseQq(String s){
        long l;
        try{
            l = Long.parseLong(s);
        }
        catch(NumberFormatException numberformatexception){
            return -2;
        }
        // Non-numeric text gives -2, and values up to 10000 or above the int range give -1. For
        // example, "10000" gives -1 and "10001" gives 10001.
        if(l <= 10000L || l > 0x7fffffffL)
            return -1;
        else
            return (int)l;
    }

    public static String getQueryParam(String name, String query){
        if(name == null || query == null)
            return "";
        String key = name + "=";
        int keyLen = key.length();
        int queryLen = query.length();
        int paramValueEnd;
        if(queryLen == 0)
            return "";
        if(keyLen == 0)
            return "";
        // Matches the first occurrence of name= anywhere in the query, and the value runs to the
        // next '&' or the end. For example, name a in a=1&b=2 gives 1, and a missing name gives an
        // empty string.
        int paramValueBegin = query.indexOf(key);
        if(paramValueBegin == -1)
            return "";
        paramValueEnd = query.indexOf('&', paramValueBegin);
        if(paramValueEnd == -1)
            return query.substring(paramValueBegin + keyLen);
        else
            return query.substring(paramValueBegin + keyLen, paramValueEnd);
    }

    public static Rect saveClip(Graphics g){
        return new Rect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    }

    public static void restoreClip(Rect r, Graphics g){
        g.setClip(r.left, r.top, r.width, r.height);
    }
    
    public static String truncateText(String s, int maxWidth, Font f){
        if(s == null || s != null && s.length() < 1)
            return "";
        int startIdx = 0;
        int endIdx = s.length() - 1;
        int truncateIdx = 0;
        // Binary search on the prefix length middle for the point where s.substring(0, middle)
        // fits and one more character does not. A string that already fits is returned unchanged.
        do{
            if(f.stringWidth(s) <= maxWidth)
                break;
            int middle = (startIdx + endIdx) / 2;
            int next = middle + 1 > endIdx ? middle : middle + 1;
            int w1 = f.stringWidth(s.substring(0, middle));
            int w2 = f.stringWidth(s.substring(0, next));
            truncateIdx = middle;
            if(w1 <= maxWidth && w2 > maxWidth || w1 == w2 && w1 <= maxWidth)
                break;
            if(w1 <= maxWidth)
                startIdx = middle + 1 > endIdx ? middle : middle + 1;
            else
            if(w2 <= maxWidth)
                break;
            else
                endIdx = middle - 1 <= startIdx ? middle - 1 : middle;
        } while(true);
        // The result is the first truncateIdx - 1 characters followed by ".."; if truncateIdx is
        // still 0 the string is returned as is.
        if(truncateIdx > 0)
            return (new StringBuffer()).append(s.substring(0, truncateIdx - 1)).append("..").toString();
		else
			return s;
    }
}
