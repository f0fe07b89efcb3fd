/*
 * Stand-in for the JSR-120 (Wireless Messaging API) interface of this name, for running the app on
 * the JVM host, where the emulator has no such API. app.ui.PhoneUtil calls none of its members.
 */
package javax.wireless.messaging;

public interface Message {
}
