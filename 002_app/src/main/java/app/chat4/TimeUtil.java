package app.chat4;

import com.norvodex.videochat.StringDecoder;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Date and time functionality for easier use.
 */
public class TimeUtil {

    /**
     * Builds a HashMap holding the three given values under fixed keys.
     * @param first The first value
     * @param second The second value
     * @param third The third value
     * @return A HashMap containing the given values
     */
    public static HashMap buildParams(String first, String second, String third) {
        HashMap params = new HashMap();
        params.put(StringDecoder.decode("bDNlNXZm", "35f2576547f8ee3ebe39652b321f6933", "ZTJsNQ=="), first);
        params.put(StringDecoder.decode("YzNvNm", "36a3c62c7d5eb3e5474905385faacb99", "RhZTM="), second);
        params.put(StringDecoder.decode("YTRy", "4c07711b3115f63656700d9307753677", "Y2cw"), third);

        return params;
    }

    /**
     * Formats the current time in a fixed time zone and parses it back as a local timestamp.
     * @return The resulting number of milliseconds
     */
    public static long currentTimeInTimezone() {
        TimeZone timezone = TimeZone.getTimeZone(StringDecoder.decode("RzZN", "65d8f0a7e0a55ab2bb12cba682dc1d20", "NVRk"));
        SimpleDateFormat formatter = new SimpleDateFormat(StringDecoder.decode("eTJ5N3lkeWUtNE00TTQtMmQ2ZD", "27de444263a803454f0e88d499a54386", "MgYUg4SDA6M200bTU6NHNmczA="));
        formatter.setTimeZone(timezone);

        Date timeParsed = new GregorianCalendar(timezone).getTime();
        Timestamp stamp = Timestamp.valueOf(formatter.format(timeParsed));
        long time = stamp.getTime();

        return time;
    }

    /**
     * Returns the current time in milliseconds (1970+).
     * @return Long representing current time in milliseconds since the epoch.
     */
    public static long currentTimeMillis() {
        java.util.Date date = new java.util.Date();
        long time = date.getTime();

        return time;
    }

    /**
     * Returns today's date as day, month and year joined by separators.
     * The month is zero-based, as returned by Calendar.
     * @return The date in the given format
     */
    public static String getTodayStamp() {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int daY = cal.get(Calendar.DAY_OF_MONTH);

        return String.valueOf(daY) + StringDecoder.decode("LW", "e6d2b10e6dac19e695f294d068908f91", "U=") + String.valueOf(month) + StringDecoder.decode("LT", "5a00322e8adcb5fd70386d74f885c9cd", "U=") + String.valueOf(year);
    }
}
