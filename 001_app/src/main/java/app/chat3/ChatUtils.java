/*
 * Static helpers: an error map with level, code and arg keys that callers send to a client's
 * onError handler, plus clock and date-stamp helpers.
 */
package app.chat3;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

public class ChatUtils {
	public static HashMap buildErrorMap(String type, String name, String value) {
		HashMap data = new HashMap<String,String>();
		
		data.put("level", type);
		data.put("code", name);
		data.put("arg", value);
		
		return data;
	}
	
	/**
	 * Formats now as a GMT wall-clock string, and Timestamp.valueOf reads that back in the JVM
	 * default zone, so the result is shifted by that zone's offset.
	 */
	public static long getGmtMillis() {
		TimeZone gmtZone = TimeZone.getTimeZone("GMT");
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		sdf.setTimeZone(gmtZone);
		
		String timeString = sdf.format(new GregorianCalendar(gmtZone).getTime());
		
		return Timestamp.valueOf(timeString).getTime();
	}
	
	public static long getCurrentMillis() {
		return (new Date()).getTime();
	}
	
	/**
	 * Neither day nor month is zero-padded, and month is made one-based; e.g. day 5 with month
	 * index 2 gives "5-3-" plus the year.
	 */
	public static String getDateStamp() {
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		
		return String.valueOf(day) + "-" + String.valueOf(month) + "-" + String.valueOf(year);
	}
}
