package com.tordavan.angellive.utils;

import java.util.TimeZone;

public class TimeZoneUtil {

    /**
     * The device's offset from UTC right now in milliseconds, daylight saving included; Taipei
     * gives 28800000.
     */
    public static long getTimeZoneOffset() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis());
    }
}
