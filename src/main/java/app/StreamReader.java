package app;

import app.ui.TextUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;

/**
 * Reads what the server sends on one connection and hands it to Login.
 *
 * Framing (socket stream and HTTP body alike; UTF-8, every line ends with '\n', a '\r' is dropped,
 * an empty line is skipped):
 *   event line: starts with a digit, "type:time:user:network:k=urlenc(v);k=urlenc(v);\n"; the
 *               whole line goes to Login.handleIncoming.
 *   reply line: any other line, "k=urlenc(v);k=urlenc(v);\n" (keys as sent, lower-case, e.g.
 *               e_result=OK;e_time=12;). Fields are split on ';', key and value on the first '=',
 *               values are url-decoded, and the table goes to Login.handleResponse. The socket
 *               carries exactly one reply line per request, in request order. In HTTP the reply
 *               is the response headers instead, and the body holds only event lines.
 *   payload:    after the reply to proxy or retrieve_file, exactly e_length raw bytes follow (in
 *               HTTP, Content-Length bytes of body); readPayload reads them.
 * Persistent (socket): a thread reads until shutdown or end of stream. Not persistent (HTTP):
 * setPersistent(false) reads the body to its end before it returns.
 */
public final class StreamReader implements Runnable {
    private final InputStream in;
    private final Login login;
    private final HttpConnection httpConnection;
    private volatile boolean stopped;
    private volatile long lastActivity;

    public StreamReader(InputStream inputStream, Login login, HttpConnection httpConnection) {
        this.in = inputStream;
        this.login = login;
        this.httpConnection = httpConnection;
        this.lastActivity = System.currentTimeMillis();
    }

    /**
     * A persistent reader starts its own thread; otherwise the rest of the body is read now.
     */
    public final void setPersistent(boolean persistent) {
        if (persistent) {
            new Thread(this).start();
        } else {
            run();
        }
    }

    public final void run() {
        try {
            String line;
            while (!this.stopped && (line = readLine()) != null) {
                if (line.length() == 0) {
                    continue;
                }
                if (line.charAt(0) >= '0' && line.charAt(0) <= '9') {
                    this.login.handleIncoming(line);
                } else {
                    this.login.handleResponse(parseReply(line));
                }
            }
            // The end of a socket stream means the server dropped the connection.
            shutdown(this.httpConnection == null);
        } catch (IOException e) {
            shutdown(true);
        }
    }

    /**
     * Time in ms of the last input read (the creation time until something arrives).
     */
    public final long getLastActivity() {
        return this.lastActivity;
    }

    /**
     * Reads exactly length raw bytes and passes them on with info.
     */
    public final void readPayload(int length, Hashtable info) {
        byte[] bytes = new byte[length];
        int done = 0;
        try {
            while (done < length) {
                int n = this.in.read(bytes, done, length - done);
                if (n < 0) {
                    throw new IOException();
                }
                done += n;
                this.lastActivity = System.currentTimeMillis();
            }
        } catch (IOException e) {
            shutdown(true);
            return;
        }
        this.login.forwardBytes(bytes, info);
    }

    /**
     * Stops reading and closes the input. With notify set (the stream broke, or ended while not
     * stopped) Login is told that the connection is gone.
     */
    public final void shutdown(boolean notify) {
        boolean wasStopped = this.stopped;
        this.stopped = true;
        try {
            this.in.close();
        } catch (IOException e) {
        }
        if (notify && !wasStopped && this.httpConnection == null) {
            this.login.markDisconnected();
        }
    }

    /**
     * Returns null at the end of the stream.
     */
    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream(128);
        while (true) {
            int b = this.in.read();
            if (b < 0) {
                return line.size() > 0 ? TextUtil.fromUtf8(line.toByteArray()) : null;
            }
            this.lastActivity = System.currentTimeMillis();
            if (b == '\n') {
                return TextUtil.fromUtf8(line.toByteArray());
            }
            if (b != '\r') {
                line.write(b);
            }
        }
    }

    private static Hashtable parseReply(String line) {
        Hashtable hashtable = new Hashtable();
        int start = 0;
        while (start < line.length()) {
            int end = line.indexOf(';', start);
            if (end < 0) {
                end = line.length();
            }
            int eq = line.indexOf('=', start);
            if (eq > start && eq < end) {
                hashtable.put(line.substring(start, eq), UrlCodec.urlDecode(line.substring(eq + 1, end)));
            }
            start = end + 1;
        }
        return hashtable;
    }
}
