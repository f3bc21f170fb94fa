/*
 * Static helpers shared by the radio screens. They split a stream metadata string into key/value
 * pairs, test whether a date falls on today's calendar day, and compare the stored last-update
 * time with the date from the update feed. The update check also records when it ran in the shared
 * preferences file. A last helper shifts entries out of a long array.
 */
package com.drasator.apps.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.drasator.apps.radio.xml.LastUpdateParser;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

public class Utility {

	public final static int NOTIFICATION_ID = 1;
	private static String _tag = Utility.class.getName();

	/**
	 * Parts are split on the closing quote and semicolon. The key is the text before the first
	 * '=', and one character after the '=' is dropped as the opening quote. For example,
	 * "StreamTitle='Song';StreamUrl='x';" gives StreamTitle=Song and StreamUrl=x. A part with no
	 * '=' throws, is logged and is skipped.
	 */
	public static void parseSongInfo(String metaString, Map<String, String> metadata) {
		Log.d(_tag, "Parsing: " + metaString);
		String[] metaParts = metaString.split("';");
		for (int i = 0; i < metaParts.length; i++) {

			try {
				String key = metaParts[i].substring(0, metaParts[i].indexOf("=")).trim();
				String data = metaParts[i].substring(metaParts[i].indexOf("=") + 1);
				data = data.substring(1, data.length()).trim();
				metadata.put(key, data);
			} catch (Exception e) {
				Log.i(_tag, "String:" + metaParts[i]);
				if (e.getMessage() != null)
					Log.e(_tag, e.getMessage());
			}

		}
	}

	/**
	 * Compares year, month and day in the default time zone, so any time of day on today's date
	 * returns true.
	 */
	public static boolean isToday(Date date) {
		boolean isToday = false;
		// Get Todays Date Components
		Calendar cal1 = new GregorianCalendar();
		cal1.setTime(new Date());
		int cal1Year = cal1.get(Calendar.YEAR);
		int cal1Month = cal1.get(Calendar.MONTH);
		int cal1Day = cal1.get(Calendar.DAY_OF_MONTH);

		// Get Date Components
		Calendar cal2 = new GregorianCalendar();
		cal2.setTime(date);
		int cal2Year = cal2.get(Calendar.YEAR);
		int cal2Month = cal2.get(Calendar.MONTH);
		int cal2Day = cal2.get(Calendar.DAY_OF_MONTH);

		// Compare Dates
		if (cal2Year == cal1Year && cal2Month == cal1Month && cal2Day == cal1Day) {
			isToday = true;
		}
		return isToday;
	}

	
	/**
	 * LAST_CHECK is written before the feed is fetched, so it is recorded even when the fetch
	 * fails. A stored value of 0 becomes the epoch, so any real feed date counts as newer. A null
	 * date or any thrown error leaves the result false.
	 */
	public static boolean checkForUpdate(Context context) {

		boolean update = false;
		// Get Last Update
		SharedPreferences settings = context.getSharedPreferences(Constants.PREFS_NAME, 0);
		long lastDate = settings.getLong(Constants.LAST_UPDATE, 0);
		Date lastUpdate = new Date(lastDate);

		// Set Last Check
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(Constants.LAST_CHECK, new Date().getTime());
		editor.commit();

		try {
			// Perform Application Update Check
			LastUpdateParser updateParser = new LastUpdateParser(Constants.UPDATE_FEED);
			Date lastUpdateXML = updateParser.parse();
			if (lastUpdateXML != null)
				if (lastUpdate.before(lastUpdateXML)) {
					update = true;
				}
		} catch (Throwable t) {
			Log.e(_tag, t.getMessage(), t);
		}
		
		return (update);		
	}
	
	/**
	 * Shifts the entries after place one slot left and zeroes the last slot, keeping the length.
	 * For example, [5,6,7] with place 0 becomes [6,7,0]. An empty array throws on the final
	 * assignment.
	 */
	public static void remove(long[] input, int place) {
	   for (int i = place; i < input.length - 1; i++) {
	      input[i] = input[i + 1];
	   }
	   input[input.length - 1] = 0;
	}
	

}
