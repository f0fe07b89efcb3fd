/*
 * Background thread that takes the progress listener from the progress panel's SyncContext, has
 * the language updater download the file for key while reporting to it, and sets progress to 100
 * afterwards; an OutOfMemoryError instead shows the out-of-memory alert and skips that final
 * update.
 */
package com.ralnerex.messenger;

import app.ui.ProgressListener;
import app.ui.Screen;
import app.ui.SyncContext;

/**
 * Downloads language files in background.
 */
public final class LoadTask extends Thread {
  private final LanguageUpdater loader;
  private final String key;
  private final CommandHandler owner;

  LoadTask(CommandHandler owner, LanguageUpdater loader, String key) {
    this.owner = owner;
    this.loader = loader;
    this.key = key;
  }

  public final void run() {
    ProgressListener progress = ((SyncContext) CommandHandler.getNavigatorOf(owner).getPanel(Screen.PROGRESS).getContent()).getProgressListener();

    try {
      this.loader.downloadLanguage(this.owner, this.key, progress);
    } catch (OutOfMemoryError e) {
      CommandHandler.getEngineOf(this.owner).getCanvas().showOutOfMemoryAlert();

      return;
    }

    progress.setProgress(100);
  }
}
