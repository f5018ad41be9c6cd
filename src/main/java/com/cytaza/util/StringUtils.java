/*
 * Static text helpers: substring replacement, HTML escaping of four characters, random
 * alphanumeric strings drawn from one shared SecureRandom, and SHA-256 digests written as hex.
 */
package com.cytaza.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * String helpers.
 */
public class StringUtils {

    /**
     * Ten digits and 52 letters, 62 characters that randomString chooses from.
     */
    private static final char[] RANDOM_CHARS =
            "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    private static final SecureRandom random = new SecureRandom();

    private StringUtils() {
    }

    /**
     * Replaces every occurrence of oldString in line with newString.
     */
    public static String replace(String line, String oldString, String newString) {
        if (line == null) {
            return null;
        }
        StringBuffer buf = new StringBuffer(line.length());
        int start = 0;
        int index;
        // Each search resumes after the last match, so inserted text is never scanned again:
        // replace("aaa", "a", "aa") gives "aaaaaa".
        while ((index = line.indexOf(oldString, start)) != -1) {
            buf.append(line, start, index).append(newString);
            start = index + oldString.length();
        }
        // Appends whatever follows the last match, or the whole line if nothing matched.
        return buf.append(line.substring(start)).toString();
    }

    /**
     * Escapes &lt;, &gt;, &amp; and &quot; so the text shows as written in HTML. Null stays null.
     */
    public static String escapeHTMLTags(String in) {
        if (in == null) {
            return null;
        }
        StringBuffer buf = new StringBuffer(in.length());
        // Each character of the input is looked at once and output is never rescanned, so the
        // ampersand of a generated entity is not escaped again: "a<b" becomes "a&lt;b".
        for (int i = 0; i < in.length(); i++) {
            char c = in.charAt(i);
            if (c == '<') {
                buf.append("&lt;");
            }
            else if (c == '>') {
                buf.append("&gt;");
            }
            else if (c == '&') {
                buf.append("&amp;");
            }
            else if (c == '"') {
                buf.append("&quot;");
            }
            else {
                buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * Returns a random string of letters and digits.
     */
    public static String randomString(int length) {
        // A length of zero gives an empty string; a negative length throws
        // NegativeArraySizeException here.
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = RANDOM_CHARS[random.nextInt(RANDOM_CHARS.length)];
        }
        return new String(chars);
    }

    /**
     * Returns the SHA-256 digest of the text as lower-case hex, as stored in
     * jiveUser.passwordHash.
     */
    public static String hash(String text) {
        try {
            // Encoding as UTF-8 gives the same digest on every platform; a null text throws
            // NullPointerException.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuffer buf = new StringBuffer(digest.length * 2);
            for (int i = 0; i < digest.length; i++) {
                // Masking after the shift drops the sign of the byte: for byte -1 (0xff), -1 >> 4
                // is -1, and masking with 0x0f gives 15, written as 'f'. Two characters per byte
                // give 64 hex characters for SHA-256.
                buf.append(Character.forDigit((digest[i] >> 4) & 0x0f, 16));
                buf.append(Character.forDigit(digest[i] & 0x0f, 16));
            }
            return buf.toString();
        }
        catch (NoSuchAlgorithmException e) {
            // SHA-256 is a required algorithm on every Java platform, so the checked exception is
            // wrapped as unchecked.
            throw new IllegalStateException(e);
        }
    }
}
