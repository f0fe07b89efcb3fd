package app;

import com.ralnerex.messenger.MessengerApp;

/**
 * The optional extension of the app, created when the settings enable it. It holds the app it
 * belongs to and adds no behaviour of its own yet; its SessionLogger does the logging.
 */
public final class AppExtension {
    private final MessengerApp app;

    public AppExtension(final MessengerApp app) {
        this.app = app;
    }
}
