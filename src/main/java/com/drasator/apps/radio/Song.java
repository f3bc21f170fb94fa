/*
 * Holds one logged song, with its artist, title and the time it was added, and prints it as title,
 * artist and a 12-hour timestamp.
 */
package com.drasator.apps.radio;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class Song {
	public Long songId;
	public String artist;
	public String title;
	public Timestamp datetimeAdded;

	@Override
	public String toString() {
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
		return title + " by " + artist + " on " + sdf.format(datetimeAdded);
	}
}
