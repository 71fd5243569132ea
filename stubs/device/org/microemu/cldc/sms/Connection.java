/*
 * Device stand-in for the phone's SMS service (JSR-120 is absent from MicroEmulator 2.0.4). The
 * emulator's Connector finds this class for "sms://" addresses; a sent message is not sent
 * anywhere but shown on the console with its address and text, one line per message.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {
    private String url;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        Connection connection = new Connection();
        connection.url = name;
        return connection;
    }

    public Message newMessage(String type) {
        // Only "text" is accepted here, where WMA also makes "binary" messages and throws
        // IllegalArgumentException only for other types.
        if (!"text".equals(type)) {
            throw new IllegalArgumentException(type);
        }
        SmsText message = new SmsText();
        message.address = url;
        return message;
    }

    public void send(Message message) throws IOException {
        SmsText text = (SmsText) message;
        if (text.address == null || !text.address.startsWith("sms://") || text.address.length() <= 6) {
            throw new ConnectionNotFoundException("no SMS address: " + text.address);
        }
        System.out.println("SMS to " + text.address.substring(6) + ": " + text.text);
    }

    public void close() {
    }

    static class SmsText implements TextMessage {
        String address;
        String text;

        public void setAddress(String address) {
            this.address = address;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
