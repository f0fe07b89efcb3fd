package com.ralnerex.messenger;

import app.ui.Contact;

/**
 * Called with a network session whenever it is added to or removed from the app.
 */
public interface MessageListener {
    void onSessionAdded(final Contact contact);

    void onSessionRemoved(final Contact contact);
}
