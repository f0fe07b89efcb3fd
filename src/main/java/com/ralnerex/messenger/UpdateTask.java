package com.ralnerex.messenger;

import app.Login;

import java.util.Hashtable;

public final class UpdateTask implements Runnable {
  private final UserAccount item;
  private final CommandHandler owner;

  UpdateTask(CommandHandler owner, UserAccount item) {
    this.owner = owner;
    this.item = item;
  }

  public final void run() {
    MessengerApp app = CommandHandler.getEngineOf(this.owner);
    Login conn = app.getConnection();
    if (conn.getMode() == 1) {
      // In mode 1 the queued requests are cleared before the new account is set and shown.
      // This runs while the reply to the request at the head is handled, and the loop removes the
      // head once the reply is done, so that request is kept (as MessengerEventHandler.onRelogin keeps it).
      Hashtable current = conn.peekRequest();
      conn.clearQueue();
      conn.enqueue(current);
    }

    app.setCurrentAccount(this.item);
    conn.loginRequest(this.item);
  }
}
