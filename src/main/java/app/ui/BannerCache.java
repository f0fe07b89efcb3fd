package app.ui;

import app.Login;
import app.MessageQueue;
import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.MessengerApp;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A BannerCache is an object that can refresh
 * banners in a synchronized fashion.
 */
public final class BannerCache {
    /**
     * Holds two slots, but addListener only ever fills slot 0, so updates to slot 1 reach no
     * listener.
     */
    private final Vector[]      bannerSlots;
    /**
     * Queue of slot numbers in request order; registerBannerId pairs each reply with the oldest
     * entry.
     */
    private MessageQueue pendingQueue;
    private Hashtable           bannerIds;

    /** Amount of time between refreshes */
    private int                 refreshInterval;
    /** Number of times the banners were fetched */
    private int                 fetchCount;
    /**
     * The time at which the last banner download
     * was requested.
     */
    private int lastFetchTime  = -300000;
    /** Size of a slot */
    private int slotWidth, slotHeight;

    /**
     * Our two banners currently being
     * displayed in the UI.
     */
    private BannerImage[]       banners = new BannerImage[2];
    /** Whether banners are currently being refreshed. */
    private boolean     refreshEnabled  = false;
    /** Whether banners are currently enabled. */
    private boolean     active = false;

    /** Creates a new BannerCache */
    public BannerCache() {
        // The initial lastFetchTime of -300000 is minus this interval, so the first refresh passes
        // its check as soon as elapsed time is above 0.
        refreshInterval  = 5 * 60 * 1000; // 5 minutes
        fetchCount      = 0;
        // Keep track of which banner was requested
        // for which slot; when the banner_id is
        // received in the registerBannerId call,
        // the slot information will be read from this queue.
        pendingQueue    = new MessageQueue();
        // Overview of which banners are indexed under which id
        bannerIds      = new Hashtable();
        // Build the list of banner slots
        bannerSlots    = new Vector[2];
        for (int i = 0; i < bannerSlots.length; i++) {
            bannerSlots[i] = new Vector(); // 2 slots
        }
    }

    /**
     * Sets whether banners should be active (visible)
     * in the UI. This does not pause the banner refresh
     * timer.
     */
    public final void setActive(boolean newactive) {
        this.active = newactive;
        for (int i = 0; i < bannerSlots.length; i++) {
            Vector v = bannerSlots[i];
            Enumeration e = v.elements();
            while (e.hasMoreElements()) {
                ContactsTree listener = (ContactsTree)e.nextElement();
                listener.setActive(newactive);
            }
        }
    }

    public final void startRefresh(boolean forced) {
        this.refreshEnabled = true;
    }

    /**
     * Set the dimensions of the banner slots; these will
     * be used to request the banners.
     */
    public final void setSize(int width, int height) {
        // resize the banner slots
        this.slotWidth  = width;
        this.slotHeight = height;
    }

    /**
     * Adds a new listener; listeners are always
     * registered for the first slot.
     */
    public final void addListener(ContactsTree listener, int index) {
        // The index argument is not used. A listener is added only once.
        if (!bannerSlots[0].contains(listener)) {
            bannerSlots[0].addElement(listener);
        }
    }

    /**
     * Set the time between refresh calls.
     * Set to 0 or less to disable banner refresh.
     */
    public final void setRefreshInterval(int interval) {
        if (interval > 0) {
            this.refreshInterval = interval;
            this.refreshEnabled  = true;
        } else {
            // Disabling keeps the previous interval for the next enable.
            this.refreshEnabled  = false;
        }
    }

    public final synchronized BannerImage getBanner(int index) {
        // Only the upper bound is checked; a negative index fails on the array access.
        if (index > 1) {
            throw new IllegalArgumentException("Illegal location");
        }
        return banners[index];
    }

    /**
     * Moves the last fetch time so that the next refresh
     * happens at most 15 seconds from now.
     */
    public final void throttleRefresh() {
        if (this.refreshEnabled) {
            int now = SplashCanvas.getElapsedTime();
            // With a 300000 interval, the last fetch at 100000 and now at 120000, the next fetch
            // is 280000 away. lastFetchTime becomes -165000, which makes it due at 135000.
            if ((lastFetchTime + this.refreshInterval) - now > 15 * 1000) {
                lastFetchTime = now - this.refreshInterval + 15 * 1000;
            }
        }
    }

    /**
     * This will refresh all banners. It is a non-blocking call.
     */
    public final void refreshBanners() {
        // Signed out (no connection), no banner can be asked for.
        Login connection = MessengerApp.getInstance().getConnection();
        if (connection == null) {
            return;
        }
        if (this.refreshEnabled) {
            final int now = SplashCanvas.getElapsedTime();
            if (now - lastFetchTime > refreshInterval) {
                // The time is taken before any request is sent, so a skipped or failed fetch still
                // waits a full interval.
                lastFetchTime = now;
            } else {
                return;
            }

            for (int i = 0; i < 2; i++) {
                // the second banner is only requested while it is still missing
                if (active && (i != 1 || banners[i] == null)) {
                    // skip while the slot size is unknown
                    if (this.slotWidth == 0 || this.slotHeight == 0) {
                        continue;
                    }
                    // Queued before the request so a reply cannot arrive ahead of its slot. This
                    // assumes replies come back in request order.
                    pendingQueue.addLast(new Integer(i));
                    boolean    lowmem;
                    // Collecting first makes the free-memory figure include reclaimable space.
                    // Below 256000 bytes, the request carries flag 1.
                    System.gc();
                    if (Runtime.getRuntime().freeMemory() < 256000) {
                        lowmem = true;
                    } else {
                        lowmem = false;
                    }
                    connection.bannerRequest(
                        slotWidth, slotHeight, "png", lowmem ? 1 : 0, i);
                }
            }
        }
    }

    /**
     * This links a given banner id to the slot of the oldest
     * pending request.
     *
     * @param bannerId      identifies the banner (null if the request failed)
     */
    public final void registerBannerId(String bannerId) {
        // A reply with no pending request is ignored. A null id still consumes its slot.
        if (!pendingQueue.isEmpty()) {
            if (bannerId != null) {
                // banner_id is used to update the banner
                bannerIds.put(bannerId, pendingQueue.removeFirst());
            } else {
                pendingQueue.removeFirst(); // error => BannerImage is null
            }
        }
    }

    /**
     * Called when an image is loaded. It will replace the banner with
     * the given banner id and notify the listeners of its slot.
     */
    public final void onImageLoaded(byte[] data, Hashtable infomap) {
        String url  = (String)infomap.get("link");
        String bannerId  = (String)infomap.get("banner_id");
        // Ids that were never registered, or were unregistered, are ignored.
        Object slot  = bannerIds.get(bannerId);
        if (slot instanceof Integer) {
            int index    = ((Integer)slot).intValue();
            // The image is decoded outside the lock; only the store is synchronized, matching
            // getBanner.
            Image img = Image.createImage(
                data, 0, data.length);
            synchronized (this) {
                banners[index] = new BannerImage(url, img);
            }
            Enumeration e = bannerSlots[index].elements();
            while (e.hasMoreElements()) {
                ContactsTree listener =
                    (ContactsTree)e.nextElement();
                    listener.onBannerChanged(banners[index]);
            }
        }
    }

    /**
     * The text banner is separate from the image banner.
     * Again, the slot is determined by fetching the banner_id.
     */
    public final void onTextLoaded(Hashtable infomap) {
        String url  = (String)infomap.get("link");
        String text = (String)infomap.get("text");
        String bannerId  = (String)infomap.get("banner_id");
        Object slot  = bannerIds.get(bannerId);
        if (slot instanceof Integer) {
            int index = ((Integer)slot).intValue();
            // An empty text keeps the current banner; a null text throws.
            if (text.equals("")) {
                return;
            }
            synchronized (this) {
                banners[index] = new BannerImage(url, text);
            }
            Enumeration e = bannerSlots[index].elements();
            while (e.hasMoreElements()) {
                ContactsTree listener =
                    (ContactsTree)e.nextElement();
                    listener.onBannerChanged(banners[index]);
            }
        }
    }

    /**
     * Forgets the slot registered for the given banner id.
     */
    public final void unregisterBannerId(String bannerId) {
        bannerIds.remove(bannerId);
    }

    public static void openBannerLink(BannerImage banner) {
        if (banner == null || banner.getURL() == null) {
            // safety check
            return;
        }
        // Launch the link
        try {
            // Any failure to open the link is dropped silently.
            AppMIDlet.getInstance().platformRequest(banner.getURL());
        } catch (Exception ignored) {
        }
    }
}
