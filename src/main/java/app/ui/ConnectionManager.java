package app.ui;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;

/**
 * Watches the threads that are doing network I/O. A thread attaches when a request starts, marks
 * itself active at each step that made progress and unmarks when the request is over. keepAlive,
 * run on every frame, ends the I/O of a thread that has been silent for longer than it is allowed:
 * it closes the thread's connection, or interrupts the thread while no connection is attached yet,
 * so the blocked call fails and the request is retried.
 */
public final class ConnectionManager {

    /** Silence allowed to a request, in milliseconds, before setLatency adds to it. */
    private static final long TIMEOUT = 20000L;

    public static ConnectionManager instance;

    /** Thread -> Watch of each thread with a request in progress. */
    private final Hashtable watched = new Hashtable();

    static {
        Static.regClass(7);
        initStatics();
    }

    private static final class Watch {
        Connection connection;
        long lastActive;
        long allowed = TIMEOUT;
    }

    private ConnectionManager() { }

    public static ConnectionManager getInstance() {
        return instance;
    }

    /**
     * Starts watching the thread, or refreshes its watch with the connection it now uses. The
     * connection may be null while it is being opened.
     */
    public final synchronized void attach(Thread thread, Connection connection) {
        Watch watch = (Watch) watched.get(thread);
        if (watch == null) {
            watch = new Watch();
            watched.put(thread, watch);
        }
        watch.connection = connection;
        watch.lastActive = System.currentTimeMillis();
    }

    /** Allows the calling thread's request that many more seconds of silence (long polls, uploads). */
    public final synchronized void setLatency(int seconds) {
        Watch watch = (Watch) watched.get(Thread.currentThread());
        if (watch != null) {
            watch.allowed = TIMEOUT + seconds * 1000L;
        }
    }

    public final synchronized void markActive(Thread thread) {
        Watch watch = (Watch) watched.get(thread);
        if (watch != null) {
            watch.lastActive = System.currentTimeMillis();
        }
    }

    public final synchronized void unmark(Thread thread) {
        watched.remove(thread);
    }

    public final void keepAlive() {
        long now = System.currentTimeMillis();
        Vector expired = null;
        synchronized (this) {
            Enumeration threads = watched.keys();
            while (threads.hasMoreElements()) {
                Thread thread = (Thread) threads.nextElement();
                Watch watch = (Watch) watched.get(thread);
                if (now - watch.lastActive > watch.allowed) {
                    if (expired == null) expired = new Vector();
                    expired.addElement(thread);
                    expired.addElement(watch);
                }
            }
            if (expired == null) return;
            for (int i = 0; i < expired.size(); i += 2) {
                watched.remove(expired.elementAt(i));
            }
        }
        // Closing can block, so it is done outside the lock.
        for (int i = 0; i < expired.size(); i += 2) {
            Watch watch = (Watch) expired.elementAt(i + 1);
            if (watch.connection != null) {
                try {
                    watch.connection.close();
                } catch (IOException ignored) {
                }
            } else {
                ((Thread) expired.elementAt(i)).interrupt();
            }
        }
    }

    public static void initStatics() {
        instance = new ConnectionManager();
    }
}
