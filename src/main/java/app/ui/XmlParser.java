/*
 * Parses XML by recursive descent over one in-memory string. parse reads the whole Reader into
 * that string, skips the markup in front of the root, then reads exactly one root element.
 * Anything after the root's end tag is never looked at. Every helper reads from the shared cursor
 * pos and moves it forward, so each call must come in document order. A syntax error shows up as
 * IllegalArgumentException, or as an index error when the text runs out; parse catches both and
 * returns null.
 */
package app.ui;

import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads a small XML document into XmlElement objects. It knows elements, attributes, text and
 * the five named entities plus &#N; and &#xN;. The prolog, comments and other "<!" or "<?"
 * parts are skipped. Text is trimmed; an element with no text gets null.
 */
public final class XmlParser {
    private final String doc;
    /**
     * Index of the next unread character in doc.
     */
    private int pos;

    private XmlParser(String doc) {
        this.doc = doc;
    }

    /**
     * Returns the root element, or null when the input cannot be read or is not well formed.
     */
    public static XmlElement parse(Reader reader) {
        try {
            StringBuffer stringBuffer = new StringBuffer();
            char[] buf = new char[256];
            int n;
            // Reader.read returns -1 at the end, which ends the loop.
            while ((n = reader.read(buf, 0, buf.length)) > 0) {
                stringBuffer.append(buf, 0, n);
            }
            XmlParser parser = new XmlParser(stringBuffer.toString());
            parser.skipMarkup();
            return parser.readElement();
        } catch (IOException e) {
            return null;
        } catch (RuntimeException e) {
            // Malformed input runs off the end of the text or misses a character it needs.
            return null;
        }
    }

    /**
     * Skips white space, and declarations, processing instructions and comments in front of
     * the next element.
     */
    private void skipMarkup() {
        while (true) {
            skipSpace();
            if (this.doc.startsWith("<!--", this.pos)) {
                // skipPast returns the index just after the terminator, or throws when the
                // terminator is missing.
                this.pos = skipPast("-->");
            } else if (this.doc.startsWith("<?", this.pos) || this.doc.startsWith("<!", this.pos)) {
                this.pos = skipPast(">");
            } else {
                return;
            }
        }
    }

    private XmlElement readElement() {
        // pos must be at the opening '<' of the element.
        expect('<');
        String name = readName();
        Hashtable attributes = null;
        while (true) {
            skipSpace();
            // On a tag that never closes, charAt runs past the end and throws; parse turns that
            // into null.
            char c = this.doc.charAt(this.pos);
            if (c == '/') {
                this.pos++;
                expect('>');
                // A self-closing tag has no text and no children.
                return new XmlElement(name, null, attributes);
            }
            if (c == '>') {
                this.pos++;
                break;
            }
            String key = readName();
            skipSpace();
            expect('=');
            skipSpace();
            // The quote character is consumed, so end is its matching partner; for example, k='v'
            // gives the value v. A value without quotes fails the check below.
            char quote = this.doc.charAt(this.pos++);
            int end = this.doc.indexOf(quote, this.pos);
            if ((quote != '"' && quote != '\'') || end < 0) {
                throw new IllegalArgumentException();
            }
            if (attributes == null) {
                attributes = new Hashtable();
            }
            // Entities in the value are decoded here; a repeated key keeps the last value.
            attributes.put(key, TextUtil.unescape(this.doc.substring(this.pos, end)));
            this.pos = end + 1;
        }
        StringBuffer text = new StringBuffer();
        Vector children = new Vector();
        while (true) {
            // Each run of text up to the next '<' is decoded and appended, so text broken up by
            // children is joined into one string.
            int lt = this.doc.indexOf('<', this.pos);
            if (lt < 0) {
                throw new IllegalArgumentException();
            }
            text.append(TextUtil.unescape(this.doc.substring(this.pos, lt)));
            this.pos = lt;
            if (this.doc.startsWith("</", this.pos)) {
                this.pos += 2;
                // The end tag must carry the same name; for example, <a>x</b> throws.
                if (!readName().equals(name)) {
                    throw new IllegalArgumentException();
                }
                skipSpace();
                expect('>');
                break;
            }
            // Comments and processing instructions inside the content are skipped, along with any
            // white space that follows them.
            if (this.doc.startsWith("<!--", this.pos) || this.doc.startsWith("<?", this.pos)) {
                skipMarkup();
            } else {
                children.addElement(readElement());
            }
        }
        String trimmed = text.toString().trim();
        // Text that is only white space becomes null; for example, <a> <b/> </a> gives a null text
        // with one child b.
        XmlElement element = new XmlElement(name, trimmed.length() > 0 ? trimmed : null, attributes);
        // Children are added only after the element exists; with none, its child list stays null.
        for (int i = 0; i < children.size(); i++) {
            element.addChild((XmlElement) children.elementAt(i));
        }
        return element;
    }

    private int skipPast(String end) {
        int at = this.doc.indexOf(end, this.pos);
        if (at < 0) {
            throw new IllegalArgumentException();
        }
        return at + end.length();
    }

    private String readName() {
        int start = this.pos;
        while (this.pos < this.doc.length()) {
            char c = this.doc.charAt(this.pos);
            // A name stops at any character up to and including the space, so control characters
            // end it too.
            if (c == '>' || c == '/' || c == '=' || c == '<' || c <= ' ') {
                break;
            }
            this.pos++;
        }
        // An empty name, as in "< a>", throws.
        if (this.pos == start) {
            throw new IllegalArgumentException();
        }
        return this.doc.substring(start, this.pos);
    }

    private void skipSpace() {
        while (this.pos < this.doc.length() && this.doc.charAt(this.pos) <= ' ') {
            this.pos++;
        }
    }

    /**
     * Past the end of doc, charAt throws, so a missing character fails the same way a wrong one
     * does.
     */
    private void expect(char c) {
        if (this.doc.charAt(this.pos) != c) {
            throw new IllegalArgumentException();
        }
        this.pos++;
    }
}
