package app;

import app.ui.TextUtil;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Url-encoding of field values on the wire. Text is taken as UTF-8 bytes; letters, digits and
 * "-_.~*" stay as they are, every other byte becomes %XX (so a space is %20 and '+' is %2B).
 */
public final class UrlCodec {
    private static final String HEX = "0123456789ABCDEF";

    private UrlCodec() {
    }

    public static String urlEncode(String str) {
        if (str == null) {
            return "";
        }
        byte[] bytes = utf8(str);
        StringBuffer stringBuffer = new StringBuffer(bytes.length + 16);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || b == '-' || b == '_' || b == '.' || b == '~' || b == '*') {
                stringBuffer.append((char) b);
            } else {
                stringBuffer.append('%');
                stringBuffer.append(HEX.charAt(b >> 4));
                stringBuffer.append(HEX.charAt(b & 0x0F));
            }
        }
        return stringBuffer.toString();
    }

    /**
     * The reverse of urlEncode; '+' is read as a space, as in a form body. A '%' that is not
     * followed by two hex digits is kept as it is.
     */
    public static String urlDecode(String str) {
        if (str == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(str.length());
        int i = 0;
        while (i < str.length()) {
            char c = str.charAt(i);
            if (c == '%' && i + 2 < str.length() && hexValue(str.charAt(i + 1)) >= 0 && hexValue(str.charAt(i + 2)) >= 0) {
                out.write((hexValue(str.charAt(i + 1)) << 4) | hexValue(str.charAt(i + 2)));
                i += 3;
            } else if (c == '+') {
                out.write(' ');
                i++;
            } else {
                // A run of plain characters is written as UTF-8 in one go, so surrogate pairs
                // stay together.
                int end = i + 1;
                while (end < str.length() && str.charAt(end) != '%' && str.charAt(end) != '+') {
                    end++;
                }
                byte[] bytes = utf8(str.substring(i, end));
                out.write(bytes, 0, bytes.length);
                i = end;
            }
        }
        return TextUtil.fromUtf8(out.toByteArray());
    }

    private static int hexValue(char c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        if (c >= 'A' && c <= 'F') {
            return c - 'A' + 10;
        }
        if (c >= 'a' && c <= 'f') {
            return c - 'a' + 10;
        }
        return -1;
    }

    private static byte[] utf8(String str) {
        try {
            return str.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return str.getBytes();
        }
    }
}
