package com.ralnerex.messenger;

import app.ui.Static;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Fetches queued picture URLs for an ImageCache one at a time on a worker thread, which ends when
 * the queue is empty and starts again with the next URL.
 */
public final class AvatarFetchQueue implements Runnable {
    /** Unused counters, kept only because Static resets them; nothing counts or reads them. */
    public static int queued;
    public static int loading;
    public static int completed;
    public static int failed;
    /** Whether a worker thread is running. */
    public static boolean running;

    private final ImageCache imageCache;
    // URLs waiting or being fetched; AvatarFetcher removes each when done.
    private final Vector pending = new Vector();
    // Failure counts by URL.
    private final Hashtable failures = new Hashtable();

    static {
        Static.regClass(1);
        initStatics();
    }

    public static void initStatics() {
        queued = 0;
        loading = 0;
        completed = 0;
        failed = 0;
        running = false;
    }

    AvatarFetchQueue(final ImageCache imageCache) {
        this.imageCache = imageCache;
    }

    /** Queues a URL unless it is queued already. */
    public final void enqueue(final String url) {
        synchronized (this) {
            if (this.pending.contains(url)) {
                return;
            }
            this.pending.addElement(url);
            if (running) {
                return;
            }
            running = true;
        }
        new Thread(this).start();
    }

    public final void run() {
        while (true) {
            final String url;
            synchronized (this) {
                if (this.pending.isEmpty()) {
                    running = false;
                    return;
                }
                url = (String) this.pending.firstElement();
            }
            new AvatarFetcher(this, url, (Integer) this.failures.get(url)).run();
        }
    }

    static ImageCache getImageCache(final AvatarFetchQueue queue) {
        return queue.imageCache;
    }

    static Hashtable getFailures(final AvatarFetchQueue queue) {
        return queue.failures;
    }

    static Vector getPending(final AvatarFetchQueue queue) {
        return queue.pending;
    }
}
