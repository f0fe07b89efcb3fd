package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Text helpers for server data: entity unescaping, lifestream entries, plain downloads, reading
 * a stream to its end and decoding UTF-8.
 */
public final class TextUtil {
    private TextUtil() {
    }

    /**
     * Replaces the entities amp, lt, gt, quot and apos and the numeric references "&#N;" and
     * "&#xN;" by their characters. Anything else is kept as it is.
     */
    public static String unescape(String str) {
        if (str == null || str.indexOf('&') < 0) {
            return str;
        }
        StringBuffer stringBuffer = new StringBuffer(str.length());
        int i = 0;
        while (i < str.length()) {
            char c = str.charAt(i);
            int semi = c == '&' ? str.indexOf(';', i) : -1;
            if (semi > i + 1) {
                String entity = str.substring(i + 1, semi);
                int ch = -1;
                if (entity.equals("amp")) {
                    ch = '&';
                } else if (entity.equals("lt")) {
                    ch = '<';
                } else if (entity.equals("gt")) {
                    ch = '>';
                } else if (entity.equals("quot")) {
                    ch = '"';
                } else if (entity.equals("apos")) {
                    ch = '\'';
                } else if (entity.charAt(0) == '#') {
                    try {
                        if (entity.length() > 1 && (entity.charAt(1) == 'x' || entity.charAt(1) == 'X')) {
                            ch = Integer.parseInt(entity.substring(2), 16);
                        } else {
                            ch = Integer.parseInt(entity.substring(1));
                        }
                    } catch (NumberFormatException e) {
                        ch = -1;
                    }
                }
                if (ch >= 0 && ch <= 0xFFFF) {
                    stringBuffer.append((char) ch);
                    i = semi + 1;
                    continue;
                }
            }
            stringBuffer.append(c);
            i++;
        }
        return stringBuffer.toString();
    }

    /**
     * The fields of a lifestream entry: each child element of the entry gives its name as key
     * and its text as value, e.g. id, date, user_likes. A child without text gives its own
     * children (a Vector of XmlElement), e.g. comments; an empty child is left out.
     */
    public static Hashtable parseEntry(XmlElement entry) {
        Hashtable hashtable = new Hashtable();
        Vector children = entry.getChildren();
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                XmlElement child = (XmlElement) children.elementAt(i);
                if (child.getText() != null) {
                    hashtable.put(child.getName(), child.getText());
                } else if (child.getChildren() != null) {
                    hashtable.put(child.getName(), child.getChildren());
                }
            }
        }
        return hashtable;
    }

    /**
     * Fetches url with a plain HTTP GET and returns the body. With checkStatus set, a status
     * other than 200 throws an IOException instead of returning the body.
     */
    public static byte[] download(String url, boolean checkStatus) throws IOException {
        HttpConnection httpConnection = null;
        try {
            httpConnection = (HttpConnection) Connector.open(url);
            httpConnection.setRequestMethod(HttpConnection.GET);
            if (checkStatus && httpConnection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException(String.valueOf(httpConnection.getResponseCode()));
            }
            return readAll(httpConnection.openInputStream());
        } finally {
            if (httpConnection != null) {
                try {
                    httpConnection.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /** Reads the stream to its end and closes it. */
    public static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /** The bytes as UTF-8 text, or in the platform encoding when UTF-8 is not supported. */
    public static String fromUtf8(byte[] bytes) {
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(bytes);
        }
    }
}
