/*
 * Encodes bytes into four output bytes for every three input bytes through a 64-entry table, and
 * decodes such data back, with byte 61 as trailing padding. Both tables are built by initStatics,
 * which the static initializer calls, and encode and decode depend on them.
 */
package app.ui;

public final class Base64
{
    private static byte[] encodeTable;
    private static byte[] decodeTable;
    
    static {
        Static.regClass(32);
        initStatics();
    }
    
    private Base64() {
    }
    
    public static byte[] encode(final byte[] array) {
        // Rounds up, so 4 input bytes give 2 groups and 8 output bytes, and empty input gives an
        // empty result.
        final int groups = (array.length + 2) / 3;
        final byte[] result = new byte[groups << 2];
        int inPos = 0;
        int outPos = 0;
        for (int i = 0; i < groups; ++i) {
            int bits = 0;
            for (int j = 0; j < 3; ++j) {
                // Packs the three bytes high to low into 24 bits, with zero in place of any byte
                // past the end of the input.
                bits |= ((inPos < array.length ? array[inPos++] : (byte) 0) & 0xFF) << (2 - j << 3);
            }
            for (int j = 0; j < 4; ++j) {
                result[outPos++] = Base64.encodeTable[bits >> (3 - j) * 6 & 0x3F];
            }
        }
        // For 4 input bytes, 4 % 3 is 1, so the last 2 output bytes become padding.
        final int padding = (array.length % 3 == 0) ? 0 : (3 - array.length % 3);
        for (int j = 0; j < padding; ++j) {
            result[result.length - (j + 1)] = 61;
        }
        return result;
    }
    
    public static byte[] decode(final byte[] array) {
        int padding = 0;
        // Reads the last two bytes, so the input must be at least two bytes long.
        for (int i = 1; i <= 2; ++i) {
            padding += array[array.length - i] == 61 ? 1 : 0;
        }
        final int groups = array.length / 4;
        final byte[] result = new byte[groups * 3 - padding];
        int inPos = 0;
        int outPos = 0;
        for (int i = 0; i < groups; ++i) {
            int bits = 0;
            for (int j = 0; j < 4; ++j) {
                // Input bytes index a 128-entry table, so each must lie in 0..127.
                bits |= Base64.decodeTable[array[inPos++]] << (3 - j) * 6;
            }
            for (int j = 0; j < 3; ++j) {
                result[outPos++] = (byte)(bits >> (2 - j << 3));
                // Ends the final group early, so padded positions add no bytes: 8 symbols with two
                // padding bytes give 4 bytes.
                if (outPos == result.length) {
                    break;
                }
            }
        }
        return result;
    }
    
    public static void initStatics() {
        Base64.encodeTable = new byte[] { 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 43, 47 };
        Base64.decodeTable = new byte[128];
        for (byte b = 0; b < Base64.encodeTable.length; ++b) {
            // Inverts the encode table, mapping each symbol back to its 6-bit index.
            Base64.decodeTable[Base64.encodeTable[b]] = b;
        }
    }
}
