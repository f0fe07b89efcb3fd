/*
 * Runs one messenger connection to the server on its own background thread, using one of two
 * transports: mode 1 sends each request as an HTTP form POST, and mode 2 writes each request as a
 * key=value line over a socket. The many request builders turn UI actions into Hashtables keyed by
 * "e_action" and related fields, and pass them to enqueue, which appends to sendQueue and wakes
 * the worker. pollLoop takes the head of the queue and sends it, removing it only after a
 * successful send. Each sent request is also appended to pendingRequests, so handleResponse can
 * pair the next reply with the oldest unanswered request. The thread starts with a "check" request
 * that yields the dispatch host and port, then sends a handshake and loops until stop sets closing
 * and the queue is empty. Cookies, the server time and the login credentials live in shared fields
 * that are reused on every request and for session recovery.
 */
package app;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.ChatSession;
import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.MessengerEventHandler;
import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.Preferences;
import com.ralnerex.messenger.SettingsStore;
import com.ralnerex.messenger.Presence;
import com.ralnerex.messenger.UserAccount;
import app.ui.Base64;
import app.ui.ChatEntry;
import app.ui.ConnectionManager;
import app.ui.Contact;
import app.ui.LockedValue;
import app.ui.Notification;
import app.ui.ProgressListener;
import app.ui.ServerConfig;
import app.ui.Static;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

/**
 * Started as a thread by its own constructor; run carries out the whole session and returns only
 * when that session has ended.
 */
public final class Login implements Runnable {
    /**
     * Cleared by initStatics; no other code in this class writes or reads it.
     */
    public static String pendingLogin;
    private final String operatorName;
    /**
     * Requests already written but not yet answered, in send order; handleResponse always takes
     * the first one, so replies must arrive in the same order as the requests.
     */
    private final MessageQueue pendingRequests;
    private final String deviceName;
    private final String userAgent;
    /**
     * Requests waiting to be sent; it also serves as the monitor for every wait and notify, and
     * its lock guards closing, serverHost and serverPort.
     */
    private final MessageQueue sendQueue;
    private MessengerEventHandler callback;
    /**
     * Selects the transport: 1 posts each request over HTTP, 2 streams requests over a socket;
     * other values reach neither send path in pollLoop.
     */
    private int mode;
    /**
     * Set by stop and at the end of runSession; once true, enqueue refuses new requests and
     * pollLoop exits when the queue is empty.
     */
    private volatile boolean closing = false;
    private volatile boolean done;
    /**
     * True only after openConnection has opened both the reader and the output stream; sendStream
     * refuses to write while it is false.
     */
    private volatile boolean connected = false;
    /**
     * In mode 1, pollLoop starts scheduling poll requests only after a login reply has set this to
     * true.
     */
    private volatile boolean loggedIn = false;
    /**
     * Sent back as "e_time" on every request; it starts as "" and is replaced by each incoming
     * line and, while still empty, by a reply's "e_time".
     */
    private String serverTime;
    /**
     * Stays null until a "check" reply arrives; sendCheck waits on sendQueue for this to become
     * non-null.
     */
    private String serverHost;
    private String serverPort;
    private String updateUrl;
    /**
     * A value above zero means a reconnect is under way; recover queues its recover request only
     * when the count reaches 1, and a successful send resets it to 0.
     */
    private int retryCount = 0;
    /**
     * Credentials from the last login or account creation, kept statically so recover can rebuild
     * a session without the UI.
     */
    public static String loginUser;
    public static String loginPassword;
    public static String loginNetwork;
    public static String loginHash;
    /**
     * Set when a user request is queued during a retry, so that the first successful send
     * afterwards fires onReconnected exactly once.
     */
    private boolean wakePending;
    private boolean suspended;
    /**
     * Time at which a reply began to be awaited on a quiet stream, or -1 when none is awaited;
     * pollLoop recovers once it is more than 20 seconds old.
     */
    private long idleSince = -1;
    private Connection connection;
    private HttpConnection httpConnection;
    private StreamReader streamReader;
    private OutputStream outputStream;
    private StreamReader httpReader;
    private Random random;
    private TypingTask typingTask;
    private final MessengerApp app;
    /**
     * Upload progress listener handed over by sendFileRequest; writeChunked reports to it and then
     * sets it to null, so each listener serves a single upload.
     */
    private ProgressListener fileSender;
    /**
     * Set by abortUpload and checked by writeChunked between parts; writeChunked resets it after
     * every chunked write.
     */
    private volatile boolean abortRequested;
    private static ServerConfig serverConfig;
    private static String base;
    private static String socketBase;
    /**
     * Shared by all instances; keys are lowercased cookie names, and values are the raw text after
     * '=' with any attributes removed.
     */
    private static Hashtable cookies;
    /**
     * Key/value pairs from the last line parsed by handleIncoming; a new table is built for each
     * line and passed to handleCommand.
     */
    private Hashtable headers = new Hashtable();
    /**
     * Set by handleIncoming so that the next pass of pollLoop sends a ping right away instead of
     * waiting 60 seconds.
     */
    private volatile boolean pingRequested;
    /**
     * Milliseconds that pollLoop waits between mode 1 polls; it starts at 2000 and grows by 5000
     * after each idle wait, so the sequence 2000, 7000 … 37000, 42000 stops at 42000.
     */
    private int pollTimeout;

    static {
        Static.regClass(28);
        // Runs at class load, so the base URLs and the cookie table exist before any constructor
        // or request builder runs.
        initStatics();
    }

    public Login(MessengerApp messengerApp, int mode, MessengerEventHandler messengerEventHandler) {
        this.mode = mode;
        this.callback = messengerEventHandler;
        this.app = messengerApp;
        this.sendQueue = new MessageQueue();
        this.pendingRequests = new MessageQueue();
        Preferences preferences = Preferences.getInstance();
        this.deviceName = preferences.getString("device");
        this.operatorName = preferences.getString("operator");
        // This property can be null; bannerRequest adds the user agent only when it is set.
        this.userAgent = AppMIDlet.getInstance().getAppProperty("DOWNLOADED_WITH_USER_AGENT");
        this.random = new Random();
        this.serverTime = "";
        // Starts the worker last, after every final field has been assigned, so run never sees a
        // half-built object.
        new Thread(this).start();
    }

    /**
     * Encodes every entry as an url-encoded form body, posts it to str with the cookies appended
     * as a ";" path suffix and a random "cnt" query, and reads the reply entirely from the
     * response headers, whose keys are lowercased. It returns true only when a header "e_result"
     * is present, after handleResponse has processed it. A missing result, an IOException or a
     * SecurityException closes the connection and returns false, and pollLoop then calls recover.
     */
    private boolean postRequest(Hashtable hashtable, String str) {
        // Every request must carry "e_action"; it decides whether this call is a poll, an upload
        // or a long request.
        String action = (String) hashtable.get("e_action");
        boolean longRequest = false;
        boolean isPoll = "poll".equals(action);
        if (!(hashtable == null || isPoll)) {
            // Any request other than a poll resets the poll backoff to 2000 ms, so the answer to a
            // user action is polled for quickly.
            this.pollTimeout = 2000;
        }
        Hashtable reply = new Hashtable();
        this.callback.resumeScreen();
        if (!(this.serverTime == null || this.serverTime.equals(""))) {
            hashtable.put("e_time", this.serverTime);
        }
        // Cookies travel twice: as extra form fields here, and in the Cookie header and URL suffix
        // below.
        if (!cookies.isEmpty()) {
            Enumeration keys = cookies.keys();
            while (keys.hasMoreElements()) {
                String name = (String) keys.nextElement();
                hashtable.put(name, cookies.get(name));
            }
        }
        StringBuffer stringBuffer = new StringBuffer();
        boolean first = true;
        boolean isSendFile = !isPoll && "send_file".equals(action);
        // Polls and uploads, including picture uploads, are flagged as long requests and get a
        // latency setting from ConnectionManager before the connection opens.
        if (isPoll || isSendFile || "set_picture".equals(action)) {
            longRequest = true;
        }
        Enumeration keys = hashtable.keys();
        while (keys.hasMoreElements()) {
            if (!first) {
                stringBuffer.append('&');
            } else {
                first = false;
            }
            String key = (String) keys.nextElement();
            Object value = hashtable.get(key);
            // A LockedValue is unwrapped and cleared just before encoding, and System.gc is called
            // so that the large payload is not held twice.
            if (value instanceof LockedValue) {
                LockedValue lockedValue = (LockedValue) value;
                String text = (String) lockedValue.getValue();
                lockedValue.clear();
                System.gc();
                value = text;
            }
            stringBuffer.append(key);
            stringBuffer.append('=');
            stringBuffer.append(UrlCodec.urlEncode((String) value));
        }
        byte[] bytes = stringBuffer.toString().getBytes();
        ConnectionManager instance = ConnectionManager.getInstance();
        Thread thread = Thread.currentThread();
        OutputStream openOutputStream = null;
        try {
            instance.attach(thread, null);
            if (longRequest) {
                instance.setLatency(10);
            }
            // A fresh random "cnt" value gives each POST a distinct URL, alongside the no-cache
            // request header.
            long nextLong = this.random.nextLong();
            String cookieString = cookieHeader();
            String cookieSuffix = cookies.isEmpty() ? "" : new StringBuffer().append(";").append(cookieString).toString();
            // In the MIDP Connector API, mode 3 is READ_WRITE and the final true asks for timeout
            // exceptions.
            this.httpConnection = (HttpConnection) Connector.open(new StringBuffer().append(str).append(cookieSuffix).append("?cnt=").append(nextLong).toString(), 3, true);
            this.httpConnection.setRequestMethod("POST");
            this.httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            this.httpConnection.setRequestProperty("Content-Length", Integer.toString(bytes.length));
            this.httpConnection.setRequestProperty("Cache-Control", "no-store, no-cache, no-transform");
            if (!cookies.isEmpty()) {
                this.httpConnection.setRequestProperty("Cookie", cookieString);
            }
            instance.markActive(thread);
            openOutputStream = this.httpConnection.openOutputStream();
            instance.markActive(thread);
            ProgressListener progressListener;
            synchronized (this) {
                progressListener = this.fileSender;
            }
            // The payload is written in ten parts only for send_file with a registered listener;
            // every other body goes out in a single write.
            if (isSendFile && progressListener != null) {
                writeChunked(bytes, openOutputStream, false);
            } else {
                openOutputStream.write(bytes);
            }
            openOutputStream.flush();
            openOutputStream.close();
            openOutputStream = null;
            instance.markActive(thread);
            this.httpReader = new StreamReader(this.httpConnection.openInputStream(), this, this.httpConnection);
            // Only retrieve_file and get_contacts replies keep the reader's persistent setting;
            // every other action switches it off.
            if (!((String) hashtable.get("e_action")).equals("retrieve_file") && !((String) hashtable.get("e_action")).equals("get_contacts")) {
                this.httpReader.setPersistent(false);
            }
            instance.markActive(thread);
            int i = 0;
            Vector vector = new Vector();
            // Header fields are read by index until getHeaderFieldKey returns null. Set-Cookie
            // values are collected in a list without duplicates because a reply can carry several,
            // while the reply Hashtable would keep only the last one.
            while (true) {
                String headerFieldKey = this.httpConnection.getHeaderFieldKey(i);
                if (headerFieldKey == null) {
                    break;
                }
                String lowerCase = headerFieldKey.toLowerCase();
                String headerField = this.httpConnection.getHeaderField(i);
                i++;
                if ("set-cookie".equals(lowerCase)) {
                    if (!vector.contains(headerField)) {
                        vector.addElement(headerField);
                    }
                } else {
                    reply.put(lowerCase, headerField);
                }
            }
            storeCookies(vector);
            // Apart from sendStream, which runs only in mode 2, this is the only place that fills
            // pendingRequests, so in mode 1 the entry added here is the one handleResponse takes
            // first.
            if (reply.get("e_result") != null) {
                this.pendingRequests.addLast(hashtable);
                // For retrieve_file, handleResponse reads the body through httpReader, which is
                // why the reader and the connection are released only after it returns.
                handleResponse(reply);
            } else {
                instance.unmark(thread);
                this.httpReader = null;
                if (this.httpConnection != null) {
                    try {
                        this.httpConnection.close();
                    } catch (IOException e) {
                    }
                    this.httpConnection = null;
                }
                return false;
            }
        } catch (IOException unused) {
            // IO and permission failures release the connection and any open output stream the
            // same way, then report failure so the caller can recover.
            instance.unmark(thread);
            this.httpReader = null;
            if (openOutputStream != null) {
                try {
                    openOutputStream.close();
                } catch (IOException e) {
                }
            }
            if (this.httpConnection != null) {
                try {
                    this.httpConnection.close();
                } catch (IOException e) {
                }
                this.httpConnection = null;
            }
            return false;
        } catch (SecurityException unused) {
            instance.unmark(thread);
            this.httpReader = null;
            if (openOutputStream != null) {
                try {
                    openOutputStream.close();
                } catch (IOException e) {
                }
            }
            if (this.httpConnection != null) {
                try {
                    this.httpConnection.close();
                } catch (IOException e) {
                }
                this.httpConnection = null;
            }
            return false;
        } catch (Throwable th) {
            // Any other Throwable gets the same cleanup and is then rethrown unchanged.
            instance.unmark(thread);
            this.httpReader = null;
            if (openOutputStream != null) {
                try {
                    openOutputStream.close();
                } catch (IOException e) {
                }
            }
            if (this.httpConnection != null) {
                try {
                    this.httpConnection.close();
                } catch (IOException e) {
                }
                this.httpConnection = null;
            }
            throw th;
        }
        // Reached only after a reply was handled; the per-request reader and connection are always
        // discarded, because every POST opens a new connection.
        instance.unmark(thread);
        this.httpReader = null;
        if (this.httpConnection != null) {
            try {
                this.httpConnection.close();
            } catch (IOException e) {
            }
            this.httpConnection = null;
        }
        return true;
    }

    /**
     * Walks the list from last to first, so when two headers set the same name, the earlier one is
     * applied last and wins. Each value is cut at ';' (character 59) to drop attributes, and split
     * at the first '=' (character 61). A name must be non-empty, and it is lowercased and trimmed.
     * A value of "deleted" removes the cookie. Example: "SID=abc; Path=/" stores key "sid" with
     * value "abc".
     */
    private static void storeCookies(Vector vector) {
        for (int size = vector.size() - 1; size >= 0; size--) {
            String str = (String) vector.elementAt(size);
            int indexOf = str.indexOf(59);
            if (indexOf >= 0) {
                str = str.substring(0, indexOf);
            }
            int equalsIndex = str.indexOf(61);
            if (equalsIndex > 0) {
                String lowerCase = str.substring(0, equalsIndex).toLowerCase().trim();
                String substring = str.substring(equalsIndex + 1);
                if ("deleted".equals(substring.trim())) {
                    cookies.remove(lowerCase);
                } else {
                    cookies.put(lowerCase, substring);
                }
            }
        }
    }

    /**
     * Joins every cookie as name=value separated by ';' with no space, in the Hashtable's
     * iteration order; for example, {sid=abc, lang=en} can produce "sid=abc;lang=en". It returns
     * "" when no cookies are held.
     */
    private static String cookieHeader() {
        if (cookies.isEmpty()) {
            return "";
        }
        StringBuffer stringBuffer = new StringBuffer();
        Enumeration keys = cookies.keys();
        Object nextElement = keys.nextElement();
        stringBuffer.append(nextElement);
        stringBuffer.append('=');
        stringBuffer.append(cookies.get(nextElement));
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            stringBuffer.append(';');
            stringBuffer.append(key);
            stringBuffer.append('=');
            stringBuffer.append(cookies.get(key));
        }
        return stringBuffer.toString();
    }

    /**
     * Writes one request as a single line of key=encoded-value; fields to the mode 2 socket,
     * ending with a newline, and records it in pendingRequests as awaiting a reply. It returns
     * false without queuing anything when there is no open connection, and it withdraws the
     * pending entry if the write fails.
     */
    private boolean sendStream(Hashtable request) {
        int stale;
        this.callback.resumeScreen();
        if (this.streamReader == null) {
            stale = 1;
        } else {
            // The stream counts as stale when there is no reader, or when more than 10000 ms have
            // passed since its last activity.
            stale = System.currentTimeMillis() - this.streamReader.getLastActivity() > 10000 ? 1 : 0;
        }
        // A stale stream starts the reply timer unless one is already running or the action is in
        // this excluded list; requests in the list never trigger the 20 second recovery in
        // pollLoop.
        if (getIdleSince() == -1 && stale != 0 && !request.get("e_action").equals("ea_login") && !request.get("e_action").equals("get_contacts") && !request.get("e_action").equals("ea_get_profile") && !request.get("e_action").equals("logout") && !request.get("e_action").equals("check") && !request.get("e_action").equals("send_file") && !request.get("e_action").equals("set_picture") && !request.get("e_action").equals("ea_create")) {
            setIdleSince(System.currentTimeMillis());
        }
        if (!this.connected) {
            return false;
        }
        // The request is recorded before writing, so a reply that arrives while the write is still
        // in progress can find it.
        this.pendingRequests.addLast(request);
        try {
            if (!(this.serverTime == null || this.serverTime.equals(""))) {
                request.put("e_time", this.serverTime);
            }
            if (!cookies.isEmpty()) {
                // In socket mode the cookies go out as a field named "Cookie" inside the line
                // itself.
                request.put("Cookie", cookieHeader());
            }
            ProgressListener progressListener = null;
            synchronized (this) {
                progressListener = this.fileSender;
            }
            Enumeration keys = request.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                Object value = request.get(key);
                if (value instanceof LockedValue) {
                    LockedValue lockedValue = (LockedValue) value;
                    String text = (String) lockedValue.getValue();
                    lockedValue.clear();
                    System.gc();
                    value = text;
                }
                // A field with no upload listener, or one other than e_data, gets its trailing ';'
                // here; the upload path relies on writeChunked to write that ';'.
                if (progressListener == null || !key.equals("e_data")) {
                    this.outputStream.write(new StringBuffer().append(key).append("=").append(UrlCodec.urlEncode((String) value)).append(";").toString().getBytes());
                } else {
                    System.gc();
                    StringBuffer stringBuffer = new StringBuffer();
                    stringBuffer.append(key).append("=").append(UrlCodec.urlEncode((String) value));
                    byte[] bytes = stringBuffer.toString().getBytes();
                    System.gc();
                    writeChunked(bytes, this.outputStream, true);
                }
            }
            this.outputStream.write("\n".getBytes());
            this.outputStream.flush();
            return true;
        } catch (IOException unused) {
            // Removes the entry added above, so a request that failed to write is never matched
            // against a later reply.
            this.pendingRequests.removeLast();
            return false;
        }
    }

    // Writes the payload in ten parts, reporting progress after each part.
    private void writeChunked(byte[] data, OutputStream out, boolean streamField) throws IOException {
        // Each part is data.length / 10 bytes, and the last part takes the remainder. Example: 105
        // bytes give nine parts of 10 and a last part of 15. Below 10 bytes every early part is
        // empty and all bytes go in the last one. A listener must be set, because every pass
        // reports to it.
        int length = data.length / 10;
        for (int i = 0; i < 10; i++) {
            int partLength = i == 9 ? data.length - (length * 9) : length;
            // An abort is honoured only on the socket stream field and never before the first part
            // is written; the listener is cancelled and the remaining parts are skipped.
            if (this.abortRequested && streamField && i > 0) {
                this.fileSender.cancel();
                break;
            }
            out.write(data, i * length, partLength);
            // Progress is reported as 10, 20 … 100, after each part is written.
            this.fileSender.setProgress((i + 1) * 10);
            // In HTTP mode the thread is attached to the connection again after every part.
            if (this.mode == 1) {
                ConnectionManager.getInstance().attach(Thread.currentThread(), this.httpConnection);
            }
        }
        if (streamField) {
            out.write(";".getBytes());
        }
        // finish is skipped only when a socket upload was aborted, because that path has already
        // called cancel.
        if (!this.abortRequested || !streamField) {
            this.fileSender.finish();
        }
        // Both fields are cleared after every chunked write, aborted or not, so the next upload
        // needs a new listener.
        this.abortRequested = false;
        this.fileSender = null;
    }

    /**
     * Makes sendStream refuse writes until openConnection succeeds again; it does not close the
     * socket.
     */
    public final synchronized void markDisconnected() {
        this.connected = false;
    }

    /**
     * Closes any previous socket, clears the reply timer, then opens the stream connection and its
     * reader and writer. connected becomes true only when all three open without an IOException or
     * SecurityException.
     */
    private void openConnection(String str) {
        close();
        setIdleSince(-1);
        try {
            Connection open = Connector.open(str);
            this.connection = open;
            this.streamReader = new StreamReader(((StreamConnection) open).openInputStream(), this, null);
            this.streamReader.setPersistent(true);
            this.outputStream = ((StreamConnection) this.connection).openOutputStream();
        } catch (IOException unused) {
            this.connected = false;
            return;
        } catch (SecurityException unused) {
            this.connected = false;
            return;
        }
        this.connected = true;
    }

    /**
     * Removes the oldest pending request and dispatches on its "e_action", comparing the reply's
     * "e_result" with "OK". Failures on many actions clear the reply timer and notify the
     * callback. It then applies a single set-cookie entry from the reply and adopts the reply's
     * "e_time" while serverTime is still empty. The reply must contain "e_result", and a pending
     * request must exist.
     */
    public final void handleResponse(Hashtable hashtable) {
        UserAccount accountManager;
        Hashtable request = (Hashtable) this.pendingRequests.removeFirst();
        // Any successful reply, and any reply at all to a recover request, stops the 20 second
        // recovery timer.
        if (hashtable.get("e_result").equals("OK") || request.get("e_action").equals("recover")) {
            setIdleSince(-1);
        }
        if (request.get("e_action").equals("ea_login") || request.get("e_action").equals("ea_create")) {
            SettingsStore settings = this.app.getSettings();
            // A phone UUID from the server is stored and saved only when none has been saved yet.
            if (settings.getPhoneUuid() == null) {
                String str = (String) hashtable.get("e_phone_uuid");
                if (str != null) {
                    settings.setPhoneUuid(str);
                    settings.saveSettings();
                }
            }
            this.app.clearReconnecting(false);
            if (hashtable.get("e_result").equals("OK")) {
                this.loggedIn = true;
                synchronized (this) {
                    loginHash = (String) hashtable.get("e_hash");
                }
            }
            if (request.get("e_network").equals("MASTER")) {
                if (hashtable.get("e_result").equals("OK")) {
                    if (hashtable.containsKey("e_hash")) {
                        this.app.updateSessionHash((String) hashtable.get("e_hash"));
                    }
                    // Banners stay active unless the reply says "e_paid" is "true".
                    this.app.getBanners().setActive(!"true".equals((String) hashtable.get("e_paid")));
                } else {
                    setIdleSince(-1);
                    String error = (String) hashtable.get("e_error");
                    if (request.get("e_action").equals("ea_login")) {
                        boolean invalid = false;
                        if ("MASTER_INVALID".equals(hashtable.get("e_code"))) {
                            invalid = true;
                        }
                        boolean retried = false;
                        // A failed master login is retried once by sending a new login, unless the
                        // code is MASTER_INVALID or the account is already busy; the busy flag
                        // keeps this from looping. In every other case the failure is reported
                        // through onLoginInvalidated.
                        if (!invalid && !(accountManager = this.app.getCurrentAccount()).isBusy()) {
                            accountManager.setBusy(true);
                            loginRequest(accountManager);
                            retried = true;
                        }
                        if (!retried) {
                            this.app.onLoginInvalidated(invalid, error);
                        }
                    } else if (request.get("e_action").equals("ea_create")) {
                        StringBuffer message = new StringBuffer().append("KO_");
                        message.append(error);
                        this.callback.onLoginError(message.toString());
                    }
                }
            } else {
                Network network = Network.findNetwork((String) request.get("e_network"));
                Contact contact = this.app.findSession((String) request.get("e_user"), network);
                if (!hashtable.get("e_result").equals("OK")) {
                    this.callback.signOut(contact, false);
                }
            }
        } else if (request.get("e_action").equals("check")) {
            // The host and port are stored even when the result is not OK, and they are stored
            // under the sendQueue lock so that notifyAll wakes sendCheck waiting for them.
            synchronized (this.sendQueue) {
                this.serverHost = (String) hashtable.get("e_server");
                this.serverPort = (String) hashtable.get("e_port");
                this.sendQueue.notifyAll();
            }
            if (hashtable.get("e_result").equals("OK")) {
                String status = (String) hashtable.get("e_status");
                String warning = (String) hashtable.get("e_error");
                this.app.setPendingUpdate("true".equals((String) hashtable.get("e_updateavailable")));
                synchronized (this) {
                    this.updateUrl = (String) hashtable.get("e_update");
                }
                // Status "1" shows the warning only when one was sent; status "2" always shows it,
                // with the flag set to true.
                if (status.equals("1")) {
                    if (warning != null) {
                        this.callback.showWarning(warning, false);
                    }
                } else if (status.equals("2")) {
                    this.callback.showWarning(warning, true);
                }
            }
        } else if (request.get("e_action").equals("recover")) {
            if (!hashtable.get("e_result").equals("OK")) {
                this.callback.onRelogin();
            }
        } else if (request.get("e_action").equals("poll")) {
            if (!hashtable.get("e_result").equals("OK")) {
                this.callback.showWarning((String) hashtable.get("e_error"), true);
            }
        } else if (request.get("e_action").equals("proxy")) {
            if (hashtable.get("e_result").equals("OK")) {
                // The proxied body follows on the socket; the reader is told to take exactly
                // "e_length" bytes and tag them with the url.
                int parseInt = Integer.parseInt((String) hashtable.get("e_length"));
                String url = (String) request.get("e_url");
                Hashtable info = new Hashtable();
                info.put("url", url);
                info.put("command", "proxy");
                this.streamReader.readPayload(parseInt, info);
            } else {
                setIdleSince(-1);
            }
        } else if (request.get("e_action").equals("retrieve_file")) {
            if (hashtable.get("e_result").equals("OK")) {
                String url = (String) request.get("e_url");
                Hashtable info = new Hashtable();
                info.put("url", url);
                info.put("command", "retrieve_file");
                // In HTTP mode the file body is read through the per-request reader, using the
                // HTTP content-length; in socket mode the shared stream is used with the server's
                // "e_length".
                if (this.mode == 1) {
                    this.httpReader.readPayload(Integer.parseInt((String) hashtable.get("content-length")), info);
                    this.httpReader.setPersistent(false);
                } else {
                    this.streamReader.readPayload(Integer.parseInt((String) hashtable.get("e_length")), info);
                }
            } else {
                setIdleSince(-1);
                Preferences instance = Preferences.getInstance();
                StringBuffer message = new StringBuffer().append(instance.getText("%TXT_REC_FAILED%")).append(": ");
                message.append((String) hashtable.get("e_error"));
                this.callback.showWarning(message.toString(), false);
                Hashtable info = new Hashtable();
                info.put("url", (String) request.get("e_url"));
                this.callback.updateFileUrl(info);
            }
        } else if (request.get("e_action").equals("get_banner")) {
            if (hashtable.get("e_result").equals("OK")) {
                String timeout = (String) hashtable.get("e_timeout");
                String bannerId = (String) hashtable.get("e_banner_id");
                this.app.getBanners().setRefreshInterval(Integer.parseInt(timeout));
                this.app.getBanners().registerBannerId(bannerId);
            } else {
                this.app.getBanners().registerBannerId((String) null);
                setIdleSince(-1);
            }
        } else if (request.get("e_action").equals("send_file")) {
            if (!hashtable.get("e_result").equals("OK")) {
                setIdleSince(-1);
                Preferences preferences = Preferences.getInstance();
                String error = (String) hashtable.get("e_error");
                // A size mismatch cancels the compose screen quietly; every other upload error is
                // shown with its text.
                if (!"FILE_TRANSFER_SIZE_MISMATCH".equals(error)) {
                    StringBuffer message = new StringBuffer().append(preferences.getText("%TXT_SEND_FAILED%")).append(": ");
                    message.append(error);
                    this.callback.onSendError(message.toString());
                } else {
                    this.callback.cancelCompose();
                }
            } else {
                this.callback.hideCompose();
            }
        } else if (request.get("e_action").equals("add_contact")) {
            if (!hashtable.get("e_result").equals("OK")) {
                setIdleSince(-1);
                this.callback.onInvalidBuddy((String) hashtable.get("e_error"));
            }
        } else if (request.get("e_action").equals("request_survey")) {
            if (hashtable.get("e_result").equals("OK")) {
                boolean equals = "true".equals((String) hashtable.get("e_enabled"));
                if (equals) {
                    this.app.setSurvey((String) hashtable.get("e_url"), (String) hashtable.get("e_name"));
                }
            } else {
                setIdleSince(-1);
            }
        } else if (request.get("e_action").equals("request_dyk")) {
            if (hashtable.get("e_result").equals("OK")) {
                this.callback.showTip((String) hashtable.get("e_dyk"));
            } else {
                setIdleSince(-1);
            }
        } else if (request.get("e_action").equals("network_support")) {
            if (hashtable.get("e_result").equals("OK")) {
                this.callback.applyNetworks((String) hashtable.get("e_networks"));
            } else {
                this.callback.applyNetworks(null);
                setIdleSince(-1);
            }
        } else if (request.get("e_action").equals("enable_lifestream")) {
            if (hashtable.get("e_result").equals("OK")) {
                this.app.getLifestream().refresh();
            } else {
                setIdleSince(-1);
            }
        } else if (request.get("e_action").equals("ea_remove_login")) {
            // After a successful removal, the view returns to the accounts panel only when the
            // edit_presence form is open, and the settings are saved.
            if ("OK".equals(hashtable.get("e_result")) && this.app.getScreenManager().isInSettingsForm("edit_presence")) {
                this.app.getScreenManager().showSettingsPanel("settings_accounts", "settings_accounts_main");
                MessengerApp.getInstance().getSettings().saveSettings();
            }
        } else if (request.get("e_action").equals("comment")) {
            if ("OK".equals(hashtable.get("e_result"))) {
                Notification notification = new Notification("modal_comment_posted", Preferences.getInstance().getText("%TXT_COMMENT_POSTED%"), "Success", this.app.getCommandHandler(), null, this.app.getScreenManager().getOverlayMenu());
                this.app.getScreenManager().getOverlayMenu().show(notification);
            }
        } else if (request.get("e_action").equals("post_message")) {
            if ("OK".equals(hashtable.get("e_result"))) {
                Notification notification2 = new Notification("modal_comment_posted", Preferences.getInstance().getText("%TXT_LIFESTREAM_POSTED%"), "Success", this.app.getCommandHandler(), null, this.app.getScreenManager().getOverlayMenu());
                this.app.getScreenManager().getOverlayMenu().show(notification2);
            }
        } else if (request.get("e_action").equals("targeting")) {
            if ("OK".equals(hashtable.get("e_result"))) {
                this.callback.resetSettings();
            }
        } else if (request.get("e_action").equals("login") && "OK".equals(hashtable.get("e_result"))) {
            this.loggedIn = true;
        }
        // Handles a single set-cookie entry the same way storeCookies does, but under this
        // object's lock.
        String cookie = (String) hashtable.get("set-cookie");
        if (cookie != null) {
            int indexOf = cookie.indexOf(59);
            if (indexOf >= 0) {
                cookie = cookie.substring(0, indexOf);
            }
            int equalsIndex = cookie.indexOf(61);
            if (equalsIndex > 0) {
                String lowerCase = cookie.substring(0, equalsIndex).toLowerCase().trim();
                String substring = cookie.substring(equalsIndex + 1);
                synchronized (this) {
                    if ("deleted".equals(substring.trim())) {
                        cookies.remove(lowerCase);
                    } else {
                        cookies.put(lowerCase, substring);
                    }
                }
            }
        }
        synchronized (this) {
            String time = (String) hashtable.get("e_time");
            // The reply's time is taken only while serverTime is still ""; later updates come from
            // handleIncoming.
            if (!(time == null || !this.serverTime.equals(""))) {
                this.serverTime = time;
            }
        }
    }

    /**
     * Passes a payload read by a stream reader, together with its url and command tags, to the
     * callback.
     */
    public final void forwardBytes(byte[] bArr, Hashtable hashtable) {
        this.callback.handleFileResponse(bArr, hashtable);
    }

    /**
     * Asks the bootstrap server which dispatch host and port to use. In mode 1 this is a single
     * POST to base, and success means a reply was handled. In mode 2 it opens a socket to
     * socketBase, sends the request, waits for handleResponse to set serverHost, and then closes
     * that socket. The result is false when the send fails or no host arrives in time.
     */
    private boolean sendCheck() {
        Hashtable hashtable = new Hashtable();
        hashtable.put("e_action", "check");
        hashtable.put("e_version", "J2ME2");
        addClientInfo(hashtable);
        // The username is included only when an account exists and no reconnect is in progress.
        if (!(this.app.getCurrentAccount() == null || this.app.isReconnecting())) {
            hashtable.put("e_user", this.app.getCurrentAccount().getUsername());
        }
        hashtable.put("e_network", "MASTER");
        boolean serverFound = false;
        if (this.mode == 1) {
            serverFound = postRequest(hashtable, base);
        } else {
            openConnection(socketBase);
            serverFound = sendStream(hashtable);
            if (serverFound) {
                long start = System.currentTimeMillis();
                long waited = 0;
                synchronized (this.sendQueue) {
                    // The wait resumes after spurious wake-ups, each time for the time left out of
                    // 20000 ms. Example: a wake-up after 8000 ms waits 12000 more. The loop stops
                    // early on closing or once 19500 ms have passed.
                    while (!this.closing && this.serverHost == null && waited < 19500) {
                        try {
                            this.sendQueue.wait(20000 - waited);
                        } catch (InterruptedException unused) {
                        }
                        waited = System.currentTimeMillis() - start;
                    }
                    if (this.serverHost == null) {
                        serverFound = false;
                    }
                }
            }
            close();
        }
        return serverFound;
    }

    /**
     * The session starts only after the check, and it falls back to resume or log off when the
     * check fails.
     */
    public final void run() {
        runSession(sendCheck());
    }

    /**
     * Runs a new session on the calling thread, skipping the check and reusing the host and port
     * already known, with the retry count raised by one and the poll backoff reset.
     */
    public final void reconnect() {
        setRetryCount(getRetryCount() + 1);
        this.pollTimeout = 2000;
        runSession(true);
    }

    /**
     * Builds the dispatch URLs, opens the socket in mode 2, queues a handshake and runs pollLoop
     * until it returns. When no server was found, mode 2 asks the callback to resume and mode 1
     * logs off, but neither happens when closing was already set. The method always ends by
     * closing the socket, setting done and then closing, so enqueue refuses anything queued
     * afterwards.
     */
    private void runSession(boolean serverFound) {
        boolean resumeSession = false;
        boolean logOff = false;
        if (serverFound) {
            String socketUrl = null;
            String dispatchUrl = null;
            // The host and port are read under the same lock that handleResponse uses to write
            // them.
            synchronized (this.sendQueue) {
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append("socket://").append(this.serverHost).append(":").append(this.serverPort);
                socketUrl = stringBuffer.toString();
                StringBuffer stringBuffer2 = new StringBuffer();
                stringBuffer2.append("http://").append(this.serverHost).append("/dispatch");
                dispatchUrl = stringBuffer2.toString();
            }
            if (this.mode == 2 && !this.closing) {
                openConnection(socketUrl);
            }
            // The handshake, with protocol string "2.19", is appended behind anything already
            // queued.
            enqueue(handshakeRequest("2.19"));
            pollLoop(dispatchUrl, socketUrl);
        } else if (this.mode == 2) {
            resumeSession = true;
        } else if (this.mode == 1) {
            logOff = true;
        }
        close();
        this.done = true;
        if (resumeSession && !this.closing) {
            this.callback.resumeSession();
        } else if (logOff && !this.closing) {
            this.callback.logOff();
        }
        this.closing = true;
    }

    /**
     * Each pass may add a poll or a ping, recovers a stalled socket session, waits for work, and
     * then sends the head of the queue without removing it until the send succeeds. It returns
     * only when closing is set and the queue is empty, so queued requests still drain after
     * stop(false).
     */
    private void pollLoop(String dispatchUrl, String socketUrl) {
        boolean pollDue = false;
        long lastPing = System.currentTimeMillis();
        while (true) {
            if (!this.closing || !this.sendQueue.isEmpty()) {
                Hashtable request = null;
                if (pollDue) {
                    Hashtable poll = new Hashtable();
                    poll.put("e_action", "poll");
                    poll.put("e_format", "EMF");
                    poll.put("e_timeout", "5000");
                    String time = this.serverTime;
                    // A poll sends "0" as its time until the server has supplied one.
                    poll.put("e_time", time != null && !time.equals("") ? time : "0");
                    enqueue(poll);
                    pollDue = false;
                }
                long now = System.currentTimeMillis();
                // A ping is due after 60 seconds with an empty queue, or at once when an incoming
                // line asked for one. Only mode 2 actually sends it, but both modes reset the
                // timer.
                if ((now - lastPing >= 60000 && this.sendQueue.isEmpty()) || this.pingRequested) {
                    if (this.mode == 2) {
                        Hashtable ping = new Hashtable();
                        ping.put("e_action", "ping");
                        enqueue(ping);
                    }
                    lastPing = now;
                    this.pingRequested = false;
                }
                if (this.mode == 2) {
                    long idleStart = getIdleSince();
                    boolean streamQuiet = this.streamReader == null || System.currentTimeMillis() - this.streamReader.getLastActivity() > 5000;
                    // Recovery starts when a reply has been awaited for more than 20000 ms and the
                    // stream has been quiet for more than 5000 ms. Example: waiting since 0 and
                    // last activity at 15000 gives recovery at 21000. Unanswered requests are then
                    // queued again behind the recover and handshake requests.
                    if (idleStart != -1 && now - idleStart > 20000 && streamQuiet) {
                        recover(socketUrl);
                        while (!this.pendingRequests.isEmpty()) {
                            enqueue((Hashtable) this.pendingRequests.removeFirst());
                        }
                    }
                }
                synchronized (this.sendQueue) {
                    if (this.closing && this.sendQueue.isEmpty()) {
                        return;
                    }
                    // Peeked, not removed, so a request whose send fails stays at the head and is
                    // retried after recovery.
                    if (this.sendQueue.size() > 0) {
                        request = (Hashtable) this.sendQueue.peekFirst();
                    } else if (this.mode == 1 && this.loggedIn) {
                        try {
                            this.sendQueue.wait((long) this.pollTimeout);
                        } catch (InterruptedException unused) {
                        }
                        if (this.pollTimeout < 40000) {
                            this.pollTimeout += 5000;
                        }
                        pollDue = true;
                    } else {
                        try {
                            // Otherwise the loop waits 20000 ms, or until enqueue, stop or
                            // clearQueue notifies it.
                            this.sendQueue.wait((long) Math.min(60000, 20000));
                        } catch (InterruptedException unused) {
                        }
                    }
                }
                // While suspended, nothing is sent and the request stays queued; the loop checks
                // again every 3 seconds.
                if (isSuspended()) {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException unused) {
                    }
                } else {
                    if (request != null) {
                        boolean sent = false;
                        if (this.mode == 1) {
                            sent = postRequest(request, dispatchUrl);
                        } else {
                            sent = sendStream(request);
                        }
                        // A success removes the head and, if a reconnect was under way, reports it
                        // once and resets the retry count.
                        if (sent) {
                            synchronized (this.sendQueue) {
                                if (!this.sendQueue.isEmpty()) {
                                    this.sendQueue.removeFirst();
                                }
                            }
                            if (getRetryCount() > 0) {
                                if (this.wakePending) {
                                    this.callback.onReconnected();
                                    this.wakePending = false;
                                }
                                setRetryCount(0);
                            }
                        } else {
                            // A failed send triggers recovery, and all pending requests are
                            // dropped because no replies will come for them; the failed request
                            // itself stays queued behind the recover requests.
                            recover(socketUrl);
                            this.pendingRequests.clear();
                        }
                    }
                }
            } else {
                return;
            }
        }
    }

    /**
     * Does nothing while closing. Without a login hash it only pauses for 7 seconds. With a hash,
     * the first retry queues a handshake followed by a recover request at the front of the queue,
     * using the saved credentials. Every retry then reopens the socket in mode 2, or resets the
     * poll backoff in mode 1, and pauses 7 seconds before the loop continues.
     */
    private void recover(String socketUrl) {
        if (!this.closing) {
            if (loginHash != null) {
                setRetryCount(getRetryCount() + 1);
                if (getRetryCount() == 1) {
                    Hashtable hashtable = null;
                    synchronized (this) {
                        Hashtable request = new Hashtable();
                        request.put("e_action", "recover");
                        request.put("e_hash", loginHash);
                        request.put("e_network", loginNetwork);
                        request.put("e_time", this.serverTime);
                        request.put("e_user", loginUser);
                        request.put("e_password", loginPassword);
                        hashtable = request;
                    }
                    // addFirst is called twice, so the handshake ends up ahead of the recover
                    // request.
                    this.sendQueue.addFirst(hashtable);
                    this.sendQueue.addFirst(handshakeRequest("2.19"));
                }
                if (this.mode == 2) {
                    openConnection(socketUrl);
                } else {
                    this.pollTimeout = 2000;
                }
            }
            try {
                Thread.sleep(7000);
            } catch (InterruptedException unused) {
            }
        }
    }

    /**
     * On networks where isNotMsnProtocol is true, "on" or "off" is queued at once. On others, any
     * running TypingTask is aborted, and a new one is started with the request only when typing
     * begins, so stopping just aborts the task.
     */
    public final void sendTyping(ChatEntry chatEntry, boolean typing) {
        Hashtable hashtable = new Hashtable();
        hashtable.put("e_action", "typing");
        hashtable.put("e_hash", chatEntry.getContact().getHash());
        hashtable.put("e_user", chatEntry.getAddress());
        hashtable.put("e_network", chatEntry.getContact().getNetwork().toString().toUpperCase());
        if (chatEntry.getContact().getNetwork().isNotMsnProtocol()) {
            hashtable.put("e_mode", typing ? "on" : "off");
            enqueue(hashtable);
            return;
        }
        if (this.typingTask != null) {
            this.typingTask.abort();
            this.typingTask = null;
        }
        if (typing) {
            this.typingTask = new TypingTask(this, hashtable);
            this.typingTask.start();
        }
    }

    public final void sendTargeting(int age, String gender, int rating) {
        Hashtable hashtable = new Hashtable();
        hashtable.put("e_action", "targeting");
        hashtable.put("e_gender", gender);
        hashtable.put("e_age", String.valueOf(age));
        hashtable.put("e_ratings", String.valueOf(rating));
        enqueue(hashtable);
    }

    /**
     * Aborting is supported only for socket uploads in progress; writeChunked acts on the flag at
     * its next part.
     */
    public final boolean abortUpload() {
        if (this.fileSender == null || this.mode != 2) {
            return false;
        }
        this.abortRequested = true;
        return true;
    }

    /**
     * Applies only to MSN-protocol rooms. It shares the single typingTask with sendTyping, so a
     * room's typing task and a contact's typing task replace each other.
     */
    public final void sendRoomTyping(ChatSession chatRoom, boolean typing) {
        if (chatRoom.getContact().getNetwork().isMsnProtocol()) {
            Hashtable hashtable = new Hashtable();
            hashtable.put("e_action", "typing_room");
            hashtable.put("e_hash", chatRoom.getContact().getHash());
            hashtable.put("e_room", chatRoom.getId());
            hashtable.put("e_network", chatRoom.getContact().getNetwork().toString().toUpperCase());
            if (this.typingTask != null) {
                this.typingTask.abort();
                this.typingTask = null;
            }
            if (typing) {
                this.typingTask = new TypingTask(this, hashtable);
                this.typingTask.start();
            }
        }
    }

    private static Hashtable handshakeRequest(String str) {
        Hashtable hashtable = new Hashtable();
        hashtable.put("e_action", "handshake");
        hashtable.put("e_protocol", str);
        return hashtable;
    }

    /**
     * Clears all cookies so the login starts a fresh session, asks for hidden or online status
     * from the account setting, and saves the credentials statically for recover before queuing.
     * The request is returned to the caller.
     */
    public final Hashtable loginRequest(UserAccount accountManager) {
        cookies.clear();
        Hashtable hashtable = new Hashtable();
        hashtable.put("e_action", "ea_login");
        hashtable.put("e_user", accountManager.getUsername());
        hashtable.put("e_password", accountManager.getPassword());
        hashtable.put("e_version", "J2ME2");
        hashtable.put("e_status", accountManager.isLoginHidden() ? "HDN" : "NLN");
        hashtable.put("e_network", "MASTER");
        hashtable.put("e_service", Network.getEnabledNames());
        hashtable.put("e_authlogin", "true");
        addClientInfo(hashtable);
        String phoneUuid = this.app.getSettings().getPhoneUuid();
        if (phoneUuid != null) {
            hashtable.put("e_phone_uuid", phoneUuid);
        }
        synchronized (this) {
            loginUser = accountManager.getUsername();
            loginPassword = accountManager.getPassword();
            loginNetwork = "MASTER";
        }
        enqueue(hashtable);
        return hashtable;
    }

    public final void enableLifestream(Contact contact, boolean enabled, int limit) {
        Hashtable hashtable = new Hashtable();
        hashtable.put("e_action", "enable_lifestream");
        hashtable.put("e_hash", contact.getHash());
        hashtable.put("e_network", contact.getNetwork().toString().toUpperCase());
        hashtable.put("e_enabled", enabled ? "1" : "0");
        hashtable.put("e_format", "xml");
        hashtable.put("e_lifestream_types", "txt");
        hashtable.put("e_limit", String.valueOf(limit));
        enqueue(hashtable);
    }

    public final void comment(Contact contact, String entryId, String text) {
        Hashtable hashtable = new Hashtable();
        hashtable.put("e_action", "comment");
        hashtable.put("e_hash", contact.getHash());
        hashtable.put("e_network", contact.getNetwork().toString().toUpperCase());
        hashtable.put("e_comment", text);
        hashtable.put("e_entry", entryId);
        enqueue(hashtable);
    }

    public final void like(Contact contact, String entryId, boolean liked) {
        Hashtable hashtable = new Hashtable();
        hashtable.put("e_action", "like");
        hashtable.put("e_hash", contact.getHash());
        hashtable.put("e_network", contact.getNetwork().toString().toUpperCase());
        hashtable.put("e_entry", entryId);
        hashtable.put("e_enabled", liked ? "1" : "0");
        enqueue(hashtable);
    }

    public final void postMessage(Contact contact, String str) {
        Hashtable hashtable = new Hashtable();
        hashtable.put("e_action", "post_message");
        hashtable.put("e_hash", contact.getHash());
        hashtable.put("e_network", contact.getNetwork().toString().toUpperCase());
        hashtable.put("e_message", str);
        enqueue(hashtable);
    }

    /**
     * Signs one contact's network in through the master session, sending that network's name as
     * the service.
     */
    public final void loginNetworkRequest(Contact contact, Presence status) {
        Hashtable hashtable = new Hashtable();
        hashtable.put("e_action", "ea_login_network");
        hashtable.put("e_status", status.getCode());
        hashtable.put("e_user", contact.getUsername());
        hashtable.put("e_service", contact.getNetwork().toString().toUpperCase());
        hashtable.put("e_version", "J2ME2");
        addClientInfo(hashtable);
        hashtable.put("e_network", "MASTER");
        enqueue(hashtable);
    }

    /**
     * The network is put twice with the same value; Facebook Connect networks also get
     * e_authlogin.
     */
    public final void loginAccount(Contact contact, Presence status, boolean z) {
        Hashtable hashtable = new Hashtable();
        hashtable.put("e_action", "login");
        hashtable.put("e_user", contact.getUsername());
        hashtable.put("e_service", Network.getEnabledNames());
        hashtable.put("e_password", contact.getPassword());
        hashtable.put("e_network", contact.getNetwork().toString().toUpperCase());
        hashtable.put("e_version", "J2ME2");
        hashtable.put("e_status", status.getCode());
        hashtable.put("e_encoding", "plaintext");
        hashtable.put("e_login_all", "1");
        if (contact.getNetwork().isFbConnect()) {
            hashtable.put("e_authlogin", "true");
        }
        addClientInfo(hashtable);
        hashtable.put("e_network", contact.getNetwork().toString().toUpperCase());
        enqueue(hashtable);
    }

    public final void surveyRequest(UserAccount accountManager) {
        Hashtable hashtable = new Hashtable();
        hashtable.put("e_action", "request_survey");
        hashtable.put("e_version", "J2ME2");
        hashtable.put("e_locale", this.app.getSettings().getLocale().replace('_', '-'));
        hashtable.put("e_hash", accountManager.getSessionHash());
        hashtable.put("e_network", "MASTER");
        addClientInfo(hashtable);
        enqueue(hashtable);
    }

    /**
     * Both the build and the front-end version fields are filled from MIDlet-Version.
     */
    private void addClientInfo(Hashtable hashtable) {
        hashtable.put("e_device", this.deviceName);
        hashtable.put("e_operator", this.operatorName);
        hashtable.put("e_build", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
        hashtable.put("e_feversion", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
    }

    public final Hashtable networkSupportRequest() {
        Hashtable hashtable = new Hashtable();
        hashtable.put("e_action", "network_support");
        hashtable.put("e_version", "J2ME2");
        addClientInfo(hashtable);
        hashtable.put("e_network", "MASTER");
        enqueue(hashtable);
        return hashtable;
    }

    public final Hashtable dykRequest() {
        Hashtable hashtable = new Hashtable();
        hashtable.put("e_action", "request_dyk");
        hashtable.put("e_version", "J2ME2");
        addClientInfo(hashtable);
        hashtable.put("e_locale", this.app.getSettings().getLocale().replace('_', '-'));
        enqueue(hashtable);
        return hashtable;
    }

    /**
     * Nothing is sent for a disabled contact or one without a session hash.
     */
    public final void logoutAccount(Contact contact) {
        if (contact.isEnabled() && contact.getHash() != null && !contact.getHash().equals("")) {
            Hashtable hashtable = new Hashtable();
            hashtable.put("e_action", "logout");
            hashtable.put("e_hash", contact.getHash());
            hashtable.put("e_network", contact.getNetwork().toString().toUpperCase());
            enqueue(hashtable);
        }
    }

    public final void logoutMaster() {
        Hashtable hashtable = new Hashtable();
        hashtable.put("e_action", "logout");
        hashtable.put("e_network", "MASTER");
        enqueue(hashtable);
    }

    public final void featureLog(UserAccount accountManager, String str) {
        Hashtable hashtable = new Hashtable();
        hashtable.put("e_action", "feature_log");
        hashtable.put("e_log", str);
        hashtable.put("e_version", "J2ME2");
        hashtable.put("e_network", "MASTER");
        hashtable.put("e_hash", accountManager.getSessionHash());
        enqueue(hashtable);
    }

    /**
     * Saves the credentials for recover just as loginRequest does, but leaves the existing cookies
     * in place.
     */
    public final Hashtable createAccountRequest(UserAccount accountManager) {
        Hashtable hashtable = new Hashtable();
        hashtable.put("e_action", "ea_create");
        hashtable.put("e_user", accountManager.getUsername());
        hashtable.put("e_password", accountManager.getPassword());
        hashtable.put("e_network", "MASTER");
        hashtable.put("e_email", accountManager.getEmail());
        hashtable.put("e_gender", String.valueOf(accountManager.getGender()));
        hashtable.put("e_dob", accountManager.getBirthDate());
        hashtable.put("e_terms", "true");
        hashtable.put("e_newsletter", accountManager.isNewsletter() ? "true" : "false");
        hashtable.put("e_version", "J2ME2");
        addClientInfo(hashtable);
        String phoneUuid = this.app.getSettings().getPhoneUuid();
        if (phoneUuid != null) {
            hashtable.put("e_phone_uuid", phoneUuid);
        }
        synchronized (this) {
            loginUser = accountManager.getUsername();
            loginPassword = accountManager.getPassword();
            loginNetwork = "MASTER";
        }
        enqueue(hashtable);
        return hashtable;
    }

    /**
     * The contact is registered with the app under its network key as soon as the request is
     * queued, before any reply arrives.
     */
    public final void addLoginRequest(Contact contact, UserAccount accountManager) {
        Hashtable hashtable = new Hashtable();
        hashtable.put("e_action", "ea_add_login");
        hashtable.put("e_network", "MASTER");
        hashtable.put("e_user", contact.getUsername());
        hashtable.put("e_password", contact.getPassword());
        hashtable.put("e_service", contact.getNetwork().toString().toUpperCase());
        hashtable.put("e_initial", contact.getPresence().getCode());
        hashtable.put("e_signin", "true");
        hashtable.put("e_version", "J2ME2");
        addClientInfo(hashtable);
        hashtable.put("e_hash", accountManager.getSessionHash());
        if (contact.getNetwork().isFbConnect()) {
            hashtable.put("e_authlogin", "true");
        }
        enqueue(hashtable);
        this.app.putSessionByKey(contact.getNetworkKey(), contact.getUsername(), contact);
    }

    /**
     * A new username is sent only when one is given, and the password only when it is non-empty.
     */
    public final void updateLoginRequest(Contact contact, UserAccount accountManager, String str) {
        Hashtable hashtable = new Hashtable();
        hashtable.put("e_action", "ea_update_login");
        hashtable.put("e_network", "MASTER");
        hashtable.put("e_user", contact.getUsername());
        if (str != null) {
            hashtable.put("e_newuser", str);
        }
        if (!(contact.getPassword() == null || contact.getPassword().equals(""))) {
            hashtable.put("e_password", contact.getPassword());
        }
        hashtable.put("e_service", contact.getNetwork().toString().toUpperCase());
        hashtable.put("e_signin", contact.isAutoSignIn() ? "true" : "false");
        hashtable.put("e_hash", accountManager.getSessionHash());
        if (contact.getNetwork().isFbConnect()) {
            hashtable.put("e_authlogin", "true");
        }
        enqueue(hashtable);
    }

    /**
     * Only the fields flagged as changed are sent; an email is also left out when it is null.
     */
    public final void updateProfileRequest(UserAccount accountManager, boolean emailChanged, boolean passwordChanged, boolean newsletterChanged) {
        Hashtable hashtable = new Hashtable();
        hashtable.put("e_action", "ea_update_profile");
        hashtable.put("e_network", "MASTER");
        if (passwordChanged) {
            hashtable.put("e_password", accountManager.getPassword());
        }
        if (emailChanged && accountManager.getEmail() != null) {
            hashtable.put("e_email", accountManager.getEmail());
        }
        if (newsletterChanged) {
            hashtable.put("e_newsletter", accountManager.isNewsletter() ? "true" : "false");
        }
        enqueue(hashtable);
    }

    public final void removeLoginRequest(Contact contact) {
        Hashtable hashtable = new Hashtable();
        hashtable.put("e_action", "ea_remove_login");
        hashtable.put("e_network", "MASTER");
        hashtable.put("e_user", contact.getUsername());
        hashtable.put("e_service", contact.getNetwork().toString().toUpperCase());
        enqueue(hashtable);
    }

    public final void getProfileRequest() {
        Hashtable hashtable = new Hashtable();
        hashtable.put("e_action", "ea_get_profile");
        hashtable.put("e_network", "MASTER");
        enqueue(hashtable);
    }

    /**
     * A null or empty screen value sends nothing.
     */
    public final void screenRequest(Contact contact, String str) {
        if (str != null && str.length() > 0) {
            Hashtable hashtable = new Hashtable();
            hashtable.put("e_action", "screen");
            hashtable.put("e_screen", str);
            hashtable.put("e_hash", contact.getHash());
            hashtable.put("e_network", contact.getNetwork().toString().toUpperCase());
            enqueue(hashtable);
        }
    }

    public final void saveProfileRequest(UserAccount accountManager, String str) {
        Hashtable hashtable = new Hashtable();
        hashtable.put("e_action", "save_profile");
        hashtable.put("e_profile", str);
        hashtable.put("e_network", "MASTER");
        hashtable.put("e_hash", accountManager.getSessionHash());
        enqueue(hashtable);
    }

    public final void statusRequest(UserAccount accountManager) {
        Hashtable hashtable = new Hashtable();
        hashtable.put("e_action", "status");
        hashtable.put("e_status", accountManager.getPresence().getCode());
        hashtable.put("e_message", accountManager.getAwayMessage(false));
        hashtable.put("e_network", "MASTER");
        hashtable.put("e_hash", accountManager.getSessionHash());
        enqueue(hashtable);
    }

    /**
     * The message is blanked for OFFLINE, and e_busy is "true" only for the status_busy style.
     */
    public final void statusMessageRequest(Contact contact, Presence status, String str) {
        Hashtable hashtable = new Hashtable();
        hashtable.put("e_action", "status");
        hashtable.put("e_status", status.getCode());
        hashtable.put("e_network", contact.getNetwork().toString().toUpperCase());
        hashtable.put("e_hash", contact.getHash());
        hashtable.put("e_message", status == Presence.OFFLINE ? "" : str);
        hashtable.put("e_busy", status.getStyleName().equals("status_busy") ? "true" : "false");
        enqueue(hashtable);
    }

    public final void inviteContactRequest(Contact contact, String room, String user, String message) {
        Hashtable hashtable = new Hashtable();
        hashtable.put("e_action", "invite_contact");
        hashtable.put("e_user", user);
        hashtable.put("e_room", room);
        hashtable.put("e_message", message);
        hashtable.put("e_hash", contact.getHash());
        hashtable.put("e_network", contact.getNetwork().toString().toUpperCase());
        enqueue(hashtable);
    }

    public final void addContactRequest(Contact contact, String user, String group) {
        Hashtable hashtable = new Hashtable();
        hashtable.put("e_action", "add_contact");
        hashtable.put("e_user", user);
        hashtable.put("e_group", group);
        hashtable.put("e_hash", contact.getHash());
        hashtable.put("e_network", contact.getNetwork().toString().toUpperCase());
        enqueue(hashtable);
    }

    public final void deleteContactRequest(ChatEntry chatEntry) {
        Hashtable hashtable = new Hashtable();
        hashtable.put("e_action", "delete_contact");
        hashtable.put("e_user", chatEntry.getAddress());
        hashtable.put("e_network", chatEntry.getContact().getNetwork().toString().toUpperCase());
        hashtable.put("e_hash", chatEntry.getContact().getHash());
        enqueue(hashtable);
    }

    /**
     * Accepting with add=false sends a block, and accepting with add=true sends no block.
     */
    public final void acceptContactRequest(Contact contact, String user, boolean add) {
        Hashtable hashtable = new Hashtable();
        hashtable.put("e_action", "accept_contact");
        hashtable.put("e_user", user);
        hashtable.put("e_add", add ? "true" : "false");
        hashtable.put("e_block", add ? "false" : "true");
        hashtable.put("e_network", contact.getNetwork().toString().toUpperCase());
        hashtable.put("e_hash", contact.getHash());
        enqueue(hashtable);
    }

    /**
     * The action follows the entry's current flag: an entry already marked blocked sends
     * block_contact, otherwise unblock_contact.
     */
    public final void blockContactRequest(ChatEntry chatEntry) {
        Hashtable hashtable = new Hashtable();
        hashtable.put("e_action", chatEntry.isBlocked() ? "block_contact" : "unblock_contact");
        hashtable.put("e_user", chatEntry.getAddress());
        hashtable.put("e_network", chatEntry.getContact().getNetwork().toString().toUpperCase());
        hashtable.put("e_hash", chatEntry.getContact().getHash());
        enqueue(hashtable);
    }

    /**
     * Chat sessions with an id are treated as rooms; one without an id buzzes its single peer.
     */
    public final void buzzRequest(ChatSession chatRoom) {
        Hashtable hashtable = new Hashtable();
        if (chatRoom.getId() != null) {
            hashtable.put("e_action", "buzz_room");
            hashtable.put("e_room", chatRoom.getId());
        } else {
            hashtable.put("e_action", "buzz");
            hashtable.put("e_user", chatRoom.getPeerId());
        }
        hashtable.put("e_network", chatRoom.getContact().getNetwork().toString().toUpperCase());
        hashtable.put("e_hash", chatRoom.getContact().getHash());
        enqueue(hashtable);
    }

    public final void requestPicture(ChatEntry chatEntry) {
        Hashtable hashtable = new Hashtable();
        hashtable.put("e_action", "request_picture");
        hashtable.put("e_user", chatEntry.getAddress());
        hashtable.put("e_network", chatEntry.getContact().getNetwork().toString().toUpperCase());
        hashtable.put("e_hash", chatEntry.getContact().getHash());
        enqueue(hashtable);
    }

    /**
     * Slot 1 marks the banner for the logout area, and type 0 leaves e_type out entirely.
     */
    public final void bannerRequest(int width, int height, String format, int type, int slot) {
        Hashtable hashtable = new Hashtable();
        hashtable.put("e_action", "get_banner");
        hashtable.put("e_width", String.valueOf(width));
        hashtable.put("e_height", String.valueOf(height));
        hashtable.put("e_format", format);
        hashtable.put("e_version", "J2ME2");
        addClientInfo(hashtable);
        if (this.userAgent != null) {
            hashtable.put("e_user-agent", this.userAgent);
        }
        if (slot == 1) {
            hashtable.put("e_area", "logout");
        }
        if (type != 0) {
            hashtable.put("e_type", String.valueOf(type));
        }
        enqueue(hashtable);
    }

    /**
     * Replaces the raw bytes in the LockedValue with their base64 text, so postRequest or
     * sendStream unwraps and clears it again when sending; each gc call frees the larger copy
     * before the next one is made.
     */
    public final void setPictureRequest(LockedValue lockedValue) {
        Hashtable hashtable = new Hashtable();
        System.gc();
        byte[] encode = Base64.encode((byte[]) lockedValue.getValue());
        lockedValue.clear();
        System.gc();
        lockedValue.setValue(new String(encode));
        hashtable.put("e_action", "set_picture");
        hashtable.put("e_network", "MASTER");
        hashtable.put("e_data", lockedValue);
        enqueue(hashtable);
    }

    /**
     * The listener is stored first so the sender can pick it up when this request reaches the
     * head. e_length is the length of the base64 text, not of the raw file.
     */
    public final void sendFileRequest(LockedValue lockedValue, ChatEntry chatEntry, ProgressListener progressListener) {
        synchronized (this) {
            this.fileSender = progressListener;
        }
        System.gc();
        byte[] encode = Base64.encode((byte[]) lockedValue.getValue());
        lockedValue.clear();
        System.gc();
        int length = encode.length;
        lockedValue.setValue(new String(encode));
        Hashtable hashtable = new Hashtable();
        hashtable.put("e_action", "send_file");
        hashtable.put("e_file", "image.jpg");
        hashtable.put("e_user", chatEntry.getAddress());
        hashtable.put("e_network", chatEntry.getContact().getNetwork().toString().toUpperCase());
        hashtable.put("e_hash", chatEntry.getContact().getHash());
        hashtable.put("e_length", String.valueOf(length));
        hashtable.put("e_data", lockedValue);
        enqueue(hashtable);
    }

    public final void retrieveFileRequest(String url, String user, int maxSize, String format) {
        Hashtable hashtable = new Hashtable();
        hashtable.put("e_action", "retrieve_file");
        hashtable.put("e_url", url);
        hashtable.put("e_user", user);
        hashtable.put("e_max", String.valueOf(maxSize));
        hashtable.put("e_format", format);
        hashtable.put("e_network", "MASTER");
        enqueue(hashtable);
    }

    /**
     * e_data is sent empty; the body of the reply is read by the proxy branch of handleResponse.
     */
    public final void proxyRequest(String str) {
        Hashtable hashtable = new Hashtable();
        hashtable.put("e_action", "proxy");
        hashtable.put("e_url", str);
        hashtable.put("e_data", "");
        enqueue(hashtable);
    }

    /**
     * A session with an id sends a room message; one without an id sends a direct message to its
     * peer.
     */
    public final void sendRoomMessage(ChatSession chatRoom, String str) {
        Hashtable hashtable = new Hashtable();
        if (chatRoom.getId() != null) {
            hashtable.put("e_action", "send_message_room");
            hashtable.put("e_room", chatRoom.getId());
        } else {
            hashtable.put("e_action", "send_message");
            hashtable.put("e_user", chatRoom.getPeerId());
        }
        hashtable.put("e_message", str);
        hashtable.put("e_network", chatRoom.getContact().getNetwork().toString().toUpperCase());
        hashtable.put("e_hash", chatRoom.getContact().getHash());
        enqueue(hashtable);
    }

    public final void sendMessage(ChatEntry chatEntry, String str) {
        Hashtable hashtable = new Hashtable();
        hashtable.put("e_action", "send_message");
        hashtable.put("e_user", chatEntry.getAddress());
        hashtable.put("e_message", str);
        hashtable.put("e_network", chatEntry.getContact().getNetwork().toString().toUpperCase());
        hashtable.put("e_hash", chatEntry.getContact().getHash());
        enqueue(hashtable);
    }

    public final void leaveRoom(ChatSession chatRoom) {
        Hashtable hashtable = new Hashtable();
        if (chatRoom.getId() != null) {
            hashtable.put("e_action", "leave_room");
            hashtable.put("e_room", chatRoom.getId());
        } else {
            hashtable.put("e_action", "leave");
            hashtable.put("e_user", chatRoom.getPeerId());
        }
        hashtable.put("e_network", chatRoom.getContact().getNetwork().toString().toUpperCase());
        hashtable.put("e_hash", chatRoom.getContact().getHash());
        enqueue(hashtable);
    }

    public final void acceptInvitation(Contact contact, String str) {
        Hashtable hashtable = new Hashtable();
        hashtable.put("e_room", str);
        hashtable.put("e_action", "accept_invitation");
        hashtable.put("e_network", contact.getNetwork().toString().toUpperCase());
        hashtable.put("e_hash", contact.getHash());
        enqueue(hashtable);
    }

    public final void declineInvitation(Contact contact, String str) {
        Hashtable hashtable = new Hashtable();
        hashtable.put("e_room", str);
        hashtable.put("e_action", "decline_invitation");
        hashtable.put("e_network", contact.getNetwork().toString().toUpperCase());
        hashtable.put("e_hash", contact.getHash());
        hashtable.put("e_message", "Declined.");
        enqueue(hashtable);
    }

    /**
     * Parses one server line into five colon-separated fields: a numeric type, the server time,
     * two values passed to handleCommand, and key=value pairs. A line is skipped unless it has
     * exactly four colons. Each parsed line updates serverTime, resets the poll backoff and,
     * except for type 21, asks for a ping.
     */
    public final void handleIncoming(String str) {
        if (str != null) {
            this.callback.pauseScreen();
            int i = 0;
            for (int i2 = 0; i2 < str.length(); i2++) {
                if (str.charAt(i2) == ':') {
                    i++;
                }
            }
            if (i == 4) {
                // Five colon-separated fields; the last one holds key=value pairs separated by ';'.
                String[] split = new String[5];
                int start = 0;
                for (int i2 = 0; i2 < split.length; i2++) {
                    int end = str.indexOf(':', start);
                    if (end < 0) {
                        end = str.length();
                    }
                    split[i2] = start < end ? str.substring(start, end) : "";
                    start = end + 1;
                }
                this.headers = new Hashtable();
                int pos = 0;
                // The pair loop stops within two characters of the end. Example: "k=v;m=w" has
                // length 7, so it reads k=v from position 0 and m=w from position 4, then stops at
                // 8.
                while (pos < split[4].length() - 2) {
                    int indexOf = split[4].indexOf(';', pos);
                    if (indexOf < 0) {
                        indexOf = split[4].length();
                    }
                    int equalsIndex = split[4].indexOf('=', pos);
                    String substring = split[4].substring(pos, equalsIndex);
                    // Each value is url-decoded and then has backticks turned into apostrophes; a
                    // pair with no '=' before the next ';' gets an empty value.
                    this.headers.put(substring, UrlCodec.urlDecode(equalsIndex < indexOf ? split[4].substring(equalsIndex + 1, indexOf) : "").replace('`', '\''));
                    pos = indexOf + 1;
                }
                synchronized (this) {
                    this.serverTime = split[1];
                    this.pollTimeout = 2000;
                }
                int parseInt = Integer.parseInt(split[0]);
                if (parseInt == 36) {
                    // Type 36 carries further lines as base64 in its "content" value.
                    String str2 = (String) this.headers.get("content");
                    if (str2 != null) {
                        // The decoded bytes are read through DecodingStream with the first UTF-8
                        // spelling the platform accepts, falling back to the default encoding.
                        // Each newline-terminated line is parsed again by this method, and a
                        // trailing piece is parsed only when it is longer than 5 characters.
                        byte[] decode = Base64.decode(str2.getBytes());
                        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(decode);
                        InputStreamReader inputStreamReader = null;
                        try {
                            DecodingStream decodingStream = new DecodingStream(byteArrayInputStream);
                            String[] encodings = {"UTF-8", "utf-8", "UTF8", "utf8"};
                            int k = 0;
                            while (true) {
                                if (k >= encodings.length) {
                                    break;
                                }
                                try {
                                    inputStreamReader = new InputStreamReader(decodingStream, encodings[k]);
                                    break;
                                } catch (UnsupportedEncodingException unused) {
                                    k++;
                                }
                            }
                            if (inputStreamReader == null) {
                                inputStreamReader = new InputStreamReader(decodingStream);
                            }
                            StringBuffer stringBuffer = new StringBuffer(100);
                            while (true) {
                                int read = inputStreamReader.read();
                                if (read == -1) {
                                    break;
                                }
                                if (((char) read) != '\n') {
                                    stringBuffer.append((char) read);
                                } else {
                                    handleIncoming(stringBuffer.toString());
                                    stringBuffer = new StringBuffer(100);
                                }
                            }
                            if (stringBuffer.length() > 5) {
                                handleIncoming(stringBuffer.toString());
                            }
                        } catch (IOException e) {
                        } finally {
                            if (inputStreamReader != null) {
                                try {
                                    inputStreamReader.close();
                                } catch (IOException e) {
                                }
                            }
                            try {
                                byteArrayInputStream.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                } else {
                    this.callback.handleCommand(parseInt, split[2], split[3], this.headers);
                }
                if (parseInt != 21) {
                    this.pingRequested = true;
                }
            }
        }
    }

    public final boolean enqueue(Hashtable hashtable) {
        // While a reconnect is under way, any request other than ping, logout or typing tells the
        // callback, and marks that onReconnected is owed after the next successful send.
        if (getRetryCount() > 0 && !((String) hashtable.get("e_action")).equals("ping") && !((String) hashtable.get("e_action")).equals("logout") && !((String) hashtable.get("e_action")).equals("typing")) {
            this.callback.onReconnecting();
            synchronized (this) {
                this.wakePending = true;
            }
        }
        synchronized (this.sendQueue) {
            // Returns false once closing is set; otherwise it appends the request and wakes
            // pollLoop.
            if (this.closing) {
                return false;
            }
            this.sendQueue.addLast(hashtable);
            this.sendQueue.notifyAll();
            return true;
        }
    }

    /**
     * With discardQueued false, pollLoop sends what is already queued and then returns; with true,
     * it returns at its next check.
     */
    public final void stop(boolean discardQueued) {
        synchronized (this.sendQueue) {
            if (discardQueued) {
                this.sendQueue.clear();
            }
            this.closing = true;
            this.sendQueue.notifyAll();
        }
    }

    public final void clearQueue() {
        synchronized (this.sendQueue) {
            this.sendQueue.clear();
            this.sendQueue.notifyAll();
        }
    }

    public final Hashtable peekRequest() {
        Hashtable hashtable;
        synchronized (this.sendQueue) {
            hashtable = (Hashtable) this.sendQueue.peekFirst();
        }
        return hashtable;
    }

    /**
     * Shuts down the socket reader before closing its streams, and leaves every field null with
     * connected false, even when a close throws.
     */
    private void close() {
        StreamReader reader = this.streamReader;
        if (reader != null) {
            reader.shutdown(false);
        }
        this.streamReader = null;
        try {
            if (this.outputStream != null) {
                this.outputStream.close();
            }
        } catch (IOException unused) {
        }
        this.outputStream = null;
        try {
            if (this.connection != null) {
                this.connection.close();
            }
        } catch (IOException unused) {
        }
        this.connection = null;
        this.connected = false;
    }

    public final synchronized boolean isDone() {
        return this.done;
    }

    public final int getMode() {
        return this.mode;
    }

    public final synchronized String getUpdateUrl() {
        return this.updateUrl;
    }

    private synchronized boolean isSuspended() {
        return this.suspended;
    }

    public final synchronized void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    private synchronized void setRetryCount(int i) {
        this.retryCount = i;
    }

    private synchronized int getRetryCount() {
        return this.retryCount;
    }

    private synchronized long getIdleSince() {
        return this.idleSince;
    }

    private synchronized void setIdleSince(long since) {
        this.idleSince = since;
    }

    public final String getServerHost() {
        return this.serverHost;
    }

    public final String getServerPort() {
        return this.serverPort;
    }

    public final String getServerTime() {
        return this.serverTime;
    }

    /**
     * Public, so it can be called again: it rebuilds the HTTP and socket base URLs from
     * ServerConfig and drops every cookie.
     */
    public static void initStatics() {
        pendingLogin = null;
        serverConfig = ServerConfig.getInstance();
        base = new StringBuffer().append("http://").append(serverConfig.getServerAddress(false)).toString();
        socketBase = new StringBuffer().append("socket://").append(serverConfig.getServerAddress(true)).toString();
        cookies = new Hashtable();
    }
}
