package app.ui;

import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.Preferences;
import com.ralnerex.messenger.RecordCache;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Turns marked-up text into the lines Preferences.drawText draws. "`cRRGGBB`" switches the colour,
 * "`i<name>`" is an icon, looked up in the network's pack first. Each line is an Object[] of
 * parts: String text, Integer colour (0xRRGGBB) and Image icon. An icon that no pack holds is
 * left out.
 */
public final class TextLayout {
    private final String  text;
    private final Network network;

    public TextLayout(String text) {
        this(text, null);
    }

    public TextLayout(String text, Network network) {
        this.text    = text;
        this.network = network;
    }

    /**
     * One line per line break in the text. With emoticons, the texts the network's emoticons are
     * typed as (such as ":)") are drawn as their icons too.
     */
    public final Object[] layout(boolean emoticons) {
        String text = emoticons ? RecordCache.toMarkup(this.text, network) : this.text;
        Vector lines = new Vector();
        int start = 0;
        int end;
        while ((end = text.indexOf('\n', start)) != -1) {
            lines.addElement(parseLine(text.substring(start, end)));
            start = end + 1;
        }
        lines.addElement(parseLine(text.substring(start)));
        Object[] result = new Object[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Wraps the text to the width, measured in the font of the style flag, and lays out each line
     * with emoticons.
     */
    public static Object[] splitLines(int flag, Preferences prefs, int width, String text, Network network) {
        return splitLines(flag, prefs, width, text, network, true);
    }

    /**
     * Wraps the text to the width, measured in the font of the style flag, and lays out each line,
     * with emoticons or without, as layout takes them.
     */
    public static Object[] splitLines(int flag, Preferences prefs, int width, String text, Network network, boolean emoticons) {
        String[] wrapped = prefs.wrapText(text, width, network, flag);
        Object[] lines = new Object[wrapped.length];
        for (int i = 0; i < wrapped.length; i++) {
            lines[i] = new TextLayout(wrapped[i], network).layout(emoticons)[0];
        }
        return lines;
    }

    /**
     * The height Preferences.drawText needs for the lines, without space between them: each line
     * is as high as the font or its highest icon. A line that is a plain String, as
     * RenderCache.buildLines makes for a node's count on a line of its own, is as high as the font.
     */
    public static int heightOf(Object[] lines, int fontHeight) {
        int total = 0;
        for (int i = 0; i < lines.length; i++) {
            int lineHeight = fontHeight;
            if (lines[i] instanceof Object[]) {
                Object[] parts = (Object[]) lines[i];
                for (int p = 0; p < parts.length; p++) {
                    if (parts[p] instanceof Image) {
                        lineHeight = Math.max(lineHeight, ((Image) parts[p]).getHeight());
                    }
                }
            }
            total += lineHeight;
        }
        return total;
    }

    private Object[] parseLine(String line) {
        Vector parts = new Vector();
        int i = 0;
        while (i < line.length()) {
            int close;
            if (line.charAt(i) == '`' && i + 1 < line.length()
                && (line.charAt(i + 1) == 'c' || line.charAt(i + 1) == 'i')
                && (close = line.indexOf('`', i + 2)) != -1)
            {
                String value = line.substring(i + 2, close);
                if (line.charAt(i + 1) == 'c') {
                    parts.addElement(new Integer(Integer.parseInt(value, 16)));
                } else {
                    addIcon(parts, value);
                }
                i = close + 1;
            } else {
                int next = line.indexOf('`', i + 1);
                if (next == -1) {
                    next = line.length();
                }
                parts.addElement(line.substring(i, next));
                i = next;
            }
        }
        Object[] result = new Object[parts.size()];
        parts.copyInto(result);
        return result;
    }

    private void addIcon(Vector parts, String name) {
        Image icon = RecordCache.getImage(name, network);
        if (icon != null) {
            parts.addElement(icon);
        }
    }
}
