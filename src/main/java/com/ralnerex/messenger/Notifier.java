package com.ralnerex.messenger;

/**
 * Tells the user of incoming messages and nudges: show picks the notice, refresh plays its sound at
 * the Device volume and vibrates when vibration is on. A notice shown again before the refresh
 * replaces the one waiting.
 */
public final class Notifier {

    private SoundPlayer pending;

    /** A notice that plays the sound "<name>.wav" from the jar, for example getNotice("/message"). */
    public final SoundPlayer getNotice(String name) {
        return new SoundPlayer(name);
    }

    public final synchronized void show(Object notice) {
        pending = (SoundPlayer) notice;
    }

    public final void refresh() {
        SoundPlayer notice;
        synchronized (this) {
            notice = pending;
            pending = null;
        }
        if (notice == null) return;
        Device device = Device.getInstance();
        notice.play(device.getVolume());
        device.vibrate();
    }
}
