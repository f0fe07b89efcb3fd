package com.ralnerex.messenger;

import app.ui.Contact;

/**
 * Called with the contact whenever a message to or from it is sent or received.
 */
public interface MessageListener {
    void onSent(final Contact contact);

    void onReceived(final Contact contact);
}
