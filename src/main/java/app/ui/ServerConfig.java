/*
 * Holds the MIDlet and derives the chat server address and resource URL from its application
 * properties, with built-in defaults when a property is absent. setMidlet must be called first, or
 * both getters throw IllegalStateException.
 */
package app.ui;

import javax.microedition.midlet.MIDlet;

public final class ServerConfig {
    private MIDlet midlet;
    private static ServerConfig instance;

    static {
        Static.regClass(8);
        initStatics();
    }

    private ServerConfig() { }

    public final void setMidlet(MIDlet midlet) {
        this.midlet = midlet;
    }

    public static ServerConfig getInstance() {
        return instance;
    }

    /**
     * A property of host:443 gives host:443 with hasPort and host/dispatch without it. Without a
     * colon, the port defaults to 110.
     */
    public final String getServerAddress(boolean hasPort) {
        if (midlet == null) throw new IllegalStateException();
        String value = midlet.getAppProperty("AppServer");
        if (value == null) {
            if (hasPort) value = "s-connector.chatapp.example:110";
            else value = "h-connector.chatapp.example/dispatch";
        }
        else {
            int i = value.indexOf(':');
            int port = 110;
            if (i != -1) {
                port = Integer.parseInt(value.substring(i + 1));
                value = value.substring(0, i);
            }
            if (hasPort) value = value + ":" + port;
            else value += "/dispatch";
        }
        return value;
    }

    public final String getResourceUrl() {
        if (midlet == null) throw new IllegalStateException();
        String value = midlet.getAppProperty("ResourceURL");
        if (value == null) return "http://get.chatapp.example";
        else return value;
    }

    /**
     * Runs from the static initializer, so getInstance returns an instance once the class is
     * loaded.
     */
    public static void initStatics() {
        instance = new ServerConfig();
    }

}
