package com.ralnerex.messenger;

import app.ui.RecordStoreUtil;
import app.ui.ServerConfig;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One .eep pack of icons and emoticons. A pack starts with its index: an int count, then per
 * entry the name (UTF), the text an emoticon is typed as (UTF, "" for a plain icon) and the
 * offset (int) of its image entry, which LazyImage reads: UTF descriptor, int length, PNG bytes.
 * A pack named after a network ("msnxtrapack.eep") belongs to that network; the others are shared.
 */
public final class RecordCache {
    // Every loaded pack, in load order.
    private static final Vector packs = new Vector();
    private final String path;
    private final Network network;
    private final Hashtable images = new Hashtable();
    private final Hashtable texts = new Hashtable();

    private RecordCache(final String path, final Network network) {
        this.path = path;
        this.network = network;
    }

    /** Loads a pack from the jar or the record store; loading a path again replaces its pack. */
    public static void loadResource(final String path, final boolean fromStore) {
        Network network = Network.findNetwork(path, true);
        if (network == Network.unknown || !path.endsWith(network.getPackFileName())) {
            network = null;
        }
        final RecordCache pack = new RecordCache(path, network);
        final InputStream in = openFile(path, fromStore);
        if (in == null) {
            return;
        }
        try {
            final DataInputStream data = new DataInputStream(in);
            for (int count = data.readInt(); count > 0; --count) {
                final String name = data.readUTF();
                final String text = data.readUTF();
                pack.images.put(name, new LazyImage(path, fromStore, data.readInt()));
                if (text.length() > 0) {
                    pack.texts.put(name, text);
                }
            }
        }
        catch (IOException ex) {
            return;
        }
        finally {
            try {
                in.close();
            }
            catch (IOException ex) {}
        }
        synchronized (packs) {
            for (int i = packs.size() - 1; i >= 0; --i) {
                if (((RecordCache) packs.elementAt(i)).path.equals(path)) {
                    packs.removeElementAt(i);
                }
            }
            packs.addElement(pack);
        }
        if (network != null) {
            network.setHandler(pack);
        }
    }

    /**
     * Opens a file from the record store (the records stored under its name) or from the jar (a
     * name relative to this package). Null when it is missing.
     */
    static InputStream openFile(final String path, final boolean fromStore) {
        if (fromStore) {
            final byte[] bytes = RecordStoreUtil.loadRecords(path);
            return bytes == null ? null : new ByteArrayInputStream(bytes);
        }
        return AppMIDlet.getInstance().getClass().getResourceAsStream(path);
    }

    /**
     * The icon for a name, from the network's pack first, then from the shared packs, the latest
     * loaded first. "name.N/i" is frame i of the image "name" cut into N frames side by side.
     * Null when no pack has it.
     */
    public static Image getImage(final String name, final Network network) {
        String base = name;
        int frames = 1;
        int frame = 0;
        final int slash = name.lastIndexOf('/');
        final int dot = name.lastIndexOf('.');
        if (dot > 0 && slash > dot) {
            try {
                frames = Integer.parseInt(name.substring(dot + 1, slash));
                frame = Integer.parseInt(name.substring(slash + 1));
                base = name.substring(0, dot);
            }
            catch (NumberFormatException ex) {
                frames = 1;
            }
        }
        LazyImage entry = null;
        final Vector all = packsFor(network);
        for (int i = 0; entry == null && i < all.size(); ++i) {
            entry = (LazyImage) ((RecordCache) all.elementAt(i)).images.get(base);
        }
        final Image image = entry == null ? null : entry.getImage();
        if (image == null || frames < 2 || frame >= frames) {
            return image;
        }
        final int width = image.getWidth() / frames;
        return Image.createImage(image, frame * width, 0, width, image.getHeight(), Sprite.TRANS_NONE);
    }

    /** Drops every decoded image; each is read from its pack again when next needed. */
    static void clearImages() {
        synchronized (packs) {
            for (int i = 0; i < packs.size(); ++i) {
                final Enumeration entries = ((RecordCache) packs.elementAt(i)).images.elements();
                while (entries.hasMoreElements()) {
                    ((LazyImage) entries.nextElement()).clear();
                }
            }
        }
    }

    /** Where a pack is downloaded from. */
    public static String getPackUrl(final String packName) {
        return ServerConfig.getInstance().getResourceUrl() + "/packs/" + packName;
    }

    /** Replaces each "`i<name>`" of an emoticon in this pack with the text it is typed as. */
    public final String convert(final String message) {
        final StringBuffer sb = new StringBuffer();
        int i = 0;
        int start;
        while ((start = message.indexOf("`i", i)) != -1) {
            final int end = message.indexOf('`', start + 2);
            if (end == -1) {
                break;
            }
            final String text = (String) this.texts.get(message.substring(start + 2, end));
            sb.append(message.substring(i, start)).append(text != null ? text : message.substring(start, end + 1));
            i = end + 1;
        }
        return sb.append(message.substring(i)).toString();
    }

    // The network's own pack (if loaded) and the shared packs, the latest loaded first.
    private static Vector packsFor(final Network network) {
        final Vector result = new Vector();
        if (network != null && network.getHandler() != null) {
            result.addElement(network.getHandler());
        }
        synchronized (packs) {
            for (int i = packs.size() - 1; i >= 0; --i) {
                if (((RecordCache) packs.elementAt(i)).network == null) {
                    result.addElement(packs.elementAt(i));
                }
            }
        }
        return result;
    }

    /** The names of the emoticons a user of the network can pick, each once. */
    public static Vector getEmoticons(final Network network) {
        final Vector names = new Vector();
        final Vector all = packsFor(network);
        for (int p = 0; p < all.size(); ++p) {
            final Enumeration e = ((RecordCache) all.elementAt(p)).texts.keys();
            while (e.hasMoreElements()) {
                final Object name = e.nextElement();
                if (!names.contains(name)) {
                    names.addElement(name);
                }
            }
        }
        return names;
    }

    /** The text an emoticon is typed as, from the network's pack first; null when no pack has it. */
    public static String getText(final String name, final Network network) {
        final Vector all = packsFor(network);
        String text = null;
        for (int p = 0; text == null && p < all.size(); ++p) {
            text = (String) ((RecordCache) all.elementAt(p)).texts.get(name);
        }
        return text;
    }

    /**
     * The reverse of convert: each text an emoticon of the network is typed as becomes its
     * "`i<name>`" markup, the longest text first. Markup already in the message stays.
     */
    public static String toMarkup(final String message, final Network network) {
        final Vector all = packsFor(network);
        final StringBuffer sb = new StringBuffer();
        int i = 0;
        while (i < message.length()) {
            final int end;
            if (message.charAt(i) == '`' && (end = message.indexOf('`', i + 1)) != -1) {
                sb.append(message.substring(i, end + 1));
                i = end + 1;
                continue;
            }
            String name = null;
            int length = 0;
            for (int p = 0; p < all.size(); ++p) {
                final Hashtable texts = ((RecordCache) all.elementAt(p)).texts;
                final Enumeration e = texts.keys();
                while (e.hasMoreElements()) {
                    final String key = (String) e.nextElement();
                    final String text = (String) texts.get(key);
                    if (text.length() > length && message.startsWith(text, i)) {
                        name = key;
                        length = text.length();
                    }
                }
            }
            if (name != null) {
                sb.append("`i").append(name).append('`');
                i += length;
            }
            else {
                sb.append(message.charAt(i));
                ++i;
            }
        }
        return sb.toString();
    }
}
