/*
 * Converts between UTC ISO-8601 strings, epoch milliseconds and display strings for logs, chats
 * and posts, and adds a few device and clock helpers. Most ISO-based formatters first call
 * getCalendarFromISO to get epoch milliseconds. They then format those milliseconds in the
 * device's default time zone with English-locale patterns. The chat helpers compare calendar days
 * against the current time, and getRemainingTime chooses a relative phrase, a clock time or a date
 * according to age. Parse failures go to Utils.reportException instead of being thrown, and each
 * method returns a fallback value.
 */
package com.app.rcn.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.app.rcn.R;

import java.sql.Date;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public class TimeUtils {
	public static String getLogTime(String date) {
		Long timeMilli = getCalendarFromISO(date);
		java.util.Date milliSeconds = new Date(timeMilli);
		
	    return new SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(milliSeconds).toUpperCase().replaceAll(".M.", "M");
	}
	
	public static Long getCalendarFromISO(String date) {
		String sDate = date;
		// Drops fractional seconds but keeps the final character, so "...T03:04:05.123Z" becomes
		// "...T03:04:05Z" and matches the fixed pattern below.
		if (date.contains("."))
			sDate = date.replace(date.substring(date.indexOf('.'),date.length()-1), "");
		
		// The calendar starts at the current time, and that is the value returned when parsing
		// fails.
		Calendar gCal= Calendar.getInstance();
		try {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'",Locale.ENGLISH);
			// 'Z' is a quoted literal in the pattern, so the zone must be set to UTC explicitly
			// for the text to be read as UTC.
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			gCal.setTime(df.parse(sDate));
		} catch (ParseException e) {
			Utils.reportException(e);
		}
	    return gCal.getTimeInMillis();
	}
	
	/**
	 * Formats now in UTC with the same pattern getCalendarFromISO reads, so the two round-trip at
	 * whole-second precision.
	 */
	public static String getCurrentTineInISO() {
		java.util.Date now = new Date(System.currentTimeMillis());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'",Locale.ENGLISH);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(now);
	}
	
	public static String getDateString(String date) {
		Long timeMilli = getCalendarFromISO(date); 
		java.util.Date mDate = new Date(timeMilli);
	    // "LLL" gives the abbreviated English month name, followed by a two-digit day and a
	    // four-digit year.
	    return new SimpleDateFormat("LLL dd, yyyy", Locale.ENGLISH).format(mDate);
	}
	
	/**
	 * Compares dd/MM/yy strings in the default zone: the same day as now gives the localized
	 * "today" string, the same day as exactly 24 hours ago gives "yesterday", and anything else
	 * gives the dd/MM/yy text itself.
	 */
	public static String getChatDate(long unixTime) {
		java.util.Date mDate = new Date(unixTime);
		java.util.Date sysDate = new Date(System.currentTimeMillis());
		// 24*60*60*1000 is 86,400,000 ms, which fits in an int.
		java.util.Date yesterday = new Date(System.currentTimeMillis() - 24*60*60*1000);		
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy",Locale.ENGLISH);
		String dateStr = sdf.format(mDate);
		if (dateStr.equalsIgnoreCase(sdf.format(sysDate)))
			return AppController.getInstance().getString(R.string.today);
		else if (dateStr.equalsIgnoreCase(sdf.format(yesterday)))
			return AppController.getInstance().getString(R.string.yesterday);
		else
			return dateStr;
	}
	
	public static String getChatDate(long timeUTC, long timeOffset) {
		// The caller's offset is added to the UTC milliseconds before formatting, and formatting
		// still uses the default zone.
		long time = timeUTC + timeOffset;
		return getChatDate(time);
	}
	
	public static String getChatTime(long timeUTC, long timeOffset) {
		long time = timeUTC + timeOffset;
		return getChatTime(time);
	}
	
	public static String getChatTime(long unixTime) {
		java.util.Date date = new Date(unixTime);
	    return new SimpleDateFormat("hh:mm a",Locale.ENGLISH).format(date).toUpperCase();
	}
	
	public static String getDateTimeString(String date) {
		Long timeMilli = getCalendarFromISO(date);
		java.util.Date mDate = new Date(timeMilli);
	    
		SimpleDateFormat sdfDate = new SimpleDateFormat("LLL dd yyyy", Locale.ENGLISH);
		SimpleDateFormat sdfTime = new SimpleDateFormat("hh:mm a",Locale.ENGLISH);
		
		// The date and the time are joined by a newline, so the result spans two lines when
		// displayed.
		return sdfDate.format(mDate)+"\n"+sdfTime.format(mDate).toUpperCase();
	}
	
	public static String getDateString(int year, int month, int date) {
		// This Date constructor takes years since 1900 and a zero-based month, so month 0 is
		// January.
		Date d = new Date(year-1900,month,date);
		return new SimpleDateFormat("LLL dd yyyy", Locale.ENGLISH).format(d);
	}
	
	public static String getTimeString(int hr, int min) {
		// Turns 24-hour input into 12-hour text: (13, 5) gives "1:05 PM", (0, 30) gives "12:30 AM"
		// and (12, 0) gives "12:00 PM".
		return ((hr%12==0)?12:(hr%12))+":"+(min<10?"0":"")+min+" "+((hr>=12)?"PM":"AM");
	}
	
	/**
	 * The fields are read in the default zone and the resulting instant is written in UTC; month
	 * is zero-based as in Calendar.
	 */
	public static String getDateTimeInISO(int year, int month, int date, int hr, int min) {
		Calendar cal = Calendar.getInstance();
		cal.set(year, month, date, hr, min);
		java.util.Date mDate = new Date(cal.getTimeInMillis());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'",Locale.ENGLISH);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(mDate);
	}
	
	/**
	 * An age under 60 seconds, or a future time, gives "Just now". Under an hour gives whole
	 * minutes, so 150 seconds gives "2 mins ago". Under a day gives getChatTime's clock time, and
	 * anything older gives getChatDate's day label.
	 */
	public static CharSequence getRemainingTime(String date) {
		long timeUTC = getCalendarFromISO(date);
		String postTimeStamp = "" +(timeUTC / 1000);
		String currentTimeStamp = "" + (System.currentTimeMillis() / 1000);
		String tempTime = "";

		// A post time of 0 seconds, the epoch instant, is treated as just posted.
		if (postTimeStamp.contentEquals("0")) {
			return "Just now";
		}
		double diff = Double.parseDouble(currentTimeStamp)
				- Double.parseDouble(postTimeStamp);

		if (diff < 60)
			return "Just now";

		else if ((diff > 60) && diff < 3600) {
			tempTime = "" + (int) (diff / 60);
			tempTime += " mins ago";
			return tempTime;

		} else if ((diff > 3600) && diff < (24 * 60 * 60)) { 
			// the formatters expect milliseconds
			return getChatTime(Long.parseLong(postTimeStamp) * 1000); 

		} else 
			return getChatDate(Long.parseLong(postTimeStamp) * 1000); 

	}

	public static String getCurrentDay(){
		Calendar c = Calendar.getInstance();
		// Gives the full English weekday name for the current default-zone date, such as "Monday".
		SimpleDateFormat simpleDateformat = new SimpleDateFormat("EEEE", Locale.ENGLISH);
		return simpleDateformat.format(c.getTime());
	}

	/**
	 * Re-renders a date string from one pattern into another, returning null when the input does
	 * not parse.
	 */
	public static String getTimeFromDateString(String fromDateFormat, String date,String toDateFormat){
		SimpleDateFormat fromFormat = new SimpleDateFormat(fromDateFormat,Locale.ENGLISH);
		java.util.Date parsed = null;
		try {
			parsed = fromFormat.parse(date);
		} catch (ParseException e) {
			System.out.println("DateParse Exception.. ");
			Utils.reportException(e);
		}

		SimpleDateFormat toFormat = new SimpleDateFormat(toDateFormat,Locale.ENGLISH);
		String time = null;
		if(parsed != null){
			time = toFormat.format(parsed);
		}
		return time;
	}


	/**
	 * Parses in the default zone; 0 is returned both for an empty date or pattern and for a parse
	 * failure.
	 */
	public static long getMilliseconds(String date, String from){

		if(TextUtils.isEmpty(date) || TextUtils.isEmpty(from))
			return 0;

		long timeMillisecond = 0;

		SimpleDateFormat fromFormat = new SimpleDateFormat(from,Locale.ENGLISH);

		java.util.Date parsed = null;
		try {
			parsed = fromFormat.parse(date);

			if(parsed != null){
				timeMillisecond = parsed.getTime();
			}
		} catch (ParseException e) {
			Utils.reportException(e);
		}
		
		return timeMillisecond;
	}

	/**
	 * Reads the text as UTC, writes that instant in the device zone, then parses that text back in
	 * the device zone; returns 0 for empty input or a parse failure.
	 */
	public static long getLocalMillisFromUTC(String date,String from){

		if(TextUtils.isEmpty(date) || TextUtils.isEmpty(from))
			return 0;


		SimpleDateFormat utcFormat = new SimpleDateFormat(from,Locale.ENGLISH);
		SimpleDateFormat localFormat = new SimpleDateFormat(from,Locale.ENGLISH);
		utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		localFormat.setTimeZone(TimeZone.getDefault());
		try {
            java.util.Date utcDateValue = utcFormat.parse(date);
            String localDateValue = localFormat.format(utcDateValue);
            java.util.Date localDate = localFormat.parse(localDateValue);
            
			return localDate.getTime();

		} catch (ParseException e) {
			Utils.reportException(e);
			System.out.println("DateParse Exception.. ");
		}

		return 0;
	}

	public static int getElapsedTime(String isoDate) {

		// The long division truncates to whole seconds before the value becomes a double, and a
		// future time gives 0.
		double postDate = getCalendarFromISO(isoDate) / 1000;
		double currentTime = System.currentTimeMillis() / 1000;
		if (currentTime < postDate)
			return 0;
		return (int) (currentTime - postDate);
	}

	/**
	 * For example, 45 gives "45 seconds", 125 gives "2 minutes 5 seconds" and 3720 gives "1 hours
	 * 2 minutes". From one hour up the seconds are dropped, and a zero minute or second part is
	 * left out.
	 */
	public static String getElapsedTimeString(int nSeconds) {
		int hr, min, sec, rem;
        
        if (nSeconds < 60)
		     return nSeconds + " seconds";
        else if (nSeconds < 60*60) {
        	min = nSeconds / 60;
        	rem = nSeconds % 60;
        	sec = rem;
        	return min + " minutes" + (sec!=0?(" "+sec+" seconds"):"");
        }
        else {
            hr = nSeconds / (60*60);
            rem = nSeconds % (60*60); 
            min = rem / 60;
            return hr + " hours" + (min!=0?(" "+min+" minutes"):""); 	
        }        	
    }

	public static long getISTCurrentTime() {
		// This is milliseconds since device boot including deep sleep, not wall-clock time.
		return SystemClock.elapsedRealtime(); 
	}
	
	/**
	 * Returns null for a null context, otherwise the Settings.Secure ANDROID_ID string.
	 */
	public static String getDeviceId(Context context){
		 if (context == null) {
			 return null;
		 }
		 return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
 	}
	
	public static int getRandomNumber(int min, int max) {
		   Random r = new Random();
		   // Both bounds are inclusive: (3, 5) calls nextInt(3), which gives 0 to 2, then adds 3.
		   // max must be at least min, or nextInt throws.
		   return r.nextInt(max - min + 1) + min;
	}
	
	public static long getDateTimestamp(String date, String format) {
		DateFormat dateFormat = new SimpleDateFormat(format,Locale.ENGLISH);
		java.util.Date d = null;
		try {
			d = dateFormat.parse(date);
		} catch (ParseException e) {
			Utils.reportException(e);
		}
		// Unlike getMilliseconds, this method returns -1 on a parse failure.
		return d != null ? d.getTime() : -1;
	}

	public static String getDate(long timeStamp) {
		Date mDate = new Date(timeStamp);
		SimpleDateFormat simpleDateformat = new SimpleDateFormat("dd/MM/yy",Locale.ENGLISH);
		return simpleDateformat.format(mDate);
	}

	public static long getServerTime(Context context) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		long timeStamp = settings.getLong("serverTimeDifference", 0);
		// Subtracts the stored "serverTimeDifference" preference from device time; with no stored
		// value the offset is 0 and device time is returned.
		return System.currentTimeMillis() - timeStamp;

	}
	
	/**
	 * Gives today at 00:00:00 in the default zone.
	 */
	public static java.util.Calendar getMorningDate() {
		Calendar c = Calendar.getInstance();
		c.set(java.util.Calendar.HOUR_OF_DAY, 0);
		c.set(java.util.Calendar.MINUTE, 0);
		c.set(java.util.Calendar.SECOND, 0);
		return c;
	}

	public static java.util.Calendar getPreviousDate(java.util.Calendar c) {
		// Mutates and returns the same Calendar, so the caller's instance also moves back one day.
		c.add(java.util.Calendar.DATE, -1);
		return c;
	}

}
