package app.ui;

import com.ralnerex.messenger.Preferences;

/**
 * An alert: title, icon and message, with buttons on the soft keys. The buttons type chooses
 * them (left, centre, right):
 * 0 OK; 1 OK, Cancel; 2 and 3 Yes, No (ACCEPT, DECLINE); 4 Cancel; 5 Close; 6 Yes, Retry, Cancel;
 * 7 Retry, Cancel; 8 OK, visit (BANNER_BUTTON), Cancel; 9 camera (TAKE_PHOTO), file (PICK_FILE),
 * Cancel. A button sends its command from the MainScreen, with the alert's data as payload;
 * the listener gets the events of the items put into the alert.
 */
public final class AccountsNotice extends OverlayItem {

    private static final int[][] BUTTONS = {
        { -1, ComposeResult.OK, -1 },
        { ComposeResult.OK, -1, ComposeResult.CANCEL },
        { ComposeResult.ACCEPT, -1, ComposeResult.DECLINE },
        { ComposeResult.ACCEPT, -1, ComposeResult.DECLINE },
        { -1, -1, ComposeResult.CANCEL },
        { -1, ComposeResult.CLOSE, -1 },
        { ComposeResult.ACCEPT, ComposeResult.RETRY, ComposeResult.CANCEL },
        { ComposeResult.RETRY, -1, ComposeResult.CANCEL },
        { ComposeResult.OK, ComposeResult.BANNER_BUTTON, ComposeResult.CANCEL },
        { ComposeResult.TAKE_PHOTO, ComposeResult.PICK_FILE, ComposeResult.CANCEL }
    };

    private final int buttons;
    private final TextItem message;

    public AccountsNotice(String name, String title, String message, String iconName, int buttons, ComposeListener listener, Object data) {
        super(name, title, iconName, listener, data);
        this.buttons = buttons;
        this.message = new TextItem("message", message, listener);
        this.add(this.message);
    }

    /**
     * A warning whose title and message are the texts %TXT_T_key% and %TXT_key%.
     */
    public AccountsNotice(String name, String key, int buttons, ComposeListener listener, Object data) {
        this(name, Preferences.getInstance().getString("%TXT_T_" + key + "%"), Preferences.getInstance().getString("%TXT_" + key + "%"), "warning", buttons, listener, data);
    }

    public final TextItem getTextItem() {
        return this.message;
    }

    final boolean setSoftKeys(CommandBar bar) {
        int[] actions = BUTTONS[this.buttons];
        for (int i = 0; i < 3; i++) {
            if (actions[i] != -1) {
                bar.setLabel(i, this.resources.getString(labelKey(actions[i])), actions[i], null, this.getData());
            }
        }
        return true;
    }

    private static String labelKey(int action) {
        switch (action) {
            case ComposeResult.OK:
                return "%TXT_OK%";
            case ComposeResult.ACCEPT:
                return "%TXT_YES%";
            case ComposeResult.DECLINE:
                return "%TXT_NO%";
            case ComposeResult.RETRY:
                return "%TXT_RETRY%";
            case ComposeResult.CLOSE:
                return "%TXT_CLOSE%";
            case ComposeResult.BANNER_BUTTON:
                return "%TXT_VISITAD%";
            case ComposeResult.TAKE_PHOTO:
                return "%TXT_CAMERA%";
            case ComposeResult.PICK_FILE:
                return "%TXT_FILE%";
            default:
                return "%TXT_CANCEL%";
        }
    }
}
