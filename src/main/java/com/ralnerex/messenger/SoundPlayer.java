package com.ralnerex.messenger;

import app.ui.TextUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * One notice sound, read once from the jar as "<name>.wav" (for example "/message.wav"). Each play
 * gets a player of its own, which MediaPlayerListener releases when the sound ends. A missing or
 * empty file plays nothing.
 */
public final class SoundPlayer {

    private final byte[] data;

    public SoundPlayer(String name) {
        this.data = read(name + ".wav");
    }

    /** Plays the sound at the volume given, 0-100; 0 plays nothing. */
    public final void play(int volume) {
        if (data == null || volume <= 0) return;
        try {
            Player player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            player.addPlayerListener(new MediaPlayerListener(this));
            player.realize();
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
            player.start();
        } catch (Exception ignored) {
            // A phone without a free audio channel or codec stays silent; the notice is still
            // shown and vibrated.
        }
    }

    private static byte[] read(String path) {
        InputStream in = RecordCache.openFile(path, false);
        if (in == null) return null;
        try {
            byte[] data = TextUtil.readAll(in);
            return data.length == 0 ? null : data;
        } catch (IOException e) {
            return null;
        }
    }
}
