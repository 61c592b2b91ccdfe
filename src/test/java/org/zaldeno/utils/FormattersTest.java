/*
 * Checks AppUtils' text formatters under Robolectric against exact expected strings: Persian
 * calendar dates, time ago, long durations and file sizes.
 */
package org.zaldeno.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FormattersTest {

    @Test
    public void timeSizeAndPersianDateTexts() {
        Context c = RuntimeEnvironment.getApplication();
        // Nowruz 1400 fell on 21 March 2021; 1399 was a leap year, so its Esfand had 30 days (noon UTC).
        assertEquals("1400/1/1", AppUtils.formatPersianDate(1616328000000L, false));
        // 86400000 ms (one day) before the Nowruz instant, so Esfand 30 of 1399; true shortens the
        // year to two digits.
        assertEquals("99/12/30", AppUtils.formatPersianDate(1616241600000L, true));
        // Null gives an empty string.
        assertEquals("", AppUtils.formatPersianDate(null, false));

        long now = System.currentTimeMillis();
        assertEquals("just now", AppUtils.formatTimeAgo(now - 60000L, false));
        assertEquals("less than half an hour ago", AppUtils.formatTimeAgo(now - 20 * 60000L, false));
        // 135 min 10 s shows hours and minutes, with the seconds dropped.
        assertEquals("2 hour & 15 min ago", AppUtils.formatTimeAgo(now - (135 * 60000L + 10000L), false));
        assertEquals("1 hour ago", AppUtils.formatTimeAgo(now - (60 * 60000L + 10000L), false));
        // 3 days 5 h shows the days only, with the digit in Persian when the flag is true.
        assertEquals("\u06f3 day ago", AppUtils.formatTimeAgo(now - (3 * 86400000L + 5 * 3600000L), true));

        // 90061000 ms is 1 d 1 h 1 min 1 s, yet only the two largest units show.
        assertEquals("1 day & 1 hour", AppUtils.formatDurationLong(c, 90061000L));
        assertEquals("1 hour", AppUtils.formatDurationLong(c, 3600000L));
        assertEquals("1 min & 1 sec", AppUtils.formatDurationLong(c, 61000L));

        assertEquals("1023Bytes", AppUtils.formatFileSize(1023L, true));
        assertEquals("0 bytes", AppUtils.formatFileSize(null, false));
        // 1536 is 1.5 × 1024, and KB drops the fraction, while MB below keeps two decimals.
        assertEquals("1 KB", AppUtils.formatFileSize(1536L, false));
        assertEquals("1.50 MB", AppUtils.formatFileSize(1572864L, false));
    }
}
