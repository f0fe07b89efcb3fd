package app;

import java.util.Hashtable;

/**
 * Sends a typing request at once and then again every few seconds until aborted, for networks
 * whose typing notice runs out unless it is repeated.
 */
public final class TypingTask extends Thread {
    private static final long INTERVAL = 5000;
    private final Login login;
    private final Hashtable request;
    private volatile boolean aborted;

    public TypingTask(Login login, Hashtable request) {
        this.login = login;
        this.request = request;
    }

    public final void run() {
        // Ends when aborted, or when the connection closes and takes no more requests.
        while (!this.aborted && this.login.enqueue(this.request)) {
            synchronized (this) {
                try {
                    wait(INTERVAL);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    public final synchronized void abort() {
        this.aborted = true;
        notifyAll();
    }
}
