/*
 * Reports the current time either as text, using date patterns obtained through StringDecoder, or
 * as whole seconds since the Unix epoch. Each method builds its own SimpleDateFormat on every
 * call, so no formatter object is shared between calls.
 */
package app.device;

import com.norvodex.videochat.StringDecoder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {
    public static String formatNow() {
        String DATE_FORMAT = StringDecoder.decode("eTl5YnlleTQtOU00TWMtMGQ4ZG", "9be494c08a9b112dc6fea404e9ca4a27", "EgOUhiSDE6MW0ybWQ6Y3M2c2Y=");
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        return sdf.format(new Date());
    }
    public static int unixTimestamp() {
        // Dividing the long millisecond count by 1000 already truncates to whole seconds before
        // floor runs, and the int cast then narrows that count.
        return (int) Math.floor(new Date().getTime() / 1000l);
    }
    public static String formatUtcNow() {
        String DATE_FORMAT = StringDecoder.decode("eWZ5NXlheTEtNk03TWMtZmQwZD", "f5a167cf0102d2f31d79e02e76753960", "EgMEgySGQ6Mm1mbTM6MXNkczc=");
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        sdf.setTimeZone(TimeZone.getTimeZone(StringDecoder.decode("RzVN", "5c02347ee8dbf4eb35e415d66d88cb8b", "Y1Qw")));
        return sdf.format(new Date());
    }
    public static int utcToUnixTimestamp() {
        SimpleDateFormat sdf = new SimpleDateFormat(StringDecoder.decode("eTZ5ZXk3eTUtOE0yTTNNYy1jZGJk", "6e75823ccbcdd3ad9b232543d95012c5", "YyBkSGRIMzphbWRtOTpiczJzMw=="));
        sdf.setTimeZone(TimeZone.getTimeZone(StringDecoder.decode("RzlN", "96a7672477614c911e2b175304a3c885", "NlRh")));
        SimpleDateFormat out = new SimpleDateFormat(StringDecoder.decode("eTV5MXkyeTctMU0zTTFNNC1iZDZk", "51271314b686f5bc167742bdad48f190", "OCA2SGZINTpibWNtMTo2czdzNw=="));
        try {
            // Formats now in the zone set on sdf, then parses that text with out, which keeps the
            // default zone. The seconds returned are therefore that zone's wall-clock time read as
            // local time, and a parse failure yields 0.
            Date d = out.parse(sdf.format(new Date()));
            return (int) Math.floor(d.getTime() / 1000l);
        } catch (ParseException e) {
            return 0;
        }
    }
}
