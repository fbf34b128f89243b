/*
 * Random values from one shared SecureRandom, as a non-negative int or as a letters-and-digits
 * string.
 */
package org.drarira.Utils;

import java.security.SecureRandom;

/**
 * 随机数与随机字符串
 */
public class GetRandom {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /** 非负随机整数 */
    public static int getRandom() {
        // The range is 0 to Integer.MAX_VALUE - 1, so the result is never negative.
        return RANDOM.nextInt(Integer.MAX_VALUE);
    }

    /** length 位字母与数字组成的随机串 */
    public static String getCharAndNumr(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is drawn uniformly from the 62 in CHARS. A length of 0 gives "", and
            // a negative length throws from the StringBuilder constructor.
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
