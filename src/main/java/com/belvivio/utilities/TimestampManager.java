/*
 * Turns microsecond timestamps into display text, either with fixed US-locale patterns wrapped as
 * Spanned or with Android DateUtils strings tied to the current time. Each formatter divides its
 * input by 1000 to get the milliseconds that Date and DateUtils expect.
 */
package com.belvivio.utilities;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimestampManager {

	public static final long secondsInMilli = 1000;
	public static final long minutesInMilli = secondsInMilli * 60;
	public static final long hoursInMilli = minutesInMilli * 60;
	public static final long daysInMilli = hoursInMilli * 24;

	public static CharSequence getFullTimestamp(long timeInMicro) {
		Spanned ret;
		
		// Zero or negative input yields an italic "Timestamp Error" instead of a date.
		if (timeInMicro > 0) {
			Date date = new Date(timeInMicro / 1000);
			// Format: 2013-09-30 12:19:00 EDT
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.US);
			String timestamp = sdf.format(date);
			ret = Html.fromHtml(timestamp);
		} else ret = Html.fromHtml("<i>Timestamp Error</i>");

		return ret;
	}
	
	public static CharSequence getNormalTimestamp(long timeInMicro) {
		Spanned ret;
		
		if (timeInMicro > 0) {
			Date date = new Date(timeInMicro / 1000);
			// Format: 27 Sep 2013 @ 05:38 PM
			SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy @ hh:mm a", Locale.US);
			String timestamp = sdf.format(date);
			ret = Html.fromHtml(timestamp);
		} else ret = Html.fromHtml("<i>Timestamp Error</i>");

		return ret;
	}

	/*
	 * Format the time if it falls on the current day, otherwise the date
	 */
	public static CharSequence getAbsoluteTimeString(long timeInMicro) {
		return DateUtils.formatSameDayTime(timeInMicro / 1000, System.currentTimeMillis(), DateFormat.MEDIUM, DateFormat.SHORT);
	}

	/*
	 * Format time and date relative to the current time
	 */
	public static CharSequence getRelativeTimeString(Context ctx, long timeInMicro) {
		return DateUtils.getRelativeDateTimeString(ctx, timeInMicro / 1000, DateUtils.DAY_IN_MILLIS, DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL);
	}
	
	public static long addDaysToTime(long currentTime, int addDays) {
		// Unlike the formatters, this works in milliseconds: adding 2 days adds 2 × 86,400,000 =
		// 172,800,000 to currentTime, and a negative addDays moves the time back.
		return currentTime + (daysInMilli * addDays);
	}

}
