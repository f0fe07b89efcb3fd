/*
 * Holds one element of an XML tree and writes it back out as text. The attribute table and child
 * list stay null until first used, so null means "none" in both. toString walks the tree from this
 * element down through appendTo. It escapes every attribute value and every text with escape. An
 * element with neither text nor children is written as a self-closing tag.
 */
package app.ui;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One element of a small XML tree: a name, attributes, text and child elements.
 */
public final class XmlElement {
    private final String name;
    private final String text;
    /**
     * Stays null until setAttribute runs, unless the constructor was given a table; values are
     * read back as String, so a non-String value in a table passed in makes getAttribute throw
     * ClassCastException.
     */
    private Hashtable attributes;
    /**
     * Created by the first addChild, which keeps getChildren returning null for a leaf.
     */
    private Vector children;

    /**
     * text and attributes may be null.
     */
    public XmlElement(String name, String text, Hashtable attributes) {
        this.name = name;
        this.text = text;
        this.attributes = attributes;
    }

    public final String getName() {
        return this.name;
    }

    public final String getText() {
        return this.text;
    }

    public final String getAttribute(String key) {
        return this.attributes == null ? null : (String) this.attributes.get(key);
    }

    public final void setAttribute(String key, String value) {
        if (this.attributes == null) {
            this.attributes = new Hashtable();
        }
        this.attributes.put(key, value);
    }

    public final void addChild(XmlElement child) {
        if (this.children == null) {
            this.children = new Vector();
        }
        this.children.addElement(child);
    }

    /**
     * Null when the element has no children.
     */
    public final Vector getChildren() {
        return this.children;
    }

    /**
     * The first child with the given name, or null.
     */
    public final XmlElement getChild(String childName) {
        if (this.children != null) {
            for (int i = 0; i < this.children.size(); i++) {
                XmlElement child = (XmlElement) this.children.elementAt(i);
                // Matches only the exact name; a null childName matches no child.
                if (child.name.equals(childName)) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * The element as XML text that XmlParser reads back.
     */
    public final String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        appendTo(stringBuffer);
        return stringBuffer.toString();
    }

    private void appendTo(StringBuffer stringBuffer) {
        // Attributes come out in Hashtable enumeration order, which need not be the order they
        // were put in.
        stringBuffer.append('<').append(this.name);
        if (this.attributes != null) {
            Enumeration keys = this.attributes.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                stringBuffer.append(' ').append(key).append("=\"");
                // Values are written inside double quotes, so escaping the double quote is enough
                // and an apostrophe is left as it is.
                escape(stringBuffer, (String) this.attributes.get(key));
                stringBuffer.append('"');
            }
        }
        // For example, an element named a with attribute k = v and no content gives <a k="v"/>.
        if (this.text == null && this.children == null) {
            stringBuffer.append("/>");
            return;
        }
        stringBuffer.append('>');
        // The text is written as one block ahead of every child, so any text that sat between
        // children comes out before them.
        if (this.text != null) {
            escape(stringBuffer, this.text);
        }
        if (this.children != null) {
            for (int i = 0; i < this.children.size(); i++) {
                ((XmlElement) this.children.elementAt(i)).appendTo(stringBuffer);
            }
        }
        stringBuffer.append("</").append(this.name).append('>');
    }

    /**
     * For example, a<b&"c" becomes a&lt;b&amp;&quot;c&quot;; all other characters pass through
     * unchanged.
     */
    private static void escape(StringBuffer stringBuffer, String str) {
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            switch (c) {
                case '&':
                    stringBuffer.append("&amp;");
                    break;
                case '<':
                    stringBuffer.append("&lt;");
                    break;
                case '>':
                    stringBuffer.append("&gt;");
                    break;
                case '"':
                    stringBuffer.append("&quot;");
                    break;
                default:
                    stringBuffer.append(c);
            }
        }
    }
}
