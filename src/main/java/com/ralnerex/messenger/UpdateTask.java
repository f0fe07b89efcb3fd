package com.ralnerex.messenger;

public final class UpdateTask implements Runnable {
  private final UserAccount item;
  private final CommandHandler owner;

  UpdateTask(CommandHandler owner, UserAccount item) {
    this.owner = owner;
    this.item = item;
  }

  public final void run() {
    if (CommandHandler.getEngineOf(this.owner).getSettings().isPending()) {
      // A pending state is cleared before the new account is set and shown.
      CommandHandler.getEngineOf(this.owner).getUiHandler().clearPending();
    }

    CommandHandler.getEngineOf(this.owner).setAccount(this.item);
    CommandHandler.getEngineOf(this.owner).getUiHandler().updateAccount(this.item);
  }
}
