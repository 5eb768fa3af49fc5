package net.lormelix.util;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date and time helper
 */

public class HTime {
    /**
     * This Calendar is shared and is not synchronized. Every method here resets its time, so calls
     * from more than one thread can interfere.
     */
    private static Calendar calendar;

    /**
     * get calendar
     */
    public static Calendar calendar(){
        if(calendar==null)
            calendar = Calendar.getInstance();

        return calendar;
    }

    /**
     * get current in seconds
     * @return current time in seconds
     */
    public static int currentSeconds(){
        // Seconds since the epoch, truncated to an int.
        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * time to words
     *
     * @param ms time in milliseconds
     * @param today word for today
     * @param tomorrow word for tomorrow
     * @param yesterday word for yesterday
     * @param inXdays word for in few days, {x} will be replaced with value
     * @param at string like "at" to be used in result string
     * @return when string
     */
    public static String ms2when(long ms, String today, String tomorrow, String yesterday, String inXdays, String at){
        // Zero and negative timestamps give "-".
        if(ms<=0)return "-";

        long currentMS = System.currentTimeMillis();
        int currentYMD = ms2Ymd(currentMS);
        String when = "";
        calendar();
        calendar.setTimeInMillis(ms);
        int h = calendar.get(Calendar.HOUR_OF_DAY);
        int m = calendar.get(Calendar.MINUTE);

        // Compares calendar days instead of 24-hour differences. Shifting ms by one day and
        // matching today identifies yesterday or tomorrow.
        if(currentYMD == ms2Ymd(ms))
            when += today;
        else if(currentYMD == ms2Ymd(ms + 1000 * 60 * 60 * 24))
            when += yesterday;
        else if(currentYMD == ms2Ymd(ms - 1000 * 60 * 60 * 24))
            when += tomorrow;
        else {
            // Example: 3.5 days ahead gives 3 + 1 = 4. For past dates the count is zero or
            // negative.
            long day = (ms-currentMS) / (1000 * 60 * 60 * 24) + 1;
            when += inXdays.replace("{x}", day + "");
        }

        // Hours and minutes are zero-padded to two digits, for example 9:05 becomes "09:05".
        return when + " " + at + " " + (h>9 ? h : "0"+h) + ":" + (m>9?m:"0"+m);
    }

    /**
     * convert value as 1234 to miliseconds like 45240000
     */
    public static long hhmm2ms(int value){
        // Example: 1234 means 12 h 34 min, which is 45240000 ms.
        int h = value / 100;
        int m = value - h * 100;

        // This is int arithmetic, so results stay within int range only for values up to about 596
        // hours.
        return (h*60*60 + m*60) * 1000;
    }

    /**
     * convert value as 1234 to 12:34 string time
     */
    public static String hhmm2Text(int value){
        int h = value / 100;
        int m = value - h * 100;

        return (h>9 ? h : "0"+h) + ":" + (m>9?m:"0"+m);
    }

    /**
     * get year-month-day as integer from timestamp (month is zero-based)
     *
     * @param timestamp (milisecond)
     * @return integer as yyyymmdd
     */
    public static int ms2Ymd(long timestamp){
        calendar();
        calendar.setTimeInMillis(timestamp);

        int m = calendar.get(Calendar.MONTH);
        int d = calendar.get(Calendar.DAY_OF_MONTH);

        // The month is zero-based. Example: 5 March 2020 gives 20200205. The result can only be
        // compared with other ms2Ymd values or fed to ymd2ms.
        return Integer.parseInt("" + calendar.get(Calendar.YEAR) +
                (m>9?m:"0"+m) +
                (d>9?d:"0"+d));
    }

    /**
     * get Ymd for current milliseconds
     * @return integer as yyyymmdd
     */
    public static int ms2Ymd(){
        return ms2Ymd(System.currentTimeMillis());
    }

    /**
     * get YmdHis from timestamp
     * @param timestamp ms
     * @return long integer
     */
    public static long ms2YmdHis(long timestamp){
        calendar();
        calendar.setTimeInMillis(timestamp);

        // Unlike ms2Ymd, the month here is one-based. Example: 5 March 2020 at 14:07:09 gives
        // 20200305140709.
        int m = calendar.get(Calendar.MONTH) + 1;
        int d = calendar.get(Calendar.DAY_OF_MONTH);
        int h = calendar.get(Calendar.HOUR_OF_DAY);
        int mi = calendar.get(Calendar.MINUTE);
        int s = calendar.get(Calendar.SECOND);

        return Long.parseLong("" + calendar.get(Calendar.YEAR) +
                (m>9?m:"0"+m) +
                (d>9?d:"0"+d) +
                (h>9?h:"0"+h) +
                (mi>9?mi:"0"+mi) +
                (s>9?s:"0"+s));
    }

    /**
     * get YmdHis from actual date
     * @return long Integer
     */
    public static long ms2YmdHis(){
        return ms2YmdHis(System.currentTimeMillis());
    }

    /**
     * get date string from milliseconds, locale long format
     * @param timestamp ms
     * @return date string
     */
    public static String ms2text(long timestamp){
        calendar();
        calendar.setTimeInMillis(timestamp);

        final DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(AppBase.getAppContext());
        return dateFormat.format(new Date(calendar.getTimeInMillis()));
    }

    /**
     * get time string from milliseconds
     * @param timestamp ms
     * @return date string
     */
    public static String ms2textHm(long timestamp){
        calendar();
        calendar.setTimeInMillis(timestamp);

        int h = calendar.get(Calendar.HOUR_OF_DAY);
        int m = calendar.get(Calendar.MINUTE);

        return (h>9?h:"0"+h) + ":" + (m>9?m:"0"+m);
    }

    /**
     * get miliseconds from ymd
     * @return milliseconds
     */
    public static long ymd2ms(int ymd){
        calendar();

        int y = ymd / 10000;
        // Expects a zero-based month as produced by ms2Ymd. Example: 20200205 maps to 5 March 2020
        // at 00:00.
        int m = (ymd - y * 10000) / 100;
        int d = ymd - y * 10000 - m * 100;

        // Milliseconds are not reset and keep whatever was left from the last use of the shared
        // calendar.
        calendar.set(y, m, d, 0, 0, 0);

        return calendar.getTimeInMillis();
    }

    /**
     * date string from ymd
     * @param ymd date
     * @return date string
     */
    public static String ymd2text(int ymd){
        if(ymd<=0)return "-";

        int y = ymd / 10000;
        int m = (ymd - y * 10000) / 100;
        int d = ymd - y * 10000 - m * 100;

        calendar();
        // Only the date is set. The time of day left over in the shared calendar is kept.
        calendar.set(y, m, d);

        final DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(AppBase.getAppContext());
        return dateFormat.format(new Date(calendar.getTimeInMillis()));
    }

    /**
     * get YmdHis from seconds
     * @param time seconds
     * @return long integer
     */
    public static long s2YmdHis(int time){
        return ms2YmdHis((long)time * 1000);
    }

    /**
     * get date string from seconds, locale long format
     * @param time seconds
     * @return date string
     */
    public static String s2text(int time){
        return ms2text((long) time * 1000);
    }

    /**
     * get date string from seconds, if today, yesterday show text instead date (locale long format)
     * @param time seconds
     * @param todayText text for today
     * @param yesterdayText text for yesterday
     * @return date string or todayText/yesterdayText if today/yesterday
     */
    public static String s2text(int time, String todayText, String yesterdayText){
        String res;
        int currDate = HTime.ms2Ymd();

        if(currDate == HTime.ms2Ymd((long) time * 1000))
            res = todayText;
        else if(currDate == HTime.ms2Ymd((long) time * 1000 + 1000 * 60 * 60 * 24))
            res = yesterdayText;
        else
            res = HTime.s2text(time);

        return res;
    }

    /**
     * get time string from seconds
     * @param time seconds
     * @return date string
     */
    public static String s2textHm(int time){
        return ms2textHm((long) time * 1000);
    }

    /**
     * @return (YYYY)(MM)(DD) as int
     */
    public static int ymd2ymd(int y, int m, int d){
        // Here m is used as given, unlike ms2Ymd, which expects a zero-based month.
        return (y * 10000) + (m * 100) + d;
    }
}
