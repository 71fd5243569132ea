/*
 * Exception that keeps an optional cause and can put a parser position and the cause into its
 * message; printStackTrace then prints the message followed by the cause's own trace.
 */
package unnamed;

import org.xmlpull.v1.XmlPullParser;

public final class NestedException extends Exception {

    public Throwable cause;

    public NestedException(String message) {
        super(message);
    }

    public NestedException(String message, XmlPullParser ctx, Throwable cause) {
        // Joins "message ", "(position:...) " and "caused by: cause", leaving out each part whose
        // source is null.
        super(new StringBuffer(String.valueOf(message == null ? "" : new StringBuffer()
                .append(message).append(" ").toString())).append(ctx == null ? ""
                        : new StringBuffer("(position:").append(ctx.getPositionDescription()).append(") ").toString())
                        .append(cause == null ? "" : new StringBuffer("caused by: ").append(cause).toString())
                                .toString());
        this.cause = cause;
    }

    public final void printStackTrace() {
        if (this.cause == null) {
            super.printStackTrace();
            return;
        }
        // Holding the System.err lock keeps the two outputs together against other code that locks
        // System.err.
        synchronized (System.err) {
            System.err.println(new StringBuffer(String.valueOf(super.getMessage()))
                    .append("; nested exception is:").toString());
            this.cause.printStackTrace();
        }
    }
}
