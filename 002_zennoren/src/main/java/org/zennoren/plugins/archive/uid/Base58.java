package org.zennoren.plugins.archive.uid;

import java.math.BigInteger;

/**
 * Base58 text form of ids (digits and letters without 0, O, I and l), used to print message ids
 * compactly. Leading zero bytes become leading '1's.
 */
public final class Base58 {
    private static final char[] ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz".toCharArray();
    private static final BigInteger BASE = BigInteger.valueOf(ALPHABET.length);

    private Base58() {
    }

    public static String encode(byte[] input) {
        final StringBuilder result = new StringBuilder();
        BigInteger value = new BigInteger(1, input);
        while (value.signum() > 0) {
            final BigInteger[] divRem = value.divideAndRemainder(BASE);
            result.append(ALPHABET[divRem[1].intValue()]);
            value = divRem[0];
        }
        for (int i = 0; i < input.length && input[i] == 0; i++) {
            result.append(ALPHABET[0]);
        }
        return result.reverse().toString();
    }
}
