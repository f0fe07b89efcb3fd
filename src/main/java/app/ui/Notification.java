package app.ui;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A short message box with an icon and no buttons. Any key or touch closes it. With auto dismiss
 * set it closes itself after its duration instead and lets keys through to the screen.
 */
public final class Notification extends OverlayItem {
    private final OverlayMenu owner;
    private int duration;
    private boolean autoDismiss;

    public Notification(String name, String message, String iconName, ComposeListener listener, Object data, OverlayMenu owner) {
        super(name, "", iconName, listener, data);
        this.owner = owner;
        this.add(new TextItem("message", message, listener));
    }

    /**
     * The time in ms an auto-dismissed box stays; set it before setAutoDismiss.
     */
    public final void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * With true, the box closes itself once the duration has passed from now.
     */
    public final void setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
        if (autoDismiss) {
            new Timer().schedule(new TimerTask() {
                public void run() {
                    close();
                }
            }, this.duration);
        }
    }

    private void close() {
        this.owner.dismiss(this.name);
    }

    public final boolean isModal() {
        return !this.autoDismiss;
    }

    public final boolean handleKey(int keyCode, int action) {
        close();
        return false;
    }

    public final void pointerEvent(int x, int y, int type) {
        if (type == 1) {
            close();
        }
    }
}
