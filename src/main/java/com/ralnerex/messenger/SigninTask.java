package com.ralnerex.messenger;

import app.ui.FileEntry;
import app.ui.PhotoBrowser;

/**
 * Registers the owner with the browser and loads its current directory in background.
 */
public final class SigninTask extends Thread {
  private final CommandHandler owner;

  SigninTask(CommandHandler owner) {
    this.owner = owner;
  }

  public final void run() {
    // The listener is added before the async load starts so that load events reach the owner.
    PhotoBrowser.getInstance().addListener(this.owner);

    FileEntry dir = PhotoBrowser.getInstance().getCurrentDir();

    PhotoBrowser.getInstance().loadDirectoryAsync(dir);
  }
}
