package app;

import java.util.Random;

/**
 * A random non-negative whole number of a given bit length, written out in any radix.
 */
public final class RandomToken {
    private static final String DIGITS = "0123456789abcdefghijklmnopqrstuvwxyz";

    /**
     * The number, most significant byte first.
     */
    private final byte[] magnitude;

    public RandomToken(int bits, Random random) {
        this.magnitude = new byte[(bits + 7) / 8];
        for (int i = 0; i < this.magnitude.length; i++) {
            this.magnitude[i] = (byte) random.nextInt(256);
        }
        if (bits % 8 != 0) {
            this.magnitude[0] &= (byte) ((1 << (bits % 8)) - 1);
        }
    }

    /**
     * Digits 0-9 then a-z, without leading zeros ("0" for zero). The radix is 2 to 36.
     */
    public final String toString(int radix) {
        byte[] number = new byte[this.magnitude.length];
        System.arraycopy(this.magnitude, 0, number, 0, number.length);
        StringBuffer digits = new StringBuffer();
        boolean zero = false;
        while (!zero) {
            // Divides number by radix in place; the remainder is the next digit from the right.
            int remainder = 0;
            zero = true;
            for (int i = 0; i < number.length; i++) {
                int value = (remainder << 8) | (number[i] & 0xFF);
                number[i] = (byte) (value / radix);
                remainder = value % radix;
                if (number[i] != 0) {
                    zero = false;
                }
            }
            digits.append(DIGITS.charAt(remainder));
        }
        return digits.reverse().toString();
    }
}
