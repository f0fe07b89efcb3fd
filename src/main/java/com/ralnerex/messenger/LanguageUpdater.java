/*
 * Fetches language data over HTTP. loadMatrix reads the list of available languages into two
 * parallel vectors, and downloadLanguage fetches one language file, filters and cleans its entries
 * and stores them in the record store. Both parse the stream one character at a time, skip
 * everything up to a "**start**" marker and split the rest into entries. A shared generation
 * counter, abortCount, is bumped by each of these calls and by abort(); a parse that finds the
 * counter changed stops without saving or reporting. The static initializer runs initStatics, so
 * baseUrl and the encodings are set before either call, and loadMatrix appends whatever setQuery
 * last built.
 */
package com.ralnerex.messenger;

import app.ui.ComposeResult;
import app.ui.ProgressListener;
import app.ui.RecordStoreUtil;
import app.ui.ServerConfig;
import app.ui.Static;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class LanguageUpdater {
    /**
     * Generation number. Each run keeps the value it set and compares it again at every entry end,
     * so any later increment makes the earlier run stop.
     */
    private int abortCount;
    private String query;
    /**
     * Filled by loadMatrix in step with fileNames: element i here is the display name whose file
     * is element i there. Entries are only ever appended.
     */
    private final Vector names;
    private final Vector fileNames;
    /**
     * Prefix for every request URL, set by initStatics; the file name, or "matrix.php" plus the
     * query, is appended to it directly.
     */
    public static String baseUrl;
    /**
     * Charset names tried in order when wrapping the response stream; the first one the platform
     * accepts is used, and the platform default if none is.
     */
    private static String[] encodings;

    public LanguageUpdater() {
        this.abortCount = 0;
        this.query = "";
        this.names = new Vector();
        this.fileNames = new Vector();
    }

    /**
     * Makes any running parse stale at its next entry end: downloadLanguage then saves and reports
     * nothing, and loadMatrix returns normally with the names it had already collected.
     */
    public final synchronized void abort() {
        ++this.abortCount;
    }

    // True once a newer download or an abort has replaced the one started with the given count.
    private synchronized boolean isStale(int n) {
        return this.abortCount != n;
    }

    public final Vector getNames() {
        // Returns the field itself, so callers see what later loadMatrix calls add.
        return this.names;
    }

    public final Vector getFileNames() {
        return this.fileNames;
    }

    /**
     * Streams the file at baseUrl plus fileName and keeps only "%TXT" entries. It saves them only when
     * the download was not replaced, at least 25 entries were kept and the record store write
     * succeeds. fileName must have at least five characters, because its first five become the stored
     * language, e.g. "de_DE" from "de_DE.txt".
     */
    public final void downloadLanguage(final CommandHandler handler, final String fileName, final ProgressListener progressListener) {
        // Probed first so the content length the server reports can be checked against it.
        final int freeSpace = RecordStoreUtil.probeFreeSpace();
        int abortCount;
        synchronized (this) {
            // Claiming a new generation here makes any earlier download or loadMatrix still
            // running go stale.
            abortCount = ++this.abortCount;
        }
        HttpConnection httpConnection = null;
        InputStream openInputStream = null;
        InputStreamReader inputStreamReader = null;
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int lineCount = 0;
        progressListener.setProgress(0);
        try {
            try {
                httpConnection = (HttpConnection)Connector.open(LanguageUpdater.baseUrl + fileName);
                httpConnection.setRequestMethod("GET");
                openInputStream = httpConnection.openInputStream();
                // getLength gives -1 when the server sends no length, which keeps the progress at
                // 0. A length above freeSpace ends with result code 23, and the finally block
                // still closes the stream and connection.
                final int length = (int)httpConnection.getLength();
                if (length > freeSpace) {
                    handler.handleEvent(new ComposeResult(null, 23, null));
                    return;
                }
                // Stays null when no listed charset works; kept entries are then written back with
                // the platform default encoding as well.
                String encoding = null;
                for (int i = 0; i < LanguageUpdater.encodings.length; ++i) {
                    try {
                        inputStreamReader = new InputStreamReader(openInputStream, LanguageUpdater.encodings[i]);
                    }
                    catch (UnsupportedEncodingException ex) {
                        continue;
                    }
                    encoding = LanguageUpdater.encodings[i];
                    break;
                }
                if (inputStreamReader == null) {
                    inputStreamReader = new InputStreamReader(openInputStream);
                }
                int bytesRead = 0;
                final StringBuffer sb = new StringBuffer();
                // Becomes 1 once the text read so far contains "**start**"; nothing before the
                // marker is kept.
                int started = 0;
                // Set by a '=' that follows at least two '%' characters, that is once a key like
                // %TXT_X%= is complete. From then on a space can also end the entry.
                int hasValue = 0;
                // One character of lookahead, where -1 means nothing is buffered. If the lookahead
                // itself hit end of stream, the next read just returns -1 again.
                int pending = -1;
                int percentCount = 0;
                int ch;
                do {
                    if (pending != -1) {
                        ch = pending;
                        pending = -1;
                    }
                    else {
                        ch = inputStreamReader.read();
                    }
                    // End of stream (-1) also counts as one byte.
                    bytesRead += utf8Length(ch);
                    // Example: 512 of 2048 bytes gives 25. The min keeps a length that is too
                    // small from pushing the value past 100.
                    progressListener.setProgress(length > 0 ? Math.min(100, bytesRead * 100 / length) : 0);
                    // A line break, end of stream or, once a value has started, a space is only a
                    // candidate end; the lookahead below decides.
                    if (started != 0 && (ch == 10 || ch == 13 || ch == -1 || (ch == 32 && hasValue != 0))) {
                        // Leaving here sends no event; the finally block still closes everything.
                        if (this.isStale(abortCount)) {
                            return;
                        }
                        // An entry only ends where the next character starts a new '%' key or the stream ends.
                        if (ch != -1 && (pending = inputStreamReader.read()) != 37) {
                            // Not an end: the break or space stays in the value, so values can
                            // span lines, and the lookahead character is processed as the next
                            // one.
                            sb.append((char)ch);
                        }
                        else {
                            // Example: "%TXT_OK%=<b>Yes</b>" becomes "%TXT_OK%=\nYes\n", because
                            // tags are dropped and each '>' leaves a newline.
                            final String entry = stripMarkup(sb.toString());
                            // Entries without "%TXT" are dropped and not counted.
                            if (entry.indexOf("%TXT") != -1) {
                                if (encoding != null) {
                                    byteArrayOutputStream.write(entry.getBytes(encoding));
                                }
                                else {
                                    byteArrayOutputStream.write(entry.getBytes());
                                }
                                // The last entry, ended by end of stream, gets no trailing
                                // newline.
                                if (ch != -1) {
                                    byteArrayOutputStream.write(10);
                                }
                                ++lineCount;
                            }
                            sb.delete(0, sb.length());
                            percentCount = 0;
                            hasValue = 0;
                        }
                    }
                    else {
                        if (started == 0) {
                            // The check runs before the current character is appended, so the
                            // marker is found one character late and that character becomes the
                            // first one in the buffer.
                            if (sb.toString().indexOf("**start**") != -1) {
                                sb.delete(0, sb.length());
                                started = 1;
                            }
                        }
                        else if ((char)ch == '%') {
                            ++percentCount;
                        }
                        else if (percentCount >= 2 && (char)ch == '=') {
                            hasValue = 1;
                        }
                        sb.append((char)ch);
                    }
                } while (ch != -1);
            }
            catch (IOException ex) {
                // Read or connection failures and a SecurityException both report result code 22.
                handler.handleEvent(new ComposeResult(null, 22, null));
                return;
            }
            catch (SecurityException ex) {
                handler.handleEvent(new ComposeResult(null, 22, null));
                return;
            }
        }
        finally {
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                }
                catch (IOException ex) {}
            }
            if (openInputStream != null) {
                try {
                    openInputStream.close();
                }
                catch (Exception ex) {}
            }
            if (httpConnection != null) {
                try {
                    httpConnection.close();
                }
                catch (Exception ex) {}
            }
        }
        // A stale run ends here without any event; only the current generation saves and reports.
        if (!this.isStale(abortCount)) {
            final Preferences preferences = Preferences.getInstance();
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            try {
                byteArrayOutputStream.close();
            }
            catch (IOException ex) {}
            // Fewer than 25 kept entries counts as a failure (code 22), and the stored language is
            // left unchanged.
            if (lineCount >= 25) {
                // A successful write stores the flag, build number and language, refreshes the
                // screen and sends code 21; a failed write sends code 22.
                if (RecordStoreUtil.saveRecords("language.txt", byteArray)) {
                    preferences.setFlag("language.txt", true);
                    final SettingsStore settings = MessengerApp.getInstance().getSettings();
                    // Integer.parseInt throws NumberFormatException if the "build" value is not a
                    // decimal number, which ends the method before any event is sent.
                    settings.setBuildNumber(Integer.parseInt(Preferences.getInstance().getValue("build")));
                    settings.setLanguage(fileName.substring(0, 5));
                    settings.saveSettings();
                    preferences.setLanguage(settings.getLanguage());
                    MessengerApp.getInstance().refreshScreen();
                    handler.handleEvent(new ComposeResult(null, 21, null));
                }
                else {
                    handler.handleEvent(new ComposeResult(null, 22, null));
                }
            }
            else {
                handler.handleEvent(new ComposeResult(null, 22, null));
            }
        }
    }

    // Rough count of bytes the character takes, used for the progress estimate.
    private static int utf8Length(final int n) {
        // Up to 126 counts 1, up to 2046 counts 2 and up to 65534 counts 3. Only 65535 counts 4,
        // because read() returns nothing higher.
        if (n < 127) {
            return 1;
        }
        if (n < 2047) {
            return 2;
        }
        if (n < 65535) {
            return 3;
        }
        return 4;
    }

    /**
     * Returns any string that contains "QT_EMPTY" unchanged. Otherwise it drops each '<' and
     * everything up to the next '>', writes a newline for every '>', and turns "&apos;" into an
     * apostrophe. A '<' that is never closed drops the rest of the string.
     */
    private static String stripMarkup(final String s) {
        if (s.indexOf("QT_EMPTY") != -1) {
            return s;
        }
        boolean outsideTag = true;
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); ++i) {
            final char c = s.charAt(i);
            if (c == '<') {
                outsideTag = false;
            }
            else if (c == '>') {
                outsideTag = true;
                sb.append('\n');
            }
            else if (outsideTag) {
                sb.append(c);
            }
        }
        String string = sb.toString();
        int index;
        // Only "&apos;" is decoded, and 6 is its length. Other entities are left as they are.
        while ((index = string.indexOf("&apos;")) != -1) {
            // The search starts again from the beginning each time. The inserted apostrophe cannot
            // form a new match, so the loop ends.
            string = string.substring(0, index) + "'" + string.substring(index + 6);
        }
        return string;
    }

    public final void setQuery(final String phone, final String version, final String left, final String right) {
        // Replaces any earlier query. The four parts are inserted as given, and each call appends
        // a new random long, so successive matrix URLs differ.
        this.query = "?phone=" + phone + "&v=" + version + "&left=" + left + "&right=" + right + "&middle=0&random=" + new Random().nextLong();
    }

    /**
     * Fetches baseUrl + "matrix.php" + query and appends every "name = xx_YY" line after the start
     * marker to names and fileNames, without clearing them first. After the finally block closes
     * everything, any exception, checked or not, leaves unchanged through rethrow.
     */
    public final void loadMatrix(final ProgressListener progressListener) throws IOException {
        try {
            int abortCount;
            HttpConnection httpConnection;
            InputStream openInputStream;
            InputStreamReader inputStreamReader;
            synchronized (this) {
                abortCount = ++this.abortCount;
                httpConnection = null;
                openInputStream = null;
                inputStreamReader = null;
            }
            try {
                httpConnection = (HttpConnection)Connector.open(LanguageUpdater.baseUrl + "matrix.php" + this.query);
                httpConnection.setRequestMethod("GET");
                openInputStream = httpConnection.openInputStream();
                for (int i = 0; i < LanguageUpdater.encodings.length; ++i) {
                    try {
                        inputStreamReader = new InputStreamReader(openInputStream, LanguageUpdater.encodings[i]);
                    }
                    catch (UnsupportedEncodingException ex) {
                        continue;
                    }
                    break;
                }
                if (inputStreamReader == null) {
                    inputStreamReader = new InputStreamReader(openInputStream);
                }
                final int length = (int)httpConnection.getLength();
                int bytesRead = 0;
                final StringBuffer sb = new StringBuffer();
                int started = 0;
                // equalsSeen means a '=' came right after a space. codeSeen means a '_' came after
                // a lowercase letter exactly four positions past that '=', as in "= de_". Both
                // must hold before a space can end the line.
                int equalsSeen = 0;
                int codeSeen = 0;
                // The index the '=' takes in the buffer, recorded before it is appended.
                int equalsPos = 0;
                int ch;
                do {
                    ch = inputStreamReader.read();
                    bytesRead += utf8Length(ch);
                    progressListener.setProgress(length > 0 ? Math.min(100, bytesRead * 100 / length) : 0);
                    // Example: "Deutsch = de_DE Francais = fr_FR" splits at the space after DE
                    // into two entries, and that space is dropped.
                    if (started != 0 && (ch == 10 || ch == 13 || ch == -1 || (ch == 32 && equalsSeen != 0 && codeSeen != 0))) {
                        // A stale run returns normally and keeps the names it had already added.
                        if (this.isStale(abortCount)) {
                            return;
                        }
                        final String string = sb.toString();
                        // Only the first '_' is checked. It needs two lowercase letters before it,
                        // two uppercase letters after it, and at least one character ahead of
                        // those letters (index above 2).
                        final int index = string.indexOf(95);
                        final int equalsIndex;
                        // Keeps "name = xx_YY" entries and stores the name with the file "xx_YY.txt".
                        if (string.indexOf(" = ") != -1 && index != -1 && index - 2 > 0 && index + 2 < string.length() && string.charAt(index - 1) >= 'a' && string.charAt(index - 2) >= 'a' && string.charAt(index - 1) <= 'z' && string.charAt(index - 2) <= 'z' && string.charAt(index + 1) >= 'A' && string.charAt(index + 2) >= 'A' && string.charAt(index + 1) <= 'Z' && string.charAt(index + 2) <= 'Z' && (equalsIndex = string.indexOf('=')) >= 0) {
                            // Example: "Deutsch = de_DE" gives the name "Deutsch" and the file
                            // "de_DE.txt"; everything after the first '=' becomes the value.
                            final String name = string.substring(0, equalsIndex).trim();
                            final String value = string.substring(equalsIndex + 1).trim();
                            this.names.addElement(name);
                            this.fileNames.addElement(value + ".txt");
                        }
                        sb.delete(0, sb.length());
                        equalsSeen = 0;
                        codeSeen = 0;
                        equalsPos = 0;
                    }
                    else {
                        if (started == 0) {
                            if (sb.toString().indexOf("**start**") != -1) {
                                sb.delete(0, sb.length());
                                started = 1;
                            }
                        }
                        else if ((char)ch == '=' && sb.charAt(sb.length() - 1) == ' ') {
                            equalsSeen = 1;
                            equalsPos = sb.length();
                        }
                        else if (equalsSeen != 0 && (char)ch == '_' && sb.charAt(sb.length() - 1) >= 'a' && sb.charAt(sb.length() - 1) <= 'z' && equalsPos == sb.length() - 4) {
                            codeSeen = 1;
                        }
                        sb.append((char)ch);
                    }
                } while (ch != -1);
            }
            finally {
                if (inputStreamReader != null) {
                    try {
                        inputStreamReader.close();
                    }
                    catch (IOException ex) {}
                }
                if (openInputStream != null) {
                    try {
                        openInputStream.close();
                    }
                    catch (IOException ex) {}
                }
                if (httpConnection != null) {
                    try {
                        httpConnection.close();
                    }
                    catch (IOException ex) {}
                }
            }
        }
        catch (final Throwable thrown) {
            // rethrow never returns; writing it as a throw only tells the compiler that this path
            // ends here.
            throw rethrow(thrown);
        }
    }

    public final boolean hasQuery() {
        // False until setQuery has run, because the constructor leaves the query empty.
        return this.query != null && this.query.length() > 0;
    }

    public static void initStatics() {
        // Both fields are assigned again on every call.
        baseUrl = ServerConfig.getInstance().getResourceUrl() + "/languages/2.3/";
        LanguageUpdater.encodings = new String[] { "UTF-8", "utf-8", "UTF8", "utf8" };
    }

    // Lets checked exceptions pass through without a throws clause.
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        // Runs initStatics when the class loads, so baseUrl and the encodings are set before the
        // first download.
        Static.regClass(16);
        initStatics();
    }
}
