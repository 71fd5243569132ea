/*
 * Static helpers for byte arrays and strings: copying ranges, reading and writing big-endian 16-
 * and 32-bit values, hex and dotted-IP formatting, UTF-16 and modified UTF-8 conversion, URL
 * escaping, and query-string and comma splitting. The methods are mostly independent.
 * readUtfString delegates to readModifiedUtf, shortBytesToDecimal reuses copyBytes and readInt,
 * toHexString uses byteToHex, and urlEncode uses percentEncodeChar. No state is kept, and the
 * array helpers do not check offsets or lengths, so bad ones raise ArrayIndexOutOfBoundsException.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public final class ByteUtils {
	/**
	 * Copies src[0..len) into dst starting at dstStart; both arrays must be long enough for len
	 * bytes.
	 */
	public static void copyBytes(byte[] dst, int dstStart, byte[] src, int len)
	{
		for (int i = 0; i<len; i++){
			dst[dstStart+i] = src[i];
		}
	}
	
	/**
	 * Same as copyBytes but reads from src starting at srcStart instead of index 0.
	 */
	public static void copyBytesRange(byte[] dst, int dstStart, byte[] src, int srcStart, int len)
	{
		for (int i = 0; i<len; i++){
			dst[dstStart+i] = src[srcStart+i];
		}
	}
	
	/**
	 * Big-endian, high byte first: 0x1234 writes 0x12 then 0x34.
	 */
	public static void writeShort(byte[] dst, int start, short val)
	{
		dst[start+0] = (byte) (val >> 8);
		dst[start+1] = (byte) (val >> 0);
	}
	
	/**
	 * Only the low 32 bits of val are written, high byte first, so a value returned by readInt
	 * round-trips unchanged.
	 */
	public static void writeInt(byte[] dst, int start, long val)
	{
		dst[start+0] = (byte) (val >> 24);
		dst[start+1] = (byte) (val >> 16);
		dst[start+2] = (byte) (val >> 8);
		dst[start+3] = (byte) (val >> 0);
	}
	
	/**
	 * Each byte is widened as unsigned before combining. {0x12,0x34} gives 4660, and {0xFF,0xFE}
	 * gives 65534, which the short cast turns into -2.
	 */
	public static short readShort(byte[] bytes, int start)
	{
		long n1=0,n2=0;
		n1=bytes[start+0]>=0?bytes[start+0]:256+bytes[start+0];
		n1<<=8;
		n2=bytes[start+1]>=0?bytes[start+1]:256+bytes[start+1];
		return (short)(n1+n2);
	}
	
	/**
	 * Returned as a long so values above Integer.MAX_VALUE stay positive; {0xFF,0xFF,0xFF,0xFF}
	 * gives 4294967295.
	 */
	public static long readInt(byte[] bytes, int start)
	{
		// big-endian, each byte read as unsigned
		long n1=0,n2=0,n3=0,n4=0;
		n1=bytes[start+0]>=0?bytes[start+0]:256+bytes[start+0];
		n1<<=8;
		n2=bytes[start+1]>=0?bytes[start+1]:256+bytes[start+1];
		n1+=n2;n1<<=8;
		n3=bytes[start+2]>=0?bytes[start+2]:256+bytes[start+2];
		n1+=n3;n1<<=8;
		n4=bytes[start+3]>=0?bytes[start+3]:256+bytes[start+3];
		n1+=n4;

		return n1;
	}
	
	/**
	 * Mirror of copyBytesRange that always writes into dst from index 0.
	 */
	public static void copyBytesOut(byte[] src, int srcStart, byte[] dst, int len)
	{
		for (int i = 0; i<len; i++){
			dst[i] = src[srcStart+i];
		}
	}
	
	public static String readUtfString(byte[] bytes, int start, int strLen)
	{
		return readModifiedUtf(bytes, start, strLen);
	}
	
	public static String toIpString(long longip)
	{
		String s = new String("");
		for (int i = 3;i>=0;i--) {
            s = new StringBuffer((longip % 256)+"").append(s).toString();
            longip /= 256;
            if (i != 0) {
                s = new StringBuffer(".").append(s).toString();
            }
        }
		return s;
	}
	
	/**
	 * Places the two bytes in the low half of a zeroed four-byte buffer and reads it with readInt,
	 * so the result is unsigned: {0xFF,0xFF} gives "65535" where readShort would give -1. Any
	 * length other than exactly two yields "".
	 */
	public static String shortBytesToDecimal(byte[] bytes)
	{
		if (bytes==null || bytes.length!=2) {
            return "";
        }
		byte[] on = new byte[4];
		copyBytes(on, 2, bytes, 2);
		long n = readInt(on,0);
		return new StringBuffer(n+"").toString();
	}
	
	/**
	 * Two uppercase digits per byte with no separator; an empty array gives "".
	 */
	public static String toHexString(byte[] bytes)
	{
		StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
        	sb.append(byteToHex(bytes[i]));
        }
        return sb.toString();
	}
	
	/**
	 * Maps the signed byte to 0..255 and splits it into high and low nibbles, so -1 becomes 255
	 * and gives "FF", while 10 gives "0A".
	 */
	public static String byteToHex(byte b)
	{
		String hs = "";
		int n = b;
		if (n < 0) {
            n = 256 + n;
        }
		int Hn = n / 16;
		int Ln = (n-Hn*16);
		char H,L;
		if (Hn>9){
			H=(char)('A'+Hn-10);
		}else{
			H=(char)('0'+Hn);
			
		}
		if (Ln>9){
			L=(char)('A'+Ln-10);
		}else{
			L=(char)('0'+Ln);
			
		}
		Character ch = new Character(H);
		hs = new StringBuffer(hs).append(ch.toString()).toString();
		ch = new Character(L);
		hs = new StringBuffer(hs).append(ch.toString()).toString();
		return hs;
	}
	
	/**
	 * Reads byte pairs as big-endian UTF-16 code units, and an odd trailing byte is ignored. The
	 * 0xFF mask stops sign extension of the low byte from overwriting the high byte, so
	 * {0x00,0xE9} gives 'é'.
	 */
	public static String fromUnicodeBytes(byte[] b)
	{
		StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < b.length / 2; i++) {
			char c = (char) ((b[(2 * i)] << 8) | (b[(2 * i + 1)] & 0xFF));
			buffer.append(c);
		}

		return buffer.toString();
	}
	
	/**
	 * Inverse of fromUnicodeBytes: two bytes per char, high byte first.
	 */
	public static byte[] toUnicodeBytes(String str)
	{
		int length = str.length();
		byte[] b = new byte[length << 1];
		int i = 0;
		for (int j = 0; j < length; j++) {
			char c = str.charAt(j);
			// '\b' has the value 8, so this stores the high byte of the char.
			b[(i++)] = ((byte) (c >> '\b'));
			b[(i++)] = ((byte) (c & 0xFF));
		}
		return b;
	}
	
	/**
	 * Returns "" whenever decoding fails, because every exception is swallowed.
	 */
	private static String readModifiedUtf(byte[] bytes, int start, int nLen) {
		String res = "";
		ByteArrayInputStream baInputStrm = null;
		DataInputStream dataInputStrm = null;
		try {
			// prefix the two-byte length that DataInputStream.readUTF expects
			byte[] bytesLen = new byte[nLen+2];
			bytesLen[0]   = (byte) (nLen >> 8);
			bytesLen[1]   = (byte) (nLen >> 0);
			// An out-of-range start or nLen throws here and is caught below, leaving res as "".
			System.arraycopy(bytes, start, bytesLen, 2, nLen);
			baInputStrm = new ByteArrayInputStream(bytesLen);
			dataInputStrm = new DataInputStream(baInputStrm);
			res = dataInputStrm.readUTF();
			// Closing and nulling here keeps the finally block from closing the streams a second
			// time on success.
			dataInputStrm.close(); dataInputStrm = null;
			baInputStrm.close();baInputStrm = null;
		} catch (IOException e) {

		} catch (Exception e) {

		} finally {
			if (dataInputStrm!=null){
				try {
					dataInputStrm.close();
				} catch (IOException e1) {

				}
			}
			if (baInputStrm!=null){
				try {
					baInputStrm.close();
				} catch (IOException e1) {

				}
			}
		}
		return res;
	}
	
	/**
	 * Replaces each non-overlapping occurrence of oldstr at or after start, recursing once per
	 * match. It returns only the text from start onward, so ("a-b-c", 0, "-", "+") gives "a+b+c".
	 */
	public static String replaceAllFrom(String str, int start, String oldstr, String newstr)
	{
		int i = str.indexOf(oldstr, start);
		if(i == -1)
		{
			return (start == 0)?str:str.substring(start);
		} else
		{
			int j = oldstr.length();
			StringBuffer sb = new StringBuffer();
			sb.append(str.substring(start, i)).append(newstr).append(replaceAllFrom(str, i+j, oldstr, newstr));
			return sb.toString();
		}
	}
	
	public static int[] parseDottedInts(String ipStr) {
		// 1. input validation
		if (ipStr==null || ipStr.length()<=0) {
			return null;
		}

		Vector parsedInts = new Vector();

		try {
			int i = 0;
			int j = 0;

			while(j>=0) {
				j = ipStr.indexOf('.',i);
				if (j<=0) {
					// last portion of ip
					parsedInts.addElement(ipStr.substring(i));
				} else  {
					// intermediate
					parsedInts.addElement(ipStr.substring(i,j));
				}
				i = j+1;
			}
		
			// vect -> int[]
			int[] res = new int[parsedInts.size()];
			
			for (int k=0;k<parsedInts.size();k++) {
				res[k] = Integer.parseInt((String)parsedInts.elementAt(k));
			}
			return res;
		} catch (Exception e) {
			return null;
		}		
	}
	
	/**
	 * Escapes every UTF-8 byte, not just unsafe ones, as lowercase hex. "A" becomes "%41" and "é"
	 * becomes "%c3%a9". If the charset is unsupported, src is returned unchanged.
	 */
	public static String urlEncodeUtf8(String src)
	{
		if (src==null) {
            return null;
        }
		StringBuffer strRet = null;
		byte[] bytes = null;
		try
		{
			bytes = src.getBytes("utf8");
		}
		catch (UnsupportedEncodingException e)
		{
			return src;
		}
		strRet = new StringBuffer();
		for (int x=0;x <bytes.length;x++)
		{
			if (bytes[x]>0)
			{
				strRet.append('%').append(Integer.toHexString(bytes[x]));
			}
			else
			{
				strRet.append('%').append(Integer.toHexString(bytes[x]+256));
			}
		}
		return strRet.toString();
	}
	
	/**
	 * A len of 0 returns true, and either array shorter than len returns false instead of
	 * throwing.
	 */
	public static boolean bytesPrefixEqual(byte[] a, byte[] b, int len)
	{
		if (a.length<len || b.length<len) {
            return false;
        }
		for (int i = 0; i<len; i++) {
			if (a[i]!=b[i]) {
                return false;
            }
		}
		return true;
	}
	
	/**
	 * Returns the value after the first "name=" occurrence, up to the next '&' or the end. For
	 * query "id" in "a=1&id=42&b=3" this gives "42". Null arguments, an empty qs or no match give
	 * "".
	 */
	public static String getQueryParam(String query, String qs)
	{
		if (query==null || qs==null) {
            return "";
        }
		String queryParam = query+"=";

		int len;
		int start,end;
		String ret;

		len = qs.length();
		if (len==0) {
			return "";
		}
		len = queryParam.length();
		if (len==0) {
            return "";
        }

		start=end=0;
		start = qs.indexOf(queryParam);
		if (start==-1) {
            return "";
        }
		end = qs.indexOf('&', start);
		if (end==-1) {
			ret = qs.substring(start+len);
		} else {
			ret = qs.substring(start+len, end);
		}

		return ret;
	}
	
	/**
	 * Fills des with comma-separated fields and returns how many it wrote, or -1 for null
	 * arguments or a src of 2560 chars or more. Once des is full the rest is dropped, so a des of
	 * length 3 with "a,b,c,d" receives "a", "b", "c" and the call returns 3.
	 */
	public static int splitCommas(String[] des, String src) 
	{
		int pos=0;
		String str=null;
		int desummax=0;
		
		if(des==null || src==null)
			return -1;
		
		int sourcelen = src.length();
		if(sourcelen>=2560)
			return -1;
		
		desummax = des.length;
		pos = src.indexOf(',');
		if(pos == -1)
		{
			des[0] = src;
			return 1;
		}
		else
		{
			des[0] = src.substring(0, pos);
			desummax--;
		}
		if(desummax == 0)
			return 1;
			
		str = src.substring(pos+1);
		pos = 0;
		while (true) {
			pos = str.indexOf(',');
			if (pos == -1) {
				// No comma remains, so the remaining text is stored as the final field.
				des[des.length-desummax] = str;
				desummax--;
				break;
			}
			des[des.length-desummax] = str.substring(0, pos);
			desummax--;
			if (desummax == 0)
				break;
			str = str.substring(pos + 1);
		}

		return des.length-desummax;
	}

	/**
	 * Each "%XY" becomes the char with that hex value and other chars pass through, so "a%20b"
	 * gives "a b". An invalid hex pair becomes a space and still consumes three chars.
	 */
	public static String urlDecode(String src)
	{
		StringBuffer strRet = new StringBuffer();
		if(src== null)return "";
		char[] chars = src.toCharArray();
		int len = chars.length;
		if(len == 0)return "";
 		int x= 0;
		while(x<len)
		{
			if(chars[x] == '%')
			{
				char c;
				String aSubStr = String.valueOf(chars,x+1,2);
				try {
				  c = (char)Integer.parseInt(aSubStr,16);
				} catch(Exception e) {
                    c=32;
				}
				strRet.append(c);
				x+=3;
			}
			else
			{
				strRet.append(chars[x]);
				x++;
			}
		}

		return strRet.toString();
	}

	/**
	 * Escapes only space, &, comma, CR, tab, LF, % and =, plus char 0x14 and the char right after
	 * it; every other char is copied as is. Null or empty input gives "".
	 */
	public static String urlEncode(String src)
	{
		StringBuffer strRet = new StringBuffer();
		if(src== null)
			return "";
		char[] chars = src.toCharArray();
		int len = chars.length;
		if(len == 0)
			return "";

		for(int x=0;x<len;x++)
		{
			if(chars[x] == ' ' || chars[x] == '&' || chars[x] == ',' ||
					chars[x] == '\r' || chars[x] == '\t' || chars[x] == '\n' ||
					chars[x] == '%' || chars[x] == '=')
			{
				strRet.append(percentEncodeChar(chars[x]));
			}
			else
				// 0x14 and the character following it are always escaped
				if(chars[x] == (char) 0x14)
				{
					strRet.append(percentEncodeChar(chars[x]));
				}
				else
					if(x > 0 && chars[x-1] == (char) 0x14)
					{
						strRet.append(percentEncodeChar(chars[x]));
					}
					else
					{
						strRet.append(chars[x]);
					}
		}

		return strRet.toString();
	}
	
	/**
	 * Lowercase hex with at least two digits: 10 gives "%0a" and 32 gives "%20".
	 */
	private static String percentEncodeChar(char c)
	{
		String s = Integer.toHexString(c);
		if(s.length() == 1)
			s = "%0" + s;
		else
			s = "%" + s;
		return s;
	}
}
