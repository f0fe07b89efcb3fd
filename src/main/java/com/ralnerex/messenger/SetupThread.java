package com.ralnerex.messenger;

import app.ui.SyncContext;

/**
 * Loads the language files in the background.
 */
public final class SetupThread extends Thread {
  private boolean aborted;

  private final MessengerApp session;

  private final SyncContext context;

  /**
   * Create a new thread to load the language files.
   * 
   * @param session
   *          The messenger session.
   * @param context
   *          The context whose progress indicator is updated.
   */
  public SetupThread(final MessengerApp session, final SyncContext context) {
    this.session = session;
    aborted = false;
    this.context = context;
  }

  /**
   * Tells thread they should stop working.
   */
  public final synchronized void abort() {
    aborted = true;
  }

  /**
   * Resets the indicator to 0 before loading, then shows 100 only when the store opened and the
   * thread was not aborted.
   */
  public final void run() {
    context.getProgressListener().setProgress(0);

    final LanguageUpdater store = session.getLanguageUpdater();

    boolean opened = false;

    try {
      // The query is built only once per store; the version joins "MIDlet-Version" and the build
      // label, e.g. "1.2" and "7" give "1.2-7".
      if (!store.hasQuery()) {
        final String build = Preferences.getInstance().getValue("build");
        final String appVersion = AppMIDlet.getInstance()
            .getAppProperty("MIDlet-Version")
            + "-" + build;

        final String device = Preferences.getInstance().getValue("device");
        final String screenWidth = Integer.toString(session.getSettings()
            .getScreenWidth());
        final String screenHeight = Integer.toString(session.getSettings()
            .getScreenHeight());

        MessengerApp.languageUpdaterOf(session).setQuery(device, appVersion,
            screenWidth, screenHeight);
      }

      // Read persistent data at once.
      store.loadMatrix(context.getProgressListener());

      // An IOException from loadMatrix or a SecurityException leaves opened
      // false, and the event handler's applyLocale still runs.
      opened = !store.getFileNames().isEmpty();
    } catch (final Exception e) {
    }
    
    boolean hasAborted;
    
    // Reads the flag under the same lock abort() uses, so an abort from another thread is seen.
    synchronized (this) {
      hasAborted = aborted;
    }

    // show the completed progress for a moment
    if (!hasAborted && opened) {
      context.getProgressListener().setProgress(100);

      try {
        Thread.sleep(500);
      } catch (final InterruptedException ignored) { 
      }
    }

    // After an abort, applyLocale is not called at all.
    if (!hasAborted) {
      MessengerApp.eventHandlerOf(session).applyLocale(opened);
    }
  }
}
