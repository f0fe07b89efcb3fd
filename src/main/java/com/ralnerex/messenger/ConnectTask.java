/*
 * Background thread that records the request as the engine's last message and then passes it, with
 * the listener and the progress screen, to the engine connection's sendFileRequest, in that order.
 */
package com.ralnerex.messenger;

import app.ui.ChatEntry;
import app.ui.LockedValue;
import app.ui.ProgressListener;

/**
 * Connects account in background.
 */
public final class ConnectTask extends Thread {
  private final ChatEntry request;
  private final LockedValue listener;
  private final ProgressListener screen;
  private final CommandHandler owner;

  ConnectTask(CommandHandler owner, ChatEntry request, LockedValue listener, ProgressListener screen) {
    this.owner = owner;
    this.request = request;
    this.listener = listener;
    this.screen = screen;
  }

  public final void run() {
    CommandHandler.getEngineOf(this.owner).setLastMessage(this.request);
    CommandHandler.getEngineOf(this.owner).getConnection().sendFileRequest(this.listener, this.request, this.screen);
  }
}
