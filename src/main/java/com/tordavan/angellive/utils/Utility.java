/*
 * Static helpers for formatting dates and point counts, testing a list reference and hashing text
 * with MD5; no method keeps state between calls.
 */
package com.tordavan.angellive.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Utility {
    // Elapsed broadcast time as a clock, e.g. 00:01:15.
    public static final String LIVE_TIME_FORMAT = "HH:mm:ss";

    public static String formatDate(String pattern, Date date) {
        // A new SimpleDateFormat per call means concurrent callers never share one, which that
        // class does not allow; Locale.US keeps the digits ASCII.
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /**
     * Points with thousands separators, e.g. 1234567 gives "1,234,567".
     */
    public static String formatPoint(long point) {
        return new DecimalFormat("#,##0").format(point);
    }

    public static boolean isListNonNull(List list) {
        // Only null is tested: an empty list still gives true.
        return list != null;
    }

    /**
     * The MD5 of the text's UTF-8 bytes as 32 lowercase hex digits.
     */
    public static String MD5Encoding(String text) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            StringBuilder builder = new StringBuilder();
            for (byte b : md5.digest(text.getBytes(StandardCharsets.UTF_8))) {
                // b & 0xff turns a signed byte such as -1 into 255, so it prints as ff; %02x pads
                // 0x0a to 0a.
                builder.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5.
            throw new IllegalStateException(e);
        }
    }
}
