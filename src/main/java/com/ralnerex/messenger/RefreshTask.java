/*
 * Background thread whose run makes a single call, passing the target to the engine connection's
 * setPictureRequest.
 */
package com.ralnerex.messenger;

import app.ui.LockedValue;

/**
 * Refreshes the given target in background.
 */
public final class RefreshTask extends Thread {
  private final LockedValue target;
  private final CommandHandler owner;

  RefreshTask(CommandHandler owner, LockedValue target) {
    this.owner = owner;
    this.target = target;
  }

  public final void run() {
    CommandHandler.getEngineOf(this.owner).getConnection().setPictureRequest(this.target);
  }
}
