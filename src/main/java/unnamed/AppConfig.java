/*
 * Holds app-wide static settings for a MIDP phone app. These are device checks built on the
 * microedition.platform and supports.* system properties, soft-key codes chosen by a fixed
 * platform version, RGB color fields used for painting, and an id formatter. The static
 * initializer fixes platformVersion at 2 and sets the sound, vibration and legacyDevice flags. The
 * color fields stay 0 until applyColorTheme runs, so it must be called before any screen paints
 * with them; the list screens read listBackground, buttonFocus and the others directly.
 */
package unnamed;

public abstract class AppConfig {
    public static int fileLimit = 50000;
    public static boolean legacyDevice;
    private static final int platformVersion;
    public static final String deviceKey = "YOUR_DEVICE_KEY";
    public static final String enterRoomTag = "YOUR_ROOM_TAG";
    public static final String modelName;
    public static boolean soundEnabled;
    public static boolean vibrateEnabled;

    public static int listBackground;
    public static int titleBackground;
    public static int focusBorder;
    public static int textWhite;
    public static int panelBackground;
    public static int dividerColor;
    public static int scrollColor;
    public static int buttonColor;
    public static int buttonFocus;
    public static int menuText;
    public static int menuBackground;
    public static int menuBorder;
    public static int menuHighlight;
    public static int toastBackground;
    public static int toastBorder;
    public static int toastText;
    public static int inputBackground;
    public static int inputText;
    public static int selectedItemBg;
    public static int selectedPanel;
    public static int alertColor;
    public static int linkColor;
    public static int mutedColor;
    public static int headerColor;
    public static int bodyColor;
    public static int accentColor;
    public static int tintColor;
    public static int highlightBlue;

    /**
     * Assigns each theme color as a 0xRRGGBB int for Graphics.setColor. selectedItemBg and
     * selectedPanel copy listBackground and panelBackground, so those two must be set earlier in
     * this method; if the copies were moved above them, they would copy 0.
     */
    public static void applyColorTheme() {
        listBackground = 0xEBF1FA;
        titleBackground = 0xADC1EE;
        focusBorder = 0x2157;
        textWhite = 0xFFFFFF;
        buttonColor = 0x88A8F4;
        buttonFocus = 0xC1D4FD;
        dividerColor = 0x7894C8;
        scrollColor = 0x90AADA;
        menuText = 0x2E57C2;
        menuBackground = 0xFFFFFF;
        menuBorder = 0xA9BDF6;
        menuHighlight = 0x2E57C2;
        toastBackground = 0xADC1EE;
        panelBackground = 0xCDDDF8;
        toastBorder = 0x88A8F4;
        inputBackground = 0x405992;
        inputText = 0xFFFFFF;
        selectedItemBg = listBackground;
        selectedPanel = panelBackground;
        alertColor = 0xFFFFFF;
        linkColor = 0xADC1EE;
        mutedColor = 0x7EBCE6;
        headerColor = 0xB3E1FD;
        bodyColor = 0xF1F4FE;
        accentColor = 0x2157;
        tintColor = 0xC8DAFF;
        highlightBlue = 0xADC3E7;
    }

    static {
        // Starts true. A null platform property leaves it true, and a name containing z710c,
        // matched case-insensitively, keeps it true.
        legacyDevice = true;

        // the W550c is the only known model that clears the flag
        String microedition;
        if ((microedition = getPlatformName()) != null) {
            String lowerValue;
            if ((lowerValue = microedition.toLowerCase()).indexOf("w550c") != -1) {
                legacyDevice = false;
            } else if (lowerValue.indexOf("z710c") != -1) {
                legacyDevice = true;
            }
        }

        // Set to 2 whatever model was detected, so every key-code method below takes its case 1/2
        // branch.
        platformVersion = 2;
        modelName = "SonyEricssonW550c";
        soundEnabled = true;
        vibrateEnabled = true;
    }

    public static final int platformVersion() {
        return platformVersion;
    }

    /**
     * With version 2 this gives -6; version 3 gives -21 and any other value -1. The chat room list
     * opens its menu on this code, and the member screen opens the chat list on it.
     */
    public static final int selectKeyCode() {
        switch (platformVersion()) {
            case 1:
            case 2:
                return -6;
            case 3:
                return -21;
        }
        return -1;
    }

    /**
     * Returns -7 for versions 1 and 2, -22 for 3, otherwise -1; the screens treat it as the key
     * that leaves or hides them.
     */
    public static final int backKeyCode() {
        switch (platformVersion()) {
            case 1:
            case 2:
                return -7;
            case 3:
                return -22;
        }
        return -1;
    }

    public static final int menuKeyCode() {
        switch (platformVersion()) {
            case 1:
            case 2:
            case 3:
                return -8;
        }
        return -1;
    }

    public static final int clearKeyCode() {
        switch (platformVersion()) {
            case 1:
            case 2:
            case 3:
                return -11;
        }
        return -1;
    }

    /**
     * Three model names, matched case-insensitively anywhere in the platform string, report no
     * audio capture no matter what the property says. Otherwise the result is true only when
     * supports.audio.capture equals "true" ignoring case. A null platform name skips the model
     * check.
     */
    public static final boolean isAudioCaptureSupported() {
        String platform;
        if ((platform = getPlatformName()) != null) {
            String lower;
            if ((lower = platform.toLowerCase()).indexOf("sonyericssonk800i") != -1
                    || lower.indexOf("sonyericssonw850i") != -1
                    || lower.indexOf("sonyericssonz710c") != -1) {
                return false;
            }
        }

        String value;
        if ((value = System.getProperty("supports.audio.capture")) != null && value.toLowerCase().equals("true")) {
            return true;
        }
        return false;
    }

    /**
     * True only when supports.video.capture is "true" ignoring case and the platform name contains
     * none of four model substrings. Unlike the audio check, these substrings are matched
     * case-sensitively.
     */
    public static final boolean isVideoCaptureSupported() {
        String value;
        if ((value = System.getProperty("supports.video.capture")) != null && value.toLowerCase().equals("true")) {
            if (getPlatformName().indexOf("6280") == -1
                    && getPlatformName().indexOf("SonyEricssonW800c") == -1
                    && getPlatformName().indexOf("SonyEricssonK750") == -1
                    && getPlatformName().indexOf("SonyEricssonW810") == -1) {
                return true;
            }
            return false;
        }
        return false;
    }

    public static final String getPlatformName() {
        String value = System.getProperty("microedition.platform");
        return value;
    }

    public static final boolean isSupportedByDevice() {
        return MediaSupport.supportsGif();
    }

    /**
     * Prefixes the decimal id, so 12345 becomes "SQKJ,12345".
     */
    public static final String formatId(long id) {
        return new StringBuffer("SQKJ,").append(id).toString();
    }
}
