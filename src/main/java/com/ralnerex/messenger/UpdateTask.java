package com.ralnerex.messenger;

import java.util.Hashtable;

public final class UpdateTask implements Runnable {
  private final UserAccount item;
  private final CommandHandler owner;

  UpdateTask(CommandHandler owner, UserAccount item) {
    this.owner = owner;
    this.item = item;
  }

  public final void run() {
    if (CommandHandler.getEngineOf(this.owner).getConnection().getMode() == 1) {
      // In mode 1 the queued requests are cleared before the new account is set and shown.
      // This runs while the reply to the request at the head is handled, and the loop removes the
      // head once the reply is done, so that request is kept (as MessengerEventHandler.onRelogin keeps it).
      Hashtable current = CommandHandler.getEngineOf(this.owner).getConnection().takeRequest();
      CommandHandler.getEngineOf(this.owner).getConnection().clearQueue();
      CommandHandler.getEngineOf(this.owner).getConnection().enqueue(current);
    }

    CommandHandler.getEngineOf(this.owner).setCurrentAccount(this.item);
    CommandHandler.getEngineOf(this.owner).getConnection().loginRequest(this.item);
  }
}
