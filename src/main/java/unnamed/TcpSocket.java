/*
 * Wraps a MIDP socket connection with a reader thread and a writer thread. After init() sets the
 * URL, type and listener, start() runs run() on a new thread, which opens the connection, starts
 * the writer once and polls available() to pass received bytes to the listener. enqueue() adds
 * buffers that the writer sends in order. The threads share the connected and aborting flags,
 * waiting on this object for a connection and on writeQueue for data. Failures close the streams
 * and are reported through onError: 16 for a security refusal, 40 for a failed open, 41 for a read
 * error and 42 for a write error.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class TcpSocket implements Runnable {

    private SocketConnection connection = null;

    private InputStream inputStream = null;

    private OutputStream outputStream = null;

    public String url;

    private Vector writeQueue;

    private Runnable writeTask;

    /**
     * Set by stop(). It ends both loops and makes close2() clear the queue and interrupt the
     * threads.
     */
    private boolean aborting;

    public int socketType;

    /**
     * Cleared by close2(). While it is false, both threads wait up to ten seconds at a time for
     * open() to set it.
     */
    public boolean connected;

    public ConnectionCallback listener;

    private int availableErrors = 0;

    private Thread readThread = null;
    private Thread writeThread = null;

    private boolean open() {
        new StringBuffer("TcpSocket.open() - url=").append(this.url).append(".socket type=").append(this.socketType).toString();

        boolean conn = false;
        if (this.url != null) {
            this.url.length();
        }
        boolean isException = false;
        String errorDescription = null;

        try {
            // Any connection that is not a SocketConnection fails the cast and is reported as code
            // 40.
            this.connection = (SocketConnection) Connector.open(this.url);

            this.outputStream = this.connection.openOutputStream();

            this.inputStream = this.connection.openInputStream();

            this.connected = true;
            // wake the read and write threads waiting for a connection
            synchronized (this) {
                notifyAll();
            }

            // Wakes a writer blocked on an empty queue so that buffers queued before the connect
            // get sent.
            synchronized (this.writeQueue) {
                this.writeQueue.notify();
            }
            conn = true;
        } catch (SecurityException e) {
            // A security refusal reports code 16 with no message and skips the generic code 40.
            conn = false;
            isException = false;
            if (this.listener != null) {
                this.listener.onError(16, null, this);
            }
            e.getMessage();
        } catch (IllegalArgumentException e) {
            isException = true;
            errorDescription = e.getMessage();
        } catch (IOException e) {
            errorDescription = e.getMessage();
            isException = true;
        } catch (Exception e) {
            errorDescription = e.getMessage();
            isException = true;
        }

        if (isException) {
            if (this.listener != null) {
                this.listener.onError(40, errorDescription, this);
            }
            conn = false;
        }

        return conn;
    }

    private void close2() {
        new StringBuffer("########################TcpSocket.close() ---- .socket type=").append(this.socketType).append(", socket HashCode=").append(hashCode()).toString();

        this.connected = false;
        // Each stream is set to null under this object's lock after a successful close; the
        // connection reference itself is kept.
        if (this.outputStream != null) {
            try {
                this.outputStream.close();

                synchronized (this) {
                    this.outputStream = null;
                }
            } catch (Exception e) {
                new StringBuffer("TcpSocket.close() - close out exception:").append(e.getMessage()).toString();
                e.printStackTrace();
            }
        }
        if (this.inputStream != null) {
            try {
                this.inputStream.close();
                synchronized (this) {
                    this.inputStream = null;
                }
            } catch (Exception e) {
                new StringBuffer("TcpSocket.close() - close in exception:").append(e.getMessage()).toString();
                e.printStackTrace();
            }
        }
        if (this.connection != null) {
            try {
                this.connection.close();
            } catch (Exception e) {
                new StringBuffer("TcpSocket.close() - close conn exception:").append(e.getMessage()).toString();
                e.printStackTrace();
            }
        }

        // Only a deliberate stop() discards queued buffers and interrupts the threads. A close
        // after an error keeps the queue, so writes can resume after open().
        if (this.aborting) {
            synchronized (this.writeQueue) {
                this.writeQueue.removeAllElements();
                this.writeQueue.notify();
            }

            try {
                if (this.readThread != null) {
                    this.readThread.interrupt();
                }
                if (this.writeThread != null) {
                    this.writeThread.interrupt();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    public void run() {
        boolean conn = false;
        conn = open();

        if (conn == true) {

            // The writer starts at most once per object, and later runs reuse it.
            if (this.writeTask == null) {
                startWriteThread();
            }

            new StringBuffer("TcpSocket.run() ------------------ start read thread .socket type=").append(this.socketType).toString();

            boolean exception = false;
            String msg = "123";

            while (!this.aborting) {
                try {
                    // Waits until open() notifies or ten seconds pass, then checks the flags
                    // again.
                    if (!this.connected) {
                        synchronized (this) {
                            wait(10000L);
                        }
                    }

                    byte[] data = null;
                    int len = 0;

                    new StringBuffer("TcpSocket.run() connecting = ").append(this.connected).append(", availabe() =").append(availableBytes()).toString();

                    // Polls every 100 ms. len is the byte count buffered at that moment, so each
                    // read asks for exactly that many bytes.
                    while (this.connected && ((len = availableBytes()) == 0)) {
                        Thread.sleep(100L);
                    }
                    if (!this.connected) {
                        continue;
                    }

                    data = new byte[len];

                    // read() may return fewer bytes than len, or -1 at end of stream; the listener
                    // gets the whole array plus this count.
                    int offset = this.inputStream.read(data);

                    new StringBuffer("TcpSocket.run()  read - receive data. data len = ").append(offset).toString();

                    if (this.aborting) {
                        return;
                    }
                    if (this.listener != null) {
                        this.listener.onData(data, offset, this);
                    }

                } catch (InterruptedException e) {
                    // An interrupt closes the socket without reporting an error, as happens when
                    // close2() interrupts this thread during stop().
                    exception = false;
                    close2();
                    msg = e.toString();

                    new StringBuffer("TcpSocket.run() - read Exception:").append(e.toString()).append(", socket hashCode=").append(hashCode()).toString();
                    e.printStackTrace();
                } catch (ConnectionNotFoundException e) {
                    exception = true;
                    msg = e.toString();

                    new StringBuffer("TcpSocket.run() - read Exception:").append(e.toString()).toString();
                    e.printStackTrace();
                } catch (EOFException e) {
                    exception = true;
                    msg = e.toString();

                    new StringBuffer("TcpSocket.run() - read Exception:").append(e.toString()).toString();

                    e.printStackTrace();
                } catch (IOException e) {
                    exception = true;
                    msg = e.toString();

                    new StringBuffer("TcpSocket.run() - read Exception:").append(e.toString()).toString();

                    e.printStackTrace();
                } catch (Exception e) {
                    exception = true;
                    msg = e.toString();

                    new StringBuffer("TcpSocket.run() - read Exception:").append(e.toString()).toString();

                    e.printStackTrace();
                }
                // Each failed iteration closes the socket and reports code 41. The loop then waits
                // for a reconnect until aborting is set.
                if (exception) {
                    exception = false;
                    close2();
                    if (this.listener != null) {
                        this.listener.onError(41, msg, this);
                    }
                }
            }
        }
    }

    // throws once available() has failed more than 20 times in a row
    private int availableBytes()
            throws IOException {
        // A successful call resets the failure count, and a missing stream returns 0 without
        // touching it. Example: the 21st consecutive failure throws an IOException, which run()
        // reports as code 41, and the counter starts again at 0.
        int count = 0;

        try {
            if (this.inputStream != null) {
                count = this.inputStream.available();
                this.availableErrors = 0;
            }
        } catch (Throwable e) {
            this.availableErrors += 1;
            e.printStackTrace();
        } finally {
            if (this.availableErrors > 20) {

                this.availableErrors = 0;
                throw new IOException();
            }
        }
        return count;
    }

    public final void stop() {
        this.aborting = true;

        close2();
    }

    public final void enqueue(byte[] buffer) {
        if (buffer == null) {
            return;
        }
        // Buffers longer than 65533 bytes are dropped silently, as null buffers are.
        if (buffer.length > 65533) {
            return;
        }
        synchronized (this.writeQueue) {
            this.writeQueue.addElement(buffer);
            this.writeQueue.notify();
        }
    }

    private void startWriteThread() {
        this.writeTask = new Runnable() {

            public final void run() {

                new StringBuffer("TcpSocket.startWrite() - run aborting=").append(TcpSocket.this.aborting).append(",connecting=").append(TcpSocket.this.connected).append(".socket type=").append(TcpSocket.this.socketType).toString();

                while (!TcpSocket.this.aborting) {
                    if (!TcpSocket.this.connected) {
                        synchronized (TcpSocket.this) {
                            try {
                                TcpSocket.this.wait(10000L);
                            } catch (InterruptedException e) {

                                new StringBuffer("TcpHandler.startWriteQueue().run()  -error in httpposter-run, socket hashCode=").append(hashCode()).toString();
                            }
                        }
                    }
                    if (TcpSocket.this.connected && !TcpSocket.this.writeQueue.isEmpty()) {
                        // Peeks at the head and removes it only after a successful write and
                        // flush, so a buffer that failed stays first and is sent again after a
                        // reconnect.
                        byte[] d = (byte[]) TcpSocket.this.writeQueue.elementAt(0);

                        short cmd = ByteUtils.readShort(d, 5);

                        new StringBuffer("TcpSocket.startWrite().run() - send data :cmd=").append(ByteUtils.byteToHex((byte) cmd)).toString();

                        try {
                            if (TcpSocket.this.aborting) {
                                return;
                            }
                            TcpSocket.this.outputStream.write(d);
                            TcpSocket.this.outputStream.flush();

                            TcpSocket.this.writeQueue.removeElement(d);
                        } catch (Exception e) {

                            new StringBuffer("TcpSocket.startWrite().run() - exception:").append(e.toString()).toString();

                            e.printStackTrace();

                            // A write failure closes the socket and reports code 42; the reader
                            // thread then waits for a new connection.
                            TcpSocket.this.close2();
                            if (TcpSocket.this.listener != null) {
                                TcpSocket.this.listener.onError(42, e.getMessage(), TcpSocket.this);
                            }
                        }
                    }
                    synchronized (TcpSocket.this.writeQueue) {
                        // Sleeps with no timeout until enqueue(), open() or an aborting close2()
                        // notifies.
                        if (TcpSocket.this.writeQueue.size() == 0) {
                            try {
                                TcpSocket.this.writeQueue.wait();
                            } catch (InterruptedException e) {

                                new StringBuffer("TcpSocket.TcpSocket.startWrite().run() - exception:").append(e).toString();

                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        };

        this.writeThread = new Thread(this.writeTask);
        this.writeThread.start();
    }

    /**
     * Drops the listener first, so later callbacks find no listener, then clears pending writes
     * and stops.
     */
    public final void reset() {
        this.listener = null;
        this.writeQueue.removeAllElements();
        stop();
    }

    /**
     * Only stores settings; nothing connects until start().
     */
    public final void init(String address, int socketType, int t, ConnectionCallback listener) {
        try {

            this.url = address;
            this.socketType = socketType;
            this.listener = listener;
        } catch (IllegalArgumentException e) {

            new StringBuffer("TcpSocket.initSocket() - IllegalArgumentException:").append(e.toString()).toString();
        }
    }

    /**
     * Creates a reader thread that start() replaces with a new one before anything runs.
     */
    public TcpSocket() {
        this.writeQueue = new Vector();
        this.readThread = new Thread(this);
    }

    /**
     * If the reader is alive but disconnected, reconnects on the caller's thread. Otherwise it
     * runs run() on a fresh thread, because a finished Thread cannot be restarted.
     */
    public final void start() {
        if (this.readThread.isAlive()) {
            if (!this.connected) {
                open();
            }
        } else {
            this.readThread = new Thread(this);
            this.readThread.start();
        }
    }
}
