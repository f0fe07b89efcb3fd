package app.ui;

import com.ralnerex.messenger.MessageListener;
import com.ralnerex.messenger.MessengerApp;

import java.util.Enumeration;

/**
 * Keeps the rows of the account settings tab in step with the app's account sessions: one row
 * per session, with its network icon and name. It also holds the account being added while its
 * form is open.
 */
public final class AccountManager implements MessageListener {
    private final FormItem form;
    private Contact pendingSession;

    public AccountManager(MessengerApp app, FormItem form) {
        this.form = form;
        Enumeration sessions = app.getSessions().elements();
        while (sessions.hasMoreElements()) {
            this.onSessionAdded((Contact) sessions.nextElement());
        }
        app.addListener(this);
    }

    private TextItem findRow(Contact session) {
        Enumeration rows = this.form.getItems().elements();
        while (rows.hasMoreElements()) {
            UiComponent row = (UiComponent) rows.nextElement();
            if (row instanceof TextItem && session.equals(row.getData())) {
                return (TextItem) row;
            }
        }
        return null;
    }

    /**
     * A session was added: it gets a row, unless it has one.
     */
    public final void onSessionAdded(Contact session) {
        if (this.findRow(session) == null) {
            TextItem row = new TextItem("account", session.getDisplayName(), null);
            row.setIcon(new ImageSpec(session.getNetwork().getProtocol(), 1));
            row.setData(session);
            row.setFocusable(true);
            this.form.add(row);
        }
    }

    /**
     * A session was removed: so is its row.
     */
    public final void onSessionRemoved(Contact session) {
        TextItem row = this.findRow(session);
        if (row != null) {
            this.form.remove(row);
        }
    }

    /**
     * Shows the session's current name in its row.
     */
    public final void updateAccount(Contact session) {
        TextItem row = this.findRow(session);
        if (row != null) {
            row.setText(session.getDisplayName());
        }
    }

    /**
     * The session of the row that has the focus, or null.
     */
    public final Contact getSelectedSession() {
        UiComponent selected = this.form.getSelected();
        if (selected != null && selected.getData() instanceof Contact) {
            return (Contact) selected.getData();
        }
        return null;
    }

    public final Contact getPendingSession() {
        return this.pendingSession;
    }

    public final void setPendingSession(Contact session) {
        this.pendingSession = session;
    }
}
