/*
 * Holds one HTTP request: target URL, method, timeout, headers, listener and an optional body,
 * plus start and end times for the caller to fill in. The body is copied on the way in and on the
 * way out, so neither the caller's array nor one handed out later shares storage with the request.
 */
package unnamed;

import java.util.Hashtable;

public final class HttpRequest
{
    public final String   url;
    
    public String         method;
    public int            timeout;
    public final DataListener    callback;
    public Hashtable      headers;
    private final byte[] body;
    public long           startTime;
    public long           endTime;
    
    public HttpRequest(final String url, final byte[] data, final DataListener callback) {
        // Method starts as GET and timeout as 0; both fields are public and may be changed after
        // construction.
        this.method = "GET";
        this.timeout = 0;
        this.headers = new Hashtable();
        this.startTime = 0L;
        this.endTime = 0L;
        this.url = url;
        this.callback = callback;
        // A null body stays null and getBody then returns null too.
        if (data == null) {
            this.body = null;
            return;
        }
        this.body = new byte[data.length];
        System.arraycopy(data, 0, this.body, 0, this.body.length);
    }
    
    /**
     * Returns a new copy on every call, so changing the result does not change the stored body.
     */
    public final byte[] getBody() {
        byte[] copy;
        if (this.body == null) {
            copy = null;
        }
        else {
            System.arraycopy(this.body, 0, copy = new byte[this.body.length], 0, copy.length);
        }
        return copy;
    }
    
    public final void setHeader(final String name, final String value) {
        this.headers.put(name, value);
    }
}
