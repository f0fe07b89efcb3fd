package com.ralnerex.messenger;

import app.ui.Contact;

/**
 * Writes a console line whenever a network session is added to or removed from the app; it
 * listens only while the app extension is enabled.
 */
public final class SessionLogger implements MessageListener {
    private static SessionLogger instance;

    public static synchronized SessionLogger getInstance() {
        if (instance == null) {
            instance = new SessionLogger();
        }
        return instance;
    }

    public final void onSessionAdded(final Contact contact) {
        System.out.println("session added: " + contact.getNetwork() + " " + contact.getUsername());
    }

    public final void onSessionRemoved(final Contact contact) {
        System.out.println("session removed: " + contact.getNetwork() + " " + contact.getUsername());
    }
}
