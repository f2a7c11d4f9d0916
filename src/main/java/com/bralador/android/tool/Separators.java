/*
 * Separator strings that DateTime.getFullDateAndTime checks for and inserts when it completes
 * timestamp text.
 */
package com.bralador.android.tool;

public class Separators {
	public static final String YearMonth = "-";
	public static final String MilliSecSeparator = ".";
	public static final String DateTimeLocal = " ";
	public static final String DateTimeUTC = "T";
	public static final String HourMinute = ":";
	public static final String Dot = ".";

}
