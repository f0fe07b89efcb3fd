package app.ui;

import java.io.UnsupportedEncodingException;

/** Turns cache keys such as picture URLs into short record keys of the same length. */
public final class KeyUtil {
    private KeyUtil() {
    }

    /** The MD5 of the key's UTF-8 bytes in 32 hex digits; null for a null key. */
    public static String toKey(final String key) {
        if (key == null) {
            return null;
        }
        final byte[] bytes;
        try {
            bytes = key.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException ex) {
            return null;
        }
        final Md5Source md5 = new Md5Source();
        md5.update(bytes, 0, bytes.length);
        final byte[] digest = md5.digest();
        final StringBuffer sb = new StringBuffer(32);
        for (int i = 0; i < digest.length; i++) {
            sb.append(Integer.toHexString((digest[i] >> 4) & 0xF)).append(Integer.toHexString(digest[i] & 0xF));
        }
        return sb.toString();
    }
}
