package com.ralnerex.messenger;

import app.ui.MainScreen;
import app.ui.SplashCanvas;
import app.ui.Static;
import app.ui.TextUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Texts, device preferences and the colour theme. Texts and preferences share one table: the
 * language files give "%TXT_KEY%" entries, prefs.txt the plain keys (build, device, fps...).
 * Text markup: "`cRRGGBB`" switches the colour, "`i<name>`" draws an icon from the loaded packs.
 */
public final class Preferences {
    public static final int COLOR_HIGHLIGHT = 0;
    public static final int COLOR_HEADER = 1;
    public static final int COLOR_BACKGROUND = 2;
    public static final int COLOR_TEXT = 3;

    // One row per colour scheme, indexed by the COLOR_ constants.
    private static final int[][] SCHEMES = {
        { 0xe96d1f, 0x1e5aa0, 0xffffff, 0x282828 },
        { 0x3c9628, 0x2d6e1e, 0xffffff, 0x282828 },
        { 0xd23c78, 0x96285a, 0xffffff, 0x282828 },
        { 0x808080, 0x333333, 0xf0f0f0, 0x000000 } };

    /** Every text and preference entry by key. */
    public static Hashtable strings;
    /** Fonts by style flag. */
    public static Hashtable fontCache;
    private static Preferences instance;
    // The language chosen by a download; null means the phone's locale.
    private static String language;

    // Files reload reads again, in load order: name and whether it comes from the record store.
    private final Vector files = new Vector();
    private final Vector listeners = new Vector();
    private int[] colors = SCHEMES[0];

    static {
        Static.regClass(12);
        initStatics();
    }

    public static synchronized Preferences getInstance() {
        if (instance == null) {
            instance = new Preferences();
        }
        return instance;
    }

    public static void initStatics() {
        strings = new Hashtable();
        fontCache = new Hashtable();
        instance = null;
        language = null;
    }

    /** The language code in use, e.g. "en-US" from the phone or "de_DE" after a download. */
    public static String getLocale() {
        String locale = language != null ? language : System.getProperty("microedition.locale");
        return locale != null && locale.length() >= 2 ? locale : "en";
    }

    /**
     * Reads "key=value" entries from a jar resource (a name relative to this class's package) or
     * from a record store. A value may span lines: an entry ends at a line break that is followed
     * by '%' or by the end. Later files override earlier ones. Returns false when the file is
     * missing.
     */
    public final boolean loadFile(final String name, final boolean fromStore) {
        final String text = read(name, fromStore);
        if (text == null) {
            return false;
        }
        parse(text, false);
        this.setFlag(name, fromStore);
        return true;
    }

    /** Registers a file for reload without reading it now. */
    public final void setFlag(final String name, final boolean fromStore) {
        for (int i = 0; i < this.files.size(); ++i) {
            if (((Object[]) this.files.elementAt(i))[0].equals(name)) {
                return;
            }
        }
        this.files.addElement(new Object[] { name, new Boolean(fromStore) });
    }

    /** Reads the device preferences, prefs.txt: one "key=value" a line. */
    public final void loadDefaults() {
        final String text = read("prefs.txt", false);
        if (text != null) {
            parse(text, true);
        }
    }

    /** Loads the preferences after the language files; fonts follow the new "fontsize". */
    public final void init() {
        this.loadDefaults();
        fontCache.clear();
    }

    /** Reads every registered file again, then the preferences. */
    public final void reload() {
        strings.clear();
        for (int i = 0; i < this.files.size(); ++i) {
            final Object[] file = (Object[]) this.files.elementAt(i);
            final String text = read((String) file[0], ((Boolean) file[1]).booleanValue());
            if (text != null) {
                parse(text, false);
            }
        }
        this.init();
    }

    /** Switches to a downloaded language; its file is already stored and registered. */
    public final void setLanguage(final String code) {
        language = code;
        this.reload();
    }

    /** Drops the decoded icons and fonts, which are built again when next drawn. */
    public final void flush() {
        RecordCache.clearImages();
        fontCache.clear();
    }

    private String read(final String name, final boolean fromStore) {
        final InputStream in = RecordCache.openFile(name, fromStore);
        if (in == null) {
            return null;
        }
        try {
            return TextUtil.fromUtf8(TextUtil.readAll(in));
        }
        catch (IOException ex) {
            return null;
        }
    }

    private static void parse(final String text, final boolean oneLineEntries) {
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            while (!oneLineEntries && end != -1 && end + 1 < text.length() && text.charAt(end + 1) != '%') {
                end = text.indexOf('\n', end + 1);
            }
            if (end == -1) {
                end = text.length();
            }
            final String entry = text.substring(start, end);
            final int equals = entry.indexOf('=');
            if (equals > 0) {
                strings.put(entry.substring(0, equals).trim(), entry.substring(equals + 1).trim());
            }
            start = end + 1;
        }
    }

    /** The text for a key; a missing key gives the key itself. */
    public final String getText(final String key) {
        final String value = (String) strings.get(key);
        return value != null ? value : key;
    }

    public final String getString(final String key) {
        return this.getText(key);
    }

    /** A preference value, or null when the key is missing. */
    public final String getValue(final String key) {
        return (String) strings.get(key);
    }

    public final void addListener(final MainScreen listener) {
        this.listeners.addElement(listener);
    }

    /** Applies a colour scheme and lets the listeners rebuild what they drew with the old one. */
    public final void setColorScheme(final int scheme) {
        this.colors = SCHEMES[scheme];
        for (int i = 0; i < this.listeners.size(); ++i) {
            ((MainScreen) this.listeners.elementAt(i)).onResize();
        }
    }

    public final int getColor(final int index) {
        return this.colors[index];
    }

    /**
     * The font for a style flag (Font.STYLE_* bits, 1 bold). Its size follows "fontsize": 1 small,
     * 3 large, anything else medium.
     */
    public final Font getFont(final int flag) {
        final Integer key = new Integer(flag);
        Font font = (Font) fontCache.get(key);
        if (font == null) {
            final String size = this.getValue("fontsize");
            font = Font.getFont(Font.FACE_PROPORTIONAL, flag & (Font.STYLE_BOLD | Font.STYLE_ITALIC | Font.STYLE_UNDERLINED), "1".equals(size) ? Font.SIZE_SMALL : "3".equals(size) ? Font.SIZE_LARGE : Font.SIZE_MEDIUM);
            fontCache.put(key, font);
        }
        return font;
    }

    /** The line height of the font for a style flag. */
    public final int getMetric(final int flag) {
        return this.getFont(flag).getHeight();
    }

    // The icon of an "`i<name>`" markup, looked up in the network's pack first.
    private static Image iconOf(final String markup, final Network network) {
        return RecordCache.getImage(markup.substring(2, markup.length() - 1), network);
    }

    /** Width of a marked-up text: its characters plus its icons, with the markup itself taking none. */
    public final int measureWidth(final String text, final Network network, final int flag) {
        final Font font = this.getFont(flag);
        int width = 0;
        int i = 0;
        while (i < text.length()) {
            final int end = markupEnd(text, i);
            if (end != -1) {
                width += markupWidth(text.substring(i, end), network);
                i = end;
            }
            else {
                int next = i + 1;
                while (next < text.length() && text.charAt(next) != '`') {
                    ++next;
                }
                width += font.substringWidth(text, i, next - i);
                i = next;
            }
        }
        return width;
    }

    // The index after the markup that starts at i, or -1 when none starts there.
    private static int markupEnd(final String text, final int i) {
        if (text.charAt(i) != '`' || i + 1 >= text.length() || (text.charAt(i + 1) != 'c' && text.charAt(i + 1) != 'i')) {
            return -1;
        }
        final int close = text.indexOf('`', i + 1);
        return close == -1 ? -1 : close + 1;
    }

    private static int markupWidth(final String markup, final Network network) {
        if (markup.charAt(1) != 'i') {
            return 0;
        }
        final Image icon = iconOf(markup, network);
        return icon == null ? 0 : icon.getWidth();
    }

    /**
     * Breaks a marked-up text into lines no wider than width: at line breaks, after spaces, and
     * inside words wider than a line. A line that starts after a colour change repeats it.
     */
    public final String[] wrapText(final String text, final int width, final Network network, final int flag) {
        final Font font = this.getFont(flag);
        final Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        String colour = "";
        int lineWidth = 0;
        int i = 0;
        while (i < text.length()) {
            final char c = text.charAt(i);
            if (c == '\n') {
                lines.addElement(line.toString());
                line = new StringBuffer(colour);
                lineWidth = 0;
                ++i;
                continue;
            }
            String piece;
            // The width that has to fit, and the width the line grows by (with trailing spaces).
            int pieceWidth;
            int advance;
            int end = markupEnd(text, i);
            if (end != -1) {
                piece = text.substring(i, end);
                pieceWidth = markupWidth(piece, network);
                advance = pieceWidth;
                if (piece.charAt(1) == 'c') {
                    colour = piece;
                }
            }
            else {
                // A word and the spaces after it; the spaces may run past the line end.
                end = i;
                while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n' && markupEnd(text, end) == -1) {
                    ++end;
                }
                final int wordEnd = end;
                while (end < text.length() && text.charAt(end) == ' ') {
                    ++end;
                }
                pieceWidth = font.substringWidth(text, i, wordEnd - i);
                if (pieceWidth > width) {
                    // Only as many characters as fit on a line of their own, at least one.
                    end = i + 1;
                    while (end < wordEnd && font.substringWidth(text, i, end + 1 - i) <= width) {
                        ++end;
                    }
                    pieceWidth = font.substringWidth(text, i, end - i);
                }
                piece = text.substring(i, end);
                advance = font.stringWidth(piece);
            }
            if (lineWidth > 0 && lineWidth + pieceWidth > width) {
                lines.addElement(line.toString());
                line = new StringBuffer(colour);
                lineWidth = 0;
            }
            line.append(piece);
            lineWidth += advance;
            i = end;
        }
        lines.addElement(line.toString());
        final String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Draws lines of marked-up text, one under the other, from (x, y) at the top left, or with x
     * as the centre of each line when centred is set. Lines are String markup or Object[] parts
     * (String text, Integer colour, Image icon). The text starts in the theme's text colour, or in
     * the highlight colour when highlighted is set.
     */
    public final void drawText(final Graphics g, final Object[] lines, final int x, int y, final boolean centred, final boolean highlighted, final int flag) {
        final Font font = this.getFont(flag);
        g.setFont(font);
        for (int n = 0; n < lines.length; ++n) {
            final Object[] parts = lines[n] instanceof Object[] ? (Object[]) lines[n] : split((String) lines[n]);
            int width = 0;
            int height = font.getHeight();
            for (int p = 0; p < parts.length; ++p) {
                if (parts[p] instanceof String) {
                    width += font.stringWidth((String) parts[p]);
                }
                else if (parts[p] instanceof Image) {
                    width += ((Image) parts[p]).getWidth();
                    height = Math.max(height, ((Image) parts[p]).getHeight());
                }
            }
            int left = centred ? x - width / 2 : x;
            g.setColor(this.colors[highlighted ? COLOR_HIGHLIGHT : COLOR_TEXT]);
            for (int p = 0; p < parts.length; ++p) {
                if (parts[p] instanceof String) {
                    g.drawString((String) parts[p], left, y + (height - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                    left += font.stringWidth((String) parts[p]);
                }
                else if (parts[p] instanceof Integer) {
                    g.setColor(((Integer) parts[p]).intValue());
                }
                else if (parts[p] instanceof Image) {
                    final Image icon = (Image) parts[p];
                    g.drawImage(icon, left, y + (height - icon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                    left += icon.getWidth();
                }
            }
            y += height;
        }
    }

    // Splits one line of markup into text, colour and icon parts; unknown icons are left out.
    private static Object[] split(final String text) {
        final Vector parts = new Vector();
        int i = 0;
        while (i < text.length()) {
            final int end = markupEnd(text, i);
            if (end != -1) {
                final String markup = text.substring(i, end);
                if (markup.charAt(1) == 'c') {
                    try {
                        parts.addElement(new Integer(Integer.parseInt(markup.substring(2, markup.length() - 1), 16)));
                    }
                    catch (NumberFormatException ex) {}
                }
                else {
                    final Image icon = iconOf(markup, null);
                    if (icon != null) {
                        parts.addElement(icon);
                    }
                }
                i = end;
            }
            else {
                int next = i + 1;
                while (next < text.length() && markupEnd(text, next) == -1) {
                    ++next;
                }
                parts.addElement(text.substring(i, next));
                i = next;
            }
        }
        final Object[] result = new Object[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * A jar image for a name starting with '/', e.g. "/no_dp"; otherwise a pack icon, where
     * "name.N/i" is frame i of an image of N frames side by side. Null when there is none.
     */
    public final Image getImage(final String name) {
        if (!name.startsWith("/")) {
            return RecordCache.getImage(name, null);
        }
        try {
            return Image.createImage(name);
        }
        catch (IOException ex) {
            return null;
        }
    }

    /** A top-to-bottom gradient from one colour to another. */
    public static Image createGradient(final int width, final int height, final int top, final int bottom) {
        final Image image = Image.createImage(Math.max(width, 1), Math.max(height, 1));
        drawHighlight(image.getGraphics(), 0, 0, width, height, top, bottom);
        return image;
    }

    /** Fills a rectangle with a top-to-bottom gradient. */
    public static void drawHighlight(final Graphics g, final int x, final int y, final int width, final int height, final int top, final int bottom) {
        for (int row = 0; row < height; ++row) {
            g.setColor(blend(top, bottom, row, height));
            g.drawLine(x, y + row, x + width - 1, y + row);
        }
    }

    // The colour at step of steps on the way from a to b, per channel.
    private static int blend(final int a, final int b, final int step, final int steps) {
        int colour = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            final int from = a >> shift & 0xFF;
            final int to = b >> shift & 0xFF;
            colour |= (from + (to - from) * step / Math.max(steps - 1, 1)) << shift;
        }
        return colour;
    }

    /**
     * The screen background: the header colour fading into the background colour over the top
     * third, the background colour below, and a line in the text colour at the top.
     */
    public static Image getBackgroundImage(final int width, final int height, final int header, final int background, final int text) {
        final Image image = Image.createImage(Math.max(width, 1), Math.max(height, 1));
        final Graphics g = image.getGraphics();
        g.setColor(background);
        g.fillRect(0, 0, width, height);
        drawHighlight(g, 0, 0, width, height / 3, header, background);
        g.setColor(text);
        g.drawLine(0, 0, width - 1, 0);
        return image;
    }

    /** Scales an image to the given size by picking the nearest pixel; transparency is kept. */
    public static Image scaleImage(final Image image, final int width, final int height) {
        final int sourceWidth = image.getWidth();
        final int sourceHeight = image.getHeight();
        final int[] source = new int[sourceWidth * sourceHeight];
        image.getRGB(source, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);
        final int[] scaled = new int[width * height];
        for (int row = 0; row < height; ++row) {
            for (int column = 0; column < width; ++column) {
                scaled[row * width + column] = source[row * sourceHeight / height * sourceWidth + column * sourceWidth / width];
            }
        }
        return Image.createRGBImage(scaled, width, height, true);
    }

    /** Scales an image to fit half the screen width square, keeping its proportions. */
    public static Image scaleImage(final Image image) {
        return scaleImage(image, SplashCanvas.getScreenWidth() / 2);
    }

    /** Scales an image up or down to fit a square of side box, keeping its proportions. */
    public static Image scaleImage(final Image image, final int box) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        if (width >= height) {
            return scaleImage(image, box, Math.max(1, height * box / width));
        }
        return scaleImage(image, Math.max(1, width * box / height), box);
    }

    /** True when the phone can capture pictures (MMAPI's supports.video.capture). */
    public static boolean isCameraSupported() {
        return "true".equals(System.getProperty("supports.video.capture"));
    }
}
