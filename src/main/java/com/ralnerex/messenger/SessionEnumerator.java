/*
 * Enumerates one row of Presence.getGroups(): the row at the parent network's ordinal plus one, or
 * the last row when parent is null. hasMoreElements compares the item index with that row's
 * length, and nextElement turns an out-of-range index into NoSuchElementException.
 */
package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public final class SessionEnumerator implements Enumeration {
  private int groupIndex;
  private int itemIndex;
  private final Network parent;

  SessionEnumerator(Network parent) {
    this.parent = parent;
    this.groupIndex = this.parent != null ? this.parent.getOrdinal() + 1 : Presence.getGroups().length - 1;

    this.itemIndex = 0;
  }

  public final boolean hasMoreElements() {
    return (this.itemIndex < Presence.getGroups()[this.groupIndex].length);
  }

  public final Object nextElement() {
    try {
      return Presence.getGroups()[this.groupIndex][this.itemIndex++];
    } catch (IndexOutOfBoundsException e) {
      throw new NoSuchElementException();
    }
  }
}
