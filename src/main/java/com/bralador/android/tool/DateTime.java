/*
 * Converts between Date values and text timestamps. GetUTCDate(Date) formats a date in UTC as
 * yyyy-MM-dd'T'HH:mm:ss.SSS. GetUTCDate(String, Date) fills in missing parts with
 * getFullDateAndTime, parses with the same pattern, then tries two older layouts, and returns the
 * caller's default if all fail. The shared SimpleDateFormat instances are used only while a
 * one-permit semaphore is held. getFormatedDateAndTime uses the device's date and time formats,
 * fetched from the first Context passed in and then cached.
 */
package com.bralador.android.tool;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.Semaphore;

public class DateTime {

	public static final long MinutesPerHour = 60;
	public static final long SecondsPerMinute = 60;
	public static final long HoursPerDay = 24;

	public static final long MilliSecPerSecond = 1000;
	public static final long MilliSecPerMinute = SecondsPerMinute * MilliSecPerSecond;
	public static final long MilliSecPerHour = MinutesPerHour * MilliSecPerMinute;
	public static final long MilliSecPerDay = HoursPerDay * MilliSecPerHour;
	/**
	 * Three days: 3 × 86,400,000 = 259,200,000 milliseconds.
	 */
	public static final long MilliSecMaxAlarmAge = 3 * MilliSecPerDay;

	private static final String DateTimeFormatUTC = "yyyy-MM-dd'T'HH:mm:ss.SSS";
	private static final String DateTimeFormatLocal = "yyyy-MM-dd HH:mm:ss.SSS";
	private static final SimpleDateFormat dateFormat_UTCFormat = new SimpleDateFormat(DateTimeFormatUTC);
	private static final SimpleDateFormat dateFormat_OldFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
	private static final SimpleDateFormat dateFormat_OldFormat2 = new SimpleDateFormat(DateTimeFormatLocal);
	private static TimeZone timeZoneUTC = TimeZone.getTimeZone("GMT+00:00");
	/**
	 * A single permit, so only one thread at a time sets the time zone on and uses the shared
	 * formatters. Both GetUTCDate methods release it in finally.
	 */
	private static Semaphore criticalSection = new Semaphore(1);

	private static final String BaseDate = "1970-01-01";
	public static final String BaseTime = "00:00:00.000";
	private static final String BaseMilliseconds = ".000";


	private static DateFormat localDateFormat;
	private static DateFormat localTimeFormat;

	private static final String DateOnly = "yyyy-MM-dd";
	private static final String DetailedTime = "HH:mm:ss.SSS";


	private static DateFormat getLocalDateFormat(Context parent) {
		// Cached on first use. Later calls ignore their Context, so a format change after that
		// point is not picked up.
		if (localDateFormat == null) localDateFormat = android.text.format.DateFormat.getDateFormat(parent);
		return localDateFormat;
	}

	private static DateFormat getLocalTimeFormat(Context parent) {
		if (localTimeFormat == null) localTimeFormat = android.text.format.DateFormat.getTimeFormat(parent);
		return localTimeFormat;
	}

	public static String getFormatedDateAndTime(Context parent, Date date) {
		return getLocalDateFormat(parent).format(date) + " " + getLocalTimeFormat(parent).format(date);
	}

	public static Date GetActualUTCDate() {
		return new Date();
	}

	public static String GetUTCDate(Date input) {
		// A null date formats the current time.
		if (input == null) input = DateTime.GetActualUTCDate();
		String result = null;
		try	{
			criticalSection.acquire();
			// The zone is set again on every call because the formatter instance is shared.
			dateFormat_UTCFormat.setTimeZone(timeZoneUTC);
			result = dateFormat_UTCFormat.format(input);
		}
		catch (Exception e)	{
		}
		finally	{
			criticalSection.release();
		}
		return result;
	}

	// Parses a UTC time text, completing missing date, time or milliseconds parts
	// ------------------------------------------------------------------
	public static Date GetUTCDate(String isoTime, Date onErrorDate) {
		try	{
			criticalSection.acquire();
			dateFormat_UTCFormat.setTimeZone(timeZoneUTC);
			String ZuluTimeSymbol = "Z";
			StringBuilder isoUTCTime = new StringBuilder(isoTime);
			// Drop a trailing zulu marker, the UTC format does not accept it
			if (isoUTCTime.substring(isoUTCTime.length()-1).equals(ZuluTimeSymbol)) {
				isoUTCTime.deleteCharAt(isoUTCTime.length()-1);
			}
			// Example: "12:30:00Z" loses the Z and becomes "1970-01-01 12:30:00.000". That fails
			// the 'T' pattern, but the second fallback parses it.
			isoTime = getFullDateAndTime(isoUTCTime.toString(), true);
			return dateFormat_UTCFormat.parse(isoTime);
		} catch (Exception e) {
			// Fall back to the older local formats
			try	{
				dateFormat_OldFormat.setTimeZone(timeZoneUTC);
				return dateFormat_OldFormat.parse(isoTime);
			}
			catch (Exception ex){
				try	{
					dateFormat_OldFormat2.setTimeZone(timeZoneUTC);
					return dateFormat_OldFormat2.parse(isoTime);
				}
				catch (Exception exx){
				}
			}
		}
		finally	{
			criticalSection.release();
		}
		return onErrorDate;
	}

	/**
	 * A text without '-' gets the base date and a space in front. A text without ':' gets the base
	 * time appended, joined by 'T' for UTC when there is no space. Otherwise ".000" is appended
	 * when there is no '.' and the last three characters do not parse as an integer.
	 */
	private static String getFullDateAndTime(String datetime, boolean isUTCDate) {
		boolean containsYearMonth = datetime.contains(Separators.YearMonth);
		boolean containsHourMinute = datetime.contains(Separators.HourMinute);
		boolean containsDateTimeLocalSeparator = datetime.contains(Separators.DateTimeLocal);
		boolean containsMilliSecondsSeparator = datetime.contains(Separators.MilliSecSeparator);
		boolean missedMilliSeconds = false;

		if (!containsYearMonth) {
			if (!containsDateTimeLocalSeparator) {
				containsDateTimeLocalSeparator = true;
				datetime = Separators.DateTimeLocal + datetime;
			}
			datetime = BaseDate + datetime;
		}
		if (!containsHourMinute) {
			if (!containsDateTimeLocalSeparator) {
				datetime = datetime + (isUTCDate ? Separators.DateTimeUTC : Separators.DateTimeLocal);
			}
			datetime = datetime + BaseTime;
			containsMilliSecondsSeparator = true;
			missedMilliSeconds = true;
		}
		if (!containsMilliSecondsSeparator) {
			if (datetime.length() > 3) {
				int millisecondsStart = datetime.length() - 3;
				String candidate = datetime.substring(millisecondsStart);
				// Any text ending in ":ss" fails here, because ":ss" is not an integer, so ".000"
				// is appended.
				Integer milliseconds = Parse.Integer(candidate, -1);
				if (milliseconds == -1) {
					missedMilliSeconds = true;
				}
			} else {
				missedMilliSeconds = true;
			}
			if (missedMilliSeconds) datetime = datetime + BaseMilliseconds;
		}
		return datetime;
	}
}
