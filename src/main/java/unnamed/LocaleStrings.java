/*
 * Looks up localized strings by numeric id in a bundled resource named after the
 * microedition.locale property, and falls back to "/lang.xx". It returns "X" when neither resource
 * exists and "E" on a read error. The stream opens lazily, stays open, and is rewound to its start
 * with mark and reset after each lookup; when reset is unsupported or fails, the stream is closed
 * and reopened on the next call.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class LocaleStrings {
    private static LocaleStrings instance = null;
    private static DataInputStream inputStream = null;
    public static final String LOCALE = System.getProperty("microedition.locale");

    private LocaleStrings() {
        super();
    }

    public static synchronized String getString(int id) {
        return LocaleStrings.getFormattedString(id, null);
    }

    public static synchronized String getFormattedString(int id, String[] args) {
        try {
            if(LocaleStrings.instance == null) {
                LocaleStrings.instance = new LocaleStrings();
            }

            if(LocaleStrings.inputStream == null) {
                InputStream stream = LocaleStrings.instance.getClass().getResourceAsStream(new StringBuffer().append("/lang.").append(LocaleStrings.LOCALE).toString());
                if(stream == null) {
                    stream = LocaleStrings.instance.getClass().getResourceAsStream("/lang.xx");
                }

                if(stream == null) {
                    return "X";
                }

                LocaleStrings.inputStream = new DataInputStream(stream);
                // reset works only while no more than 512 bytes have been read since this mark;
                // beyond that it throws, and the catch below reopens the stream next time.
                LocaleStrings.inputStream.mark(512);
            }

            // the file starts with a table of 2-byte offsets, one per string id
            LocaleStrings.inputStream.skipBytes(id * 2);
            short offset = LocaleStrings.inputStream.readShort();
            // The offset counts from the start of the file, and id*2+2 bytes have already been
            // read. For id 3 and offset 40: skip 6, read 2 bytes, skip 40-6-2=32, and the UTF
            // string is read from byte 40.
            LocaleStrings.inputStream.skipBytes(offset - id * 2 - 2);
            String text = LocaleStrings.inputStream.readUTF();
            if(!LocaleStrings.inputStream.markSupported()) {
                LocaleStrings.inputStream.close();
                LocaleStrings.inputStream = null;
            }
            else {
                try {
                    LocaleStrings.inputStream.reset();
                }
                catch(IOException e) {
                    LocaleStrings.inputStream.close();
                    LocaleStrings.inputStream = null;
                }
            }

            // A single argument replaces "%U"; several arguments replace "%0U", "%1U" and so on in
            // order. An empty array takes the several-argument path and leaves the text unchanged.
            if(args != null) {
                if(args.length != 1) {
                    int index = 0;
                    while(index < args.length) {
                        StringBuffer placeholder = new StringBuffer();
                        placeholder.append("%").append(index).append("U");
                        text = MiscUtils.replace(text, placeholder.toString(), args[index]);
                        ++index;
                    }

                    return text;
                }

                text = MiscUtils.replace(text, "%U", args[0]);
            }

            return text;
        }
        catch(IOException e) {
        }

        // After an IOException the stream reference is dropped, so the next call opens the
        // resource again.
        LocaleStrings.inputStream = null;
        return "E";
    }
}
