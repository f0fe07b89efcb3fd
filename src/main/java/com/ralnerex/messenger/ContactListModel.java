/*
 * Fills an entry list with one entry per Credentials object, labelled by its username, and picks
 * each icon by the entry's type: a Contact's network tag, otherwise one fixed icon name.
 */
package com.ralnerex.messenger;

import app.ui.ComposeListener;
import app.ui.Contact;
import app.ui.EntryList;

import java.util.Enumeration;
import java.util.Vector;

public final class ContactListModel extends EntryList {
  public ContactListModel(final String name, final String title,
      final ComposeListener composeListener, final Vector credentials) {
    super(name, title, composeListener);
    if (credentials != null && credentials.size() > 0) {
      final Enumeration elements = credentials.elements();
      while (elements.hasMoreElements()) {
        final Credentials entry = (Credentials) elements.nextElement();
        // The second argument is true only for the last element, where hasMoreElements has turned
        // false; every element must be a Credentials or the cast fails.
        addEntry(entry, !elements.hasMoreElements());
      }
      setSelectedIndex(0);
    }
  }

  protected final String getIconName(final Object entry) {
    if (entry instanceof Contact) {
      return ((Contact) entry).getNetwork().getTag();
    }
    return "`iebuddy_icon`";
  }

  protected final String getLabel(final Object entry) {
    return ((Credentials) entry).getUsername();
  }
}
