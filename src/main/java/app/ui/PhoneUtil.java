package app.ui;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends text messages (SMS) through the phone's Wireless Messaging API. The operator charges the
 * user for each message, so one is sent only when the user asks for it.
 */
public final class PhoneUtil {

    private PhoneUtil() { }

    /** True when the phone offers the Wireless Messaging API. */
    public static boolean isSmsCapable() {
        try {
            Class.forName("javax.wireless.messaging.MessageConnection");
            return true;
        } catch (ClassNotFoundException exception) {
            return false;
        }
    }

    /**
     * Sends the text to the number on a thread of its own, because sending blocks. The outcome
     * reaches the listener as SMS_SENT or SMS_FAILED from the navigator, with origin as its data.
     */
    public static void sendSms(final String number, final String text, final MainScreen navigator,
            final ComposeListener listener, final Integer origin) {
        new Thread() {
            public void run() {
                int result = ComposeResult.SMS_FAILED;
                MessageConnection connection = null;
                try {
                    connection = (MessageConnection) Connector.open("sms://" + number);
                    TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
                    message.setPayloadText(text);
                    connection.send(message);
                    result = ComposeResult.SMS_SENT;
                } catch (IOException ignored) {
                } catch (SecurityException ignored) {
                } catch (IllegalArgumentException ignored) {
                } finally {
                    if (connection != null) {
                        try {
                            connection.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
                listener.handleEvent(new ComposeResult(navigator, result, origin));
            }
        }.start();
    }
}
