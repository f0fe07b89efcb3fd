/*
 * Computes MD5 digests. update copies bytes into the context's 64-byte buffer and runs transform
 * on each full block, mixing it into the four state words. digest works on a copy of the context:
 * it appends the padding and the bit length to the copy and reads the state out low byte first.
 */
package app.ui;

/**
 * MD5 (RFC 1321). The running state is an Md5Context; digest pads a copy of it, so more input
 * can follow.
 */
public final class Md5Source {
    // Rotation amounts, four per round.
    private static final int[] SHIFTS = { 7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21 };
    // The sine table: the integer part of |sin(i + 1)| * 2^32.
    private static final int[] SINES = new int[64];

    static {
        // Built at class load. For i = 0, |sin 1| * 2^32 is about 3.6 billion, which is above the
        // int range. The cast through long keeps the low 32 bits as a negative int.
        for (int i = 0; i < 64; i++) {
            SINES[i] = (int) (long) (Math.abs(Math.sin(i + 1)) * 4294967296.0);
        }
    }

    private final Md5Context context = new Md5Context(this);

    public final void update(final byte[] data, final int offset, final int length) {
        update(this.context, data, offset, length);
    }

    private static void update(final Md5Context context, final byte[] data, final int offset, final int length) {
        // This is the fill level of the current partial block. After 70 bytes, 70 & 63 = 6, so new
        // input starts at buffer[6].
        int index = (int) (context.byteCount & 63);
        context.byteCount += length;
        for (int i = 0; i < length; i++) {
            context.buffer[index++] = data[offset + i];
            if (index == 64) {
                transform(context.state, context.buffer);
                index = 0;
            }
        }
    }

    /** The 16-byte digest of all input so far. */
    public final byte[] digest() {
        final Md5Context last = new Md5Context(this, this.context);
        // The bit length is taken before the padding is fed in, because update adds the padding to
        // byteCount.
        final long bits = last.byteCount << 3;
        final int index = (int) (last.byteCount & 63);
        // Pads to 56 mod 64 so that the 8-byte length ends a block. At index 10 the padding is 46
        // bytes, and 46 + 8 fills that block. At index 60 the padding is 60 bytes and the tail
        // spills into a second block.
        final int padding = index < 56 ? 56 - index : 120 - index;
        final byte[] tail = new byte[padding + 8];
        tail[0] = (byte) 0x80;
        for (int i = 0; i < 8; i++) {
            // The length is stored low byte first.
            tail[padding + i] = (byte) (bits >>> (8 * i));
        }
        update(last, tail, 0, tail.length);
        final byte[] digest = new byte[16];
        for (int i = 0; i < 16; i++) {
            // Byte i of the digest is byte (i & 3) of state word i >> 2, so each word is written
            // out low byte first.
            digest[i] = (byte) (last.state[i >> 2] >>> (8 * (i & 3)));
        }
        return digest;
    }

    private static void transform(final int[] state, final byte[] block) {
        final int[] words = new int[16];
        for (int i = 0; i < 16; i++) {
            // Each block word is read from four bytes, low byte first.
            words[i] = (block[i * 4] & 0xFF) | (block[i * 4 + 1] & 0xFF) << 8 | (block[i * 4 + 2] & 0xFF) << 16 | (block[i * 4 + 3] & 0xFF) << 24;
        }
        int a = state[0];
        int b = state[1];
        int c = state[2];
        int d = state[3];
        for (int i = 0; i < 64; i++) {
            final int round = i >> 4;
            int f;
            int word;
            if (round == 0) {
                f = (b & c) | (~b & d);
                word = i;
            }
            else if (round == 1) {
                f = (d & b) | (~d & c);
                // This picks the block word for round 2. At i = 16 it gives 81 & 15 = 1.
                word = (5 * i + 1) & 15;
            }
            else if (round == 2) {
                f = b ^ c ^ d;
                word = (3 * i + 5) & 15;
            }
            else {
                f = c ^ (b | ~d);
                word = (7 * i) & 15;
            }
            final int sum = a + f + SINES[i] + words[word];
            final int shift = SHIFTS[round * 4 + (i & 3)];
            a = d;
            d = c;
            c = b;
            // Adds sum rotated left by shift. The other registers move along one place, a taking
            // d, d taking c and c taking b.
            b += sum << shift | sum >>> (32 - shift);
        }
        // The block's result is added to the running state instead of replacing it.
        state[0] += a;
        state[1] += b;
        state[2] += c;
        state[3] += d;
    }
}
