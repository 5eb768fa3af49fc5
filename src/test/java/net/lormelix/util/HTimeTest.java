/*
 * Robolectric tests for HTime's conversions between epoch milliseconds, seconds, integer dates and
 * hhmm times, and their texts. Expected instants are built with the local Calendar, so they hold
 * in any time zone. The text checks expect US-English formats such as "March 5, 2020".
 */
package net.lormelix.util;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class HTimeTest {
    private static final long DAY = 86_400_000L;

    private static long at(int year, int month, int day, int hour, int minute, int second) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes every field, including milliseconds, so the instant is exact. month - 1
        // converts to Calendar's zero-based months.
        c.clear();
        c.set(year, month - 1, day, hour, minute, second);
        return c.getTimeInMillis();
    }

    private static long todayAt(int hour, int minute) {
        // Only hour and minute are set; the current seconds and milliseconds remain.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return c.getTimeInMillis();
    }

    private static String when(long ms) {
        // The labels are passed in the order today, tomorrow, yesterday, "in {x} days" and the
        // word before the time.
        return HTime.ms2when(ms, "today", "tomorrow", "yesterday", "in {x} days", "at");
    }

    @Test
    public void whenInWords() {
        assertEquals("today at 09:05", when(todayAt(9, 5)));
        assertEquals("yesterday at 23:59", when(todayAt(23, 59) - DAY));
        assertEquals("tomorrow at 00:00", when(todayAt(0, 0) + DAY));
        long inThreeDays = System.currentTimeMillis() + 3 * DAY + 60_000;
        // A time three days and one minute ahead is expected to read "in 4 days".
        assertEquals("in 4 days at " + HTime.ms2textHm(inThreeDays), when(inThreeDays));
        // Zero is shown as "-".
        assertEquals("-", when(0));
    }

    @Test
    public void hhmmValues() {
        // 1234 is 12:34, so 12 × 3,600,000 + 34 × 60,000 = 45,240,000 ms.
        assertEquals(45_240_000L, HTime.hhmm2ms(1234));
        assertEquals("09:05", HTime.hhmm2Text(905));
        assertEquals("12:34", HTime.hhmm2Text(1234));
    }

    @Test
    public void ymdWithZeroBasedMonthRoundTrips() {
        long march5 = at(2020, 3, 5, 14, 7, 9);
        // ms2Ymd stores the month zero-based, so March 5 becomes 20200205. ymd2ms takes the same
        // form back, and dividing then multiplying by 1000 drops any milliseconds.
        assertEquals(20200205, HTime.ms2Ymd(march5));
        assertEquals(at(2020, 3, 5, 0, 0, 0), HTime.ymd2ms(20200205) / 1000 * 1000);
        // The hhmmss form uses a one-based month: 03 for March.
        assertEquals(20200305140709L, HTime.ms2YmdHis(march5));
        assertEquals(20200305140709L, HTime.s2YmdHis((int) (march5 / 1000)));
        assertEquals(20200305, HTime.ymd2ymd(2020, 3, 5));
        assertEquals(HTime.ms2Ymd(System.currentTimeMillis()), HTime.ms2Ymd());
        // The delta of 1 allows for a second boundary between the two calls.
        assertEquals(System.currentTimeMillis() / 1000, HTime.currentSeconds(), 1);
    }

    @Test
    public void datesAndTimesAsText() {
        long march5 = at(2020, 3, 5, 14, 7, 9);
        int seconds = (int) (march5 / 1000);
        assertEquals("March 5, 2020", HTime.ms2text(march5));
        assertEquals("March 5, 2020", HTime.s2text(seconds));
        // ymd2text takes the zero-based-month form, so 20200205 is March 5.
        assertEquals("March 5, 2020", HTime.ymd2text(20200205));
        assertEquals("-", HTime.ymd2text(0));
        assertEquals("14:07", HTime.ms2textHm(march5));
        assertEquals("14:07", HTime.s2textHm(seconds));
        // A day that is neither today nor yesterday falls back to the full date.
        assertEquals("March 5, 2020", HTime.s2text(seconds, "today", "yesterday"));
        assertEquals("today", HTime.s2text(HTime.currentSeconds(), "today", "yesterday"));
        assertEquals("yesterday", HTime.s2text((int) ((todayAt(12, 0) - DAY) / 1000), "today", "yesterday"));
    }
}
