/*
 * Device stand-in for sending SMS on the JVM host (part of the JSR-120 stand-in under
 * javax.wireless.messaging). The emulator's Connector opens "sms://<number>" through this class, by
 * its name. An address that is not a phone number is refused, as JSR-120 refuses it. Nothing is
 * sent anywhere: each message is recorded in SENT and printed to System.out.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

    /** Each message sent, as a String[] { address, text }, oldest first. */
    public static final Vector SENT = new Vector();

    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        // JSR-120's address: "sms://" msisdn [":" port], where msisdn is an optional "+" and digits.
        if (!name.startsWith("sms://") || !name.substring("sms://".length()).matches("\\+?[0-9]+(:[0-9]+)?")) {
            throw new IllegalArgumentException("not an sms address: " + name);
        }
        Connection connection = new Connection();
        connection.address = name;
        return connection;
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("unsupported message type: " + type);
        }
        return new Text();
    }

    public void send(Message message) throws IOException {
        if (address == null) throw new IOException("connection is closed");
        String text = ((Text) message).text;
        if (text == null) text = "";
        SENT.addElement(new String[] { address, text });
        System.out.println("SMS to " + address + ": " + text);
    }

    public void close() {
        address = null;
    }

    private static final class Text implements TextMessage {
        String text;

        public void setPayloadText(String data) {
            text = data;
        }
    }
}
