/*
 * Timer task that, only while the engine still has a timer and the navigator shows the sign-in
 * screen, calls resetEaLoginOf on the owner and shows a warning notice built from the timeout
 * strings.
 */
package com.ralnerex.messenger;

import app.ui.AccountsNotice;
import app.ui.Screen;

import java.util.TimerTask;

/**
 * Shows the sign-in timeout alert and stops the idle timer.
 */
public final class TimeoutTask extends TimerTask {
  private final CommandHandler owner;

  TimeoutTask(CommandHandler owner) {
    this.owner = owner;
  }

  public final void run() {
    if (CommandHandler.getEngineOf(this.owner).getTimer() != null &&
            CommandHandler.getNavigatorOf(this.owner).getCurrentScreen() == Screen.SIGNIN) {
      CommandHandler.resetEaLoginOf(this.owner);
      CommandHandler.getAlertsOf(this.owner).show(new AccountsNotice("sigin_timeout", CommandHandler.getStringsOf(this.owner).getString("%TXT_TIMEOUT%"), CommandHandler.getStringsOf(this.owner).getString("%TXT_SIGNIN_TIMEOUT%"), "warning", 0, this.owner, null));
    }

    // Outside the if, so a run that finds no timer or another screen still cancels the timer.
    CommandHandler.getEngineOf(this.owner).cancelTimer();
  }
}
