/*
 * Queues HTTP requests and runs them on worker threads, each of which loops forever taking the
 * oldest request, fetching it and reporting to its listener. All workers share the queue and the
 * running table, guarded by the object's monitor, and submit wakes one waiting worker. A request
 * is cancelled by removing it from either structure: fetch and run look it up in the running table
 * by identity and stay silent once the entry is gone. Nothing is fetched until start has launched
 * the workers.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * HTTP request queue run by a fixed number of worker threads. Each request gets an id in its
 * timeout field; onStart reports a failure, onIndex the stages 1 to 4, onBytes the body.
 */
public final class HttpConnector implements Runnable {
    /**
     * Number of worker threads start launches, fixed at construction.
     */
    private int threadCount;
    /**
     * submit refuses a request once this many are waiting; requests already running do not count.
     */
    private int maxQueue;
    private Vector queue = new Vector();
    /**
     * Maps a request id to the request a worker is fetching; removing an entry here is how a
     * running request is cancelled.
     */
    private Hashtable running = new Hashtable();
    private int nextId = 0;

    public HttpConnector(int threadCount, int maxQueue) {
        this.threadCount = threadCount;
        this.maxQueue = maxQueue;
    }

    public final void start() {
        for(int i = 0; i < this.threadCount; ++i) {
            new Thread(this).start();
        }
    }

    /**
     * Returns the request id, or -1 when the queue is full.
     */
    public final synchronized int submit(HttpRequest request) {
        if(this.queue.size() >= this.maxQueue) {
            return -1;
        }
        // Ids count up from 0 per connector, so the first request gets 0 and the second gets 1.
        request.timeout = this.nextId++;
        this.queue.addElement(request);
        // Wakes one worker blocked in take.
        this.notify();
        return request.timeout;
    }

    /**
     * A queued request is dropped; a running one finishes without calling its listener.
     */
    public final synchronized void cancel(int id) {
        for(int i = 0; i < this.queue.size(); ++i) {
            if(((HttpRequest)this.queue.elementAt(i)).timeout == id) {
                this.queue.removeElementAt(i);
                return;
            }
        }
        this.running.remove(new Integer(id));
    }

    private synchronized HttpRequest take() {
        // Loops because a woken worker may find the queue already emptied by another worker.
        while(this.queue.size() == 0) {
            try {
                this.wait();
            } catch (InterruptedException e) {
            }
        }
        HttpRequest request = (HttpRequest)this.queue.elementAt(0);
        this.queue.removeElementAt(0);
        // Registered before the lock is released, so a cancel from this point on finds the request
        // in the table.
        this.running.put(new Integer(request.timeout), request);
        return request;
    }

    private synchronized boolean isRunning(HttpRequest request) {
        // Identity test, so another request object stored under the same id does not count.
        return this.running.get(new Integer(request.timeout)) == request;
    }

    public final void run() {
        while(true) {
            HttpRequest request = this.take();
            byte[] data = null;
            try {
                data = this.fetch(request);
            } catch (Throwable e) {
                new StringBuffer("HttpConnector.run(): ").append(request.url).append(", ").append(e).toString();
            }
            try {
                if(this.isRunning(request)) {
                    // Removing itself before the callbacks makes a later cancel of this id do
                    // nothing.
                    this.running.remove(new Integer(request.timeout));
                    // Null here means an exception or a status other than 200, since a cancelled
                    // request does not pass the check above.
                    if(data == null) {
                        request.callback.onStart(request);
                    } else {
                        request.callback.onIndex(request, 4);
                        request.callback.onBytes(request, data);
                    }
                }
            } catch (Throwable e) {
                // a listener's fault must not end the worker thread
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the request and reads the whole body; startTime gets the length the server reports
     * and endTime the bytes read so far. Returns null when cancelled or not answered with 200.
     */
    private byte[] fetch(HttpRequest request) throws Exception {
        HttpConnection connection = null;
        InputStream in = null;
        try {
            connection = (HttpConnection)Connector.open(request.url);
            connection.setRequestMethod(request.method);
            Enumeration names = request.headers.keys();
            while(names.hasMoreElements()) {
                String name = (String)names.nextElement();
                connection.setRequestProperty(name, (String)request.headers.get(name));
            }
            byte[] body = request.getBody();
            if(body != null) {
                OutputStream out = connection.openOutputStream();
                out.write(body);
                out.close();
            }
            // Checked after the body is sent, so a request cancelled during the upload stops
            // before the response is read.
            if(!this.isRunning(request)) {
                return null;
            }
            request.callback.onIndex(request, 1);
            if(connection.getResponseCode() != HttpConnection.HTTP_OK) {
                return null;
            }
            // HttpConnection reports -1 when the server gives no length.
            request.startTime = connection.getLength();
            request.endTime = 0L;
            request.callback.onIndex(request, 2);
            in = connection.openInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int count;
            while((count = in.read(chunk)) != -1) {
                // Checked once per 1024-byte chunk, so a cancel stops a long download early.
                if(!this.isRunning(request)) {
                    return null;
                }
                buffer.write(chunk, 0, count);
                request.endTime += count;
            }
            request.callback.onIndex(request, 3);
            return buffer.toByteArray();
        } finally {
            // Runs on every return, the early ones included, so the stream and connection are
            // closed.
            if(in != null) {
                in.close();
            }
            if(connection != null) {
                connection.close();
            }
        }
    }
}
