package unnamed;

/**
 * Runs the action text of config items and service messages, a list of KEY=VALUE pairs joined by
 * '&' (SUBJECT, DESC, RESPCONDITION, RESPDESC, RESPCONTENTTYPES, RESPDEST, RESPCONTENTS); an '&'
 * inside a value is written %26, and ||QQNO|| stands for the user's number. WAP opens RESPDEST in
 * the browser, LOCAL 1..4 opens IM, chat room, news or music, SMS sends RESPCONTENTS to RESPDEST
 * and IVR calls RESPDEST.
 */
public final class TextFilter {
    public String subject = "";
    public String desc = "";
    public String condition = "";
    public String contentType = "";
    public String dest = "";
    public String contents = "";
    public String output = "";

    private static String valueOf(String text, String key) {
        int start = ("&" + text).indexOf("&" + key + "=");
        if (start < 0) {
            return "";
        }
        start += key.length() + 1;
        int end = text.indexOf('&', start);
        String value = end < 0 ? text.substring(start) : text.substring(start, end);
        StringBuffer sb = new StringBuffer();
        int i;
        while ((i = value.indexOf("%26")) >= 0) {
            sb.append(value.substring(0, i)).append('&');
            value = value.substring(i + 3);
        }
        sb.append(value);
        value = sb.toString();
        while ((i = value.indexOf("||QQNO||")) >= 0) {
            value = value.substring(0, i) + MainController2.getCurrentUin() + value.substring(i + 8);
        }
        return value;
    }

    /** False when the text names no content type or no destination. */
    public final boolean prepare(String text) {
        if (text == null) {
            return false;
        }
        this.subject = valueOf(text, "SUBJECT");
        this.desc = valueOf(text, "DESC");
        this.condition = valueOf(text, "RESPCONDITION");
        this.contentType = valueOf(text, "RESPCONTENTTYPES");
        this.dest = valueOf(text, "RESPDEST");
        this.contents = valueOf(text, "RESPCONTENTS");
        return this.contentType.length() > 0 && this.dest.length() > 0;
    }

    public final void execute() {
        MainController app = ConfigSystem.scheduler;
        if (app == null) {
            return;
        }
        if (this.contentType.equals("WAP")) {
            app.openUrl(this.dest);
        } else if (this.contentType.equals("LOCAL")) {
            if (this.dest.equals("1")) {
                app.showChats();
            } else if (this.dest.equals("2")) {
                app.pluginRefresh();
            } else if (this.dest.equals("3")) {
                app.showNews();
            } else if (this.dest.equals("4")) {
                app.showMusic();
            }
        } else if (this.contentType.equals("SMS")) {
            app.postResult(this.dest, this.contents);
        } else if (this.contentType.equals("IVR")) {
            app.callNumber(this.dest);
        }
    }

    /** The text to show for a service message: its description, else its subject, else itself. */
    public final void apply(String text) {
        prepare(text);
        this.output = this.desc.length() > 0 ? this.desc : this.subject.length() > 0 ? this.subject : text;
    }

    /** True for an action that runs by itself (RESPCONDITION=AUTO); run executes it. */
    public static boolean check(String text, boolean run) {
        TextFilter filter = new TextFilter();
        if (!filter.prepare(text) || !filter.condition.equals("AUTO")) {
            return false;
        }
        if (run) {
            filter.execute();
        }
        return true;
    }

    /** True for a text that is no action at all; run executes one that is. */
    public static boolean isBlocked(String text, boolean run) {
        TextFilter filter = new TextFilter();
        if (!filter.prepare(text)) {
            return true;
        }
        if (run) {
            filter.execute();
        }
        return false;
    }
}
