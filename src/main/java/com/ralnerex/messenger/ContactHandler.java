package com.ralnerex.messenger;

import app.ui.Contact;

/**
 * Callback interface for contact-aware actions.
 */
public interface ContactHandler {
  /**
   * @param contact
   *          The contact to handle.
   */
  void onContact(Contact contact);
}
