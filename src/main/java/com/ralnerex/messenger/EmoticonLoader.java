package com.ralnerex.messenger;

import app.ui.ComposeListener;
import app.ui.ComposeResult;
import app.ui.RecordStoreUtil;
import app.ui.TextUtil;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Downloads a network's extra emoticon pack (RecordCache.getPackUrl) in two steps, each on a thread
 * of its own. The first download call only measures the pack against the free record store space
 * and asks the user (34, with the required and the free bytes). The next call for the same URL
 * fetches the pack, stores it in the record store under its file name, adds it to the resource
 * files loaded at each start and loads it now (31). Other results: 32 the download failed, 33 the
 * record store has no room, 35 the pack is not available. Results reach the listener as
 * ComposeResult(null, code, data).
 */
public final class EmoticonLoader {

    /** The URL the user has agreed to download, after its size was shown. */
    private String confirmedUrl;

    public final void download(final ComposeListener listener, final String url) {
        final boolean confirmed;
        synchronized (this) {
            confirmed = url != null && url.equals(confirmedUrl);
            confirmedUrl = null;
        }
        new Thread() {
            public void run() {
                load(listener, url, confirmed);
            }
        }.start();
    }

    /**
     * Requests the pack; before the user has confirmed, only measures it against the free space
     * and asks, afterwards fetches, stores and loads it.
     */
    private void load(ComposeListener listener, String url, boolean confirmed) {
        if (url == null) {
            listener.handleEvent(new ComposeResult(null, 35, null));
            return;
        }
        HttpConnection connection = null;
        byte[] pack;
        try {
            connection = (HttpConnection) Connector.open(url);
            connection.setRequestMethod(HttpConnection.GET);
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                listener.handleEvent(new ComposeResult(null, 35, null));
                return;
            }
            if (!confirmed) {
                int length = (int) connection.getLength();
                int freeSpace = RecordStoreUtil.probeFreeSpace();
                if (length > freeSpace) {
                    listener.handleEvent(new ComposeResult(null, 33, null));
                    return;
                }
                synchronized (this) {
                    confirmedUrl = url;
                }
                listener.handleEvent(new ComposeResult(null, 34, new int[] { length, freeSpace }));
                return;
            }
            pack = TextUtil.readAll(connection.openInputStream());
        } catch (IOException e) {
            listener.handleEvent(new ComposeResult(null, 32, null));
            return;
        } catch (SecurityException e) {
            listener.handleEvent(new ComposeResult(null, 32, null));
            return;
        } finally {
            close(connection);
        }
        // "http://host/packs/msnxtrapack.eep" is stored as "msnxtrapack.eep".
        String name = url.substring(url.lastIndexOf('/') + 1);
        if (!RecordStoreUtil.saveRecords(name, pack)) {
            listener.handleEvent(new ComposeResult(null, 33, null));
            return;
        }
        SettingsStore settings = MessengerApp.getInstance().getSettings();
        Vector resourceFiles = settings.getResourceFiles();
        if (!resourceFiles.contains(name)) {
            resourceFiles.addElement(name);
            settings.saveSettings();
        }
        RecordCache.loadResource(name, true);
        listener.handleEvent(new ComposeResult(null, 31, null));
    }

    private static void close(HttpConnection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException ignored) {
            }
        }
    }
}
