/*
 * Frees a player's resources with deallocate once playback reaches its end or the player is
 * stopped; other events are ignored.
 */
package com.ralnerex.messenger;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MediaPlayerListener implements PlayerListener {

  MediaPlayerListener(final SoundPlayer origin) {
  }

  public final void playerUpdate(final Player player, final String event,
      final Object eventData) {
    if (PlayerListener.END_OF_MEDIA.equals(event)
        || PlayerListener.STOPPED.equals(event)) {
      player.deallocate();
    }
  }
}
