/*
 * Each call draws every character on its own from the 62 letters and digits, using one shared
 * SecureRandom.
 */
package oracle.rat.tfa.util;

import java.security.SecureRandom;

/** Random alphanumeric strings (session keys, challenges, key options). */
public class RandomString {
    private static final char[] SYMBOLS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Overwritten on each nextString call. The returned String is a copy, so earlier results do
     * not change.
     */
    private final char[] buf;

    public RandomString(int length) {
        buf = new char[length];
    }

    public String nextString() {
        for (int i = 0; i < buf.length; i++)
            buf[i] = SYMBOLS[RANDOM.nextInt(SYMBOLS.length)];
        return new String(buf);
    }
}
