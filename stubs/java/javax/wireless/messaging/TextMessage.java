/*
 * Stand-in for the JSR-120 (Wireless Messaging API) interface of this name, for running the app on
 * the JVM host. It holds only the member app.ui.PhoneUtil calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

    void setPayloadText(String data);
}
