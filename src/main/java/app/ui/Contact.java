package app.ui;

import com.ralnerex.messenger.ContactHandler;
import com.ralnerex.messenger.Credentials;
import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.Presence;

import java.util.Enumeration;
import java.util.Vector;

/**
 * One account on an IM network: its login, its sign-in state and its buddy groups.
 * Status: 0 stored but never signed in, 1 signing in, 2 signed in, 3 signed out or disconnected,
 * 4 logged out.
 */
public final class Contact extends Credentials {
    private final Network network;
    private String serviceName;
    private int status;
    private Presence presence = Presence.DEFAULT;
    private String statusMessage;
    private String screenName;
    private String hash;
    private boolean valid;
    private boolean enabled;
    private boolean active = true;
    /** An account is added and stored with sign-in on (ea_add_login sends e_signin=true). */
    private boolean autoSignIn = true;
    private final Vector groups = new Vector();
    private final Vector listeners = new Vector();

    public Contact(Network network, String username) {
        super(username);
        this.network = network;
    }

    public final Network getNetwork() {
        return this.network;
    }

    /**
     * The network name as the server gave it; for an unknown network the raw name is kept.
     */
    public final String getServiceName() {
        return this.serviceName != null ? this.serviceName : this.network.toString();
    }

    public final void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * The network's name as the session keeps it, e.g. "Yahoo": the key under which MessengerApp
     * holds a session that is signing in (event 20 takes it back by the network's name).
     */
    public final String getNetworkKey() {
        return this.getServiceName();
    }

    /**
     * Network key and lower-cased login, e.g. "Yahoo_bob@x.com"; stable while the login is.
     */
    public final String getId() {
        return new StringBuffer().append(this.getNetworkKey()).append('_').append(this.getUsername().toLowerCase()).toString();
    }

    public final synchronized int getStatus() {
        return this.status;
    }

    /**
     * Listeners hear of every status set, changed or not.
     */
    public final void setStatus(int status) {
        synchronized (this) {
            this.status = status;
        }
        Enumeration en = this.listeners.elements();
        while (en.hasMoreElements()) {
            ((ContactHandler) en.nextElement()).onContact(this);
        }
    }

    public final void addListener(ContactHandler listener) {
        if (!this.listeners.contains(listener)) {
            this.listeners.addElement(listener);
        }
    }

    public final Presence getPresence() {
        return this.presence;
    }

    public final void setPresence(Presence presence) {
        this.presence = presence;
    }

    public final String getStatusMessage() {
        return this.statusMessage;
    }

    public final void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public final String getScreenName() {
        return this.screenName;
    }

    public final void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * The screen name, or the login while no screen name is set.
     */
    public final String getDisplayName() {
        if (this.screenName != null && this.screenName.length() > 0) {
            return this.screenName;
        }
        return this.getUsername();
    }

    /**
     * The session hash the server gave at sign-in; every request for this account carries it.
     */
    public final String getHash() {
        return this.hash;
    }

    public final void setHash(String hash) {
        this.hash = hash;
    }

    public final boolean isValid() {
        return this.valid;
    }

    public final void setValid(boolean valid) {
        this.valid = valid;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean isActive() {
        return this.active;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final boolean isAutoSignIn() {
        return this.autoSignIn;
    }

    public final void setAutoSignIn(boolean autoSignIn) {
        this.autoSignIn = autoSignIn;
    }

    /**
     * The buddy groups of this account, as IdNamePair.
     */
    public final Enumeration getGroups() {
        return this.groups.elements();
    }

    public final IdNamePair findIdName(String id) {
        Enumeration en = this.groups.elements();
        while (en.hasMoreElements()) {
            IdNamePair group = (IdNamePair) en.nextElement();
            if (id.equals(group.getId())) {
                return group;
            }
        }
        return null;
    }

    public final void addIdName(IdNamePair group) {
        this.groups.addElement(group);
    }

    /**
     * Two accounts are the same when they are on the same network with the same login, in any
     * case.
     */
    public final boolean equals(Object o) {
        if (!(o instanceof Contact)) {
            return false;
        }
        Contact other = (Contact) o;
        return this.network.equals(other.network) && this.getUsername().equalsIgnoreCase(other.getUsername());
    }

    public final int hashCode() {
        return this.network.hashCode() + this.getUsername().toLowerCase().hashCode();
    }

    public final String toString() {
        return this.getId();
    }
}
