/* Device stand-in: JSR-120 (WMA) is absent from MicroEmulator 2.0.4; only the members the MIDlet calls. */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
