package com.ralnerex.messenger;

import javax.microedition.lcdui.Display;

/**
 * The phone's sound volume and vibration as the user set them. Notices play at this volume and
 * vibrate when vibration is on.
 */
public final class Device {

    /** How long a notice vibrates, in milliseconds. */
    private static final int VIBRATION_LENGTH = 500;

    private static Device instance;

    /** 0-100, as MMAPI's VolumeControl takes it. */
    private int volume = 100;
    private boolean vibration;

    private Device() { }

    public static synchronized Device getInstance() {
        if (instance == null) {
            instance = new Device();
        }
        return instance;
    }

    public final synchronized void setVolume(int volume) {
        this.volume = volume;
    }

    public final synchronized int getVolume() {
        return volume;
    }

    public final synchronized void setVibration(boolean vibration) {
        this.vibration = vibration;
    }

    public final synchronized boolean isVibration() {
        return vibration;
    }

    /** vibrate(0) stops any vibration and tells whether the phone can vibrate at all. */
    public final boolean hasVibration() {
        return Display.getDisplay(AppMIDlet.getInstance()).vibrate(0);
    }

    /** Vibrates once for a notice, when vibration is on. */
    public final void vibrate() {
        if (isVibration()) {
            Display.getDisplay(AppMIDlet.getInstance()).vibrate(VIBRATION_LENGTH);
        }
    }
}
