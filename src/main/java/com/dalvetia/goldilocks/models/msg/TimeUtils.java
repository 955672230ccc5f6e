/*
 * Time helpers: formatTime renders epoch milliseconds as a numeric date and time with the
 * application context, and decodeTimestamp turns a bit-packed UTC date into epoch milliseconds.
 */
package com.dalvetia.goldilocks.models.msg;

import android.text.format.DateUtils;

import com.dalvetia.goldilocks.GoldilocksApplication;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class TimeUtils {


    public static String formatTime(long msecs) {
        return DateUtils.formatDateTime(
                GoldilocksApplication.getAppContext(),
                msecs,
                DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_NUMERIC_DATE
        );
    }

    public static long decodeTimestamp(long timestamp, int offset) {
        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(0L);
        // Bits 0-5 are years after 2000, 6-9 the month from 1 (Calendar wants it 0-based), 10-14
        // day, 15-19 hour, 20-25 minute, and the rest seconds.
        cal.set(
                2000 + (int)(timestamp & (0x3f)),
                (int)((timestamp >> 6) & 0xf) - 1,
                (int)(timestamp >> 10) & 0x1f,
                (int)(timestamp >> 15) & 0x1f,
                (int)((timestamp >> 20) & 0x3f),
                (int)(timestamp >> 26)
        );
        return cal.getTimeInMillis() + offset;
    }
}
