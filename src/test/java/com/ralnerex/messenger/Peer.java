/*
 * A second user on a line-based socket connection to the local server. It signs in and keeps the
 * session hash from its sign-in event, then sends requests with that hash attached. Replies and
 * pushed events arrive on the same stream, so every read sorts the lines: a line that starts with
 * a digit is an event and goes into a list, and any other non-empty line is a reply. waitForEvent
 * takes a matching event out of that list, so each event is matched at most once.
 */
package com.ralnerex.messenger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The other user of a two-user test: a plain socket client of the stand-in, signed in to one network account.
 * Requests are "k=v;...;" lines; each gets one reply line; event lines ("type:time:user:net:params") are kept.
 */
final class Peer {

    final String user;
    final String network;
    private final Socket socket;
    private final OutputStream out;
    private final BufferedReader in;
    private final List<String> events = new ArrayList<String>();
    /**
     * Set from the hash parameter of the type-20 event that follows the login; send adds it to
     * each request.
     */
    private String hash;

    Peer(String user, String password) throws Exception {
        this(user, password, "MSN");
    }

    Peer(String user, String password, String network) throws Exception {
        this.user = user;
        this.network = network;
        socket = new Socket("127.0.0.1", Integer.parseInt(AppHarness.SOCKET_PORT));
        // A 20-second read timeout, so a read that gets no line fails instead of blocking forever.
        socket.setSoTimeout(20000);
        out = socket.getOutputStream();
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
        // Login goes through request, not send, because there is no hash yet.
        request("login", "e_user", user, "e_password", password, "e_network", network, "e_status", "NLN");
        hash = value(waitForEvent("20:"), "hash");
    }

    /** Sends a request of this account's session (e_hash and e_network are added) and returns its reply line. */
    String send(String action, String... fields) throws Exception {
        // For example, send("comment", "e_entry", "7") builds e_entry, 7, e_hash, the hash,
        // e_network, the network.
        String[] all = new String[fields.length + 4];
        System.arraycopy(fields, 0, all, 0, fields.length);
        all[fields.length] = "e_hash";
        all[fields.length + 1] = hash;
        all[fields.length + 2] = "e_network";
        all[fields.length + 3] = network;
        return request(action, all);
    }

    private String request(String action, String... fields) throws Exception {
        StringBuilder sb = new StringBuilder("e_action=").append(action).append(';');
        for (int i = 0; i < fields.length; i += 2) {
            // Fields are read as key and value pairs; only values are URL-encoded, and + becomes
            // %20 so that a space is sent as %20.
            sb.append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8").replace("+", "%20"))
                    .append(';');
        }
        out.write(sb.append('\n').toString().getBytes("UTF-8"));
        out.flush();
        // Events that arrive before the reply are kept for a later waitForEvent.
        for (String line; (line = in.readLine()) != null;) {
            if (!line.isEmpty() && Character.isDigit(line.charAt(0))) {
                events.add(line);
            } else if (!line.isEmpty()) {
                return line;
            }
        }
        throw new AssertionError("connection closed");
    }

    /** Waits for a pushed event line that starts with the prefix (e.g. "3:") and holds every part. */
    String waitForEvent(String prefix, String... parts) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            for (String e : events) {
                if (!e.startsWith(prefix)) {
                    continue;
                }
                // A literal + is escaped first, so decoding keeps it as + instead of turning it
                // into a space.
                String decoded = URLDecoder.decode(e.replace("+", "%2B"), "UTF-8");
                boolean all = true;
                for (String p : parts) {
                    all &= decoded.contains(p);
                }
                if (all) {
                    // The event is returned right after it is removed, so the loop over the list
                    // never goes on after the change.
                    events.remove(e);
                    return decoded;
                }
            }
            // Once the deadline has passed, no more lines are read and the wait fails; a read in
            // progress can block until the socket timeout.
            String line = System.currentTimeMillis() > end ? null : in.readLine();
            if (line == null) {
                throw new AssertionError("no event " + prefix + " " + String.join(" ", parts));
            }
            if (!line.isEmpty() && Character.isDigit(line.charAt(0))) {
                events.add(line);
            }
        }
    }

    /** The value of k in an event's "k=v;" params. */
    static String value(String event, String key) {
        // Skips the first four colon-separated fields (type, time, user, network) and splits the
        // rest on semicolons; "20:t:u:n:hash=ab;" gives "ab" for hash.
        for (String pair : event.substring(event.indexOf(':', event.indexOf(':', event.indexOf(':',
                event.indexOf(':') + 1) + 1) + 1) + 1).split(";")) {
            if (pair.startsWith(key + "=")) {
                return pair.substring(key.length() + 1);
            }
        }
        return null;
    }

    void close() throws Exception {
        socket.close();
    }
}
