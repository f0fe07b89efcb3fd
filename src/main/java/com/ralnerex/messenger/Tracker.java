package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Counts how often each feature is used in this run. toString is the feature log sent at
 * sign-out: "name=count" pairs joined by ',', e.g. "qtext=2,minimize=1".
 */
public final class Tracker {
    private static Tracker instance;
    private final Hashtable counts = new Hashtable();

    public static synchronized Tracker getInstance() {
        if (instance == null) {
            instance = new Tracker();
        }
        return instance;
    }

    public final synchronized void track(final String feature) {
        final Integer count = (Integer) this.counts.get(feature);
        this.counts.put(feature, new Integer(count == null ? 1 : count.intValue() + 1));
    }

    public final synchronized String toString() {
        final StringBuffer sb = new StringBuffer();
        final Enumeration features = this.counts.keys();
        while (features.hasMoreElements()) {
            final Object feature = features.nextElement();
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(feature).append('=').append(this.counts.get(feature));
        }
        return sb.toString();
    }
}
