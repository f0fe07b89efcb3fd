/*
 * Stand-in for the JSR-120 (Wireless Messaging API) interface of this name, for running the app on
 * the JVM host. It holds only the members app.ui.PhoneUtil uses. Connector.open("sms://<number>")
 * gives the recording device stand-in org.microemu.cldc.sms.Connection.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
