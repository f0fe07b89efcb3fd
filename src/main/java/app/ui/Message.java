package app.ui;

import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.Preferences;

import java.util.Calendar;
import java.util.Date;

/**
 * One line of a chat. The status says how it is drawn: 0 a buddy's line after one of the same
 * sender, 5 a buddy's line under the sender's name, 3 and 4 the same for the own lines, 1 and 2
 * lines from the history (2 the last of them), 6 the note that history follows, 7 a note
 * without a sender.
 */
public class Message extends TextItem {
    /**
     * Splits the times of history lines into hours and minutes; made on first use.
     */
    public static Calendar calendar;

    private final Object sender;
    private final long timestamp;
    private int status;

    static {
        Static.regClass(0);
        initStatics();
    }

    /**
     * The sender is a ChatEntry or an address for a buddy, the Contact for the own lines, or null.
     * A timestamp of -1 shows no time.
     */
    public Message(String text, ComposeListener listener, Network network, int status, Object sender, long timestamp) {
        super("message", null, listener);
        this.sender = sender;
        this.timestamp = timestamp;
        this.status = status;
        this.setFocusable(true);
        this.setFormattedText(text, network);
    }

    public final Object getSender() {
        return this.sender;
    }

    public final int getStatus() {
        return this.status;
    }

    public final void setStatus(int status) {
        this.status = status;
        this.invalidate();
    }

    /**
     * The sender's name in its colour, with the time for history lines, e.g. "[14:05] bob:".
     */
    protected final String getHeader() {
        String name;
        int color;
        if (this.sender instanceof ChatEntry) {
            name = ((ChatEntry) this.sender).getDisplayName();
            color = 0xcc3333;
        } else if (this.sender instanceof Contact) {
            name = ((Contact) this.sender).getDisplayName();
            color = 0x3366cc;
        } else {
            name = String.valueOf(this.sender);
            color = 0xcc3333;
        }
        StringBuffer header = new StringBuffer().append("`c").append(Integer.toHexString(color)).append('`');
        if (this.timestamp != -1L) {
            if (calendar == null) {
                calendar = Calendar.getInstance();
            }
            calendar.setTime(new Date(this.timestamp));
            int minute = calendar.get(Calendar.MINUTE);
            header.append('[').append(calendar.get(Calendar.HOUR_OF_DAY)).append(minute < 10 ? ":0" : ":").append(minute).append("] ");
        }
        return header.append(name).append(":").toString();
    }

    /**
     * Lines that open a run of the same sender (4 and 5), and history lines (1 and 2), carry the
     * header.
     */
    protected final boolean hasHeader() {
        return this.status == 1 || this.status == 2 || this.status == 4 || this.status == 5;
    }

    /**
     * The header, when the line carries it, above the text; notes are grey.
     */
    protected String getDisplayText() {
        if (this.hasHeader()) {
            return new StringBuffer().append(this.getHeader()).append("\n`c").append(Integer.toHexString(this.resources.getColor(Preferences.COLOR_TEXT) & 0xffffff)).append('`').append(this.getText()).toString();
        }
        if (this.status == 6 || this.status == 7) {
            return new StringBuffer().append("`c808080`").append(this.getText()).toString();
        }
        return this.getText();
    }

    /**
     * FIRE on a line with nothing to do is the centre soft key (Chat); a picture not fetched yet
     * keeps FIRE for its Download.
     */
    public final boolean handleKey(int keyCode, int action) {
        if (action == 8 && !(this instanceof ImageMessage && !((ImageMessage) this).isDownloaded())) {
            MessengerApp.getInstance().getScreenManager().getSoftKeyBar().activateCenter();
            return false;
        }
        return super.handleKey(keyCode, action);
    }

    public static void initStatics() {
        calendar = null;
    }
}
