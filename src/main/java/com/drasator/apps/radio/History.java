package com.drasator.apps.radio;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

/**
 * Pojo Object for History Table
 * 
 *
 */
public class History {

	/** History Id (PK) */
	public Long historyId;
	/** Station Id (FK) */
	public Long stationId;
	/** Artist */
	public String artist;
	/** Title */
	public String title;
	/** Date and Time when Song was added to Database */
	public Timestamp datetimeAdded;
		
	/**
	 * Matches by id when both ids are set. Otherwise it matches by artist and title, ignoring
	 * case. Otherwise it falls back to identity.
	 */
	public boolean equals(Object o) {
		boolean isEqual = false;
		History h = (History)o;
		if (this.historyId != null && h.historyId != null) 
			isEqual = this.historyId.equals(h.historyId);
		else if (this.artist != null && h.artist != null && this.title != null && h.title != null) {
			isEqual = this.artist.equalsIgnoreCase(h.artist) && this.title.equalsIgnoreCase(h.title);
		} else {
			isEqual = super.equals(o);
		}
		
		return isEqual;
	}
	
	public String toString() {
		// datetimeAdded must be set, since it is formatted unconditionally.
		SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
    	return title + " by " + artist + " on " + format.format(datetimeAdded);
	}
	
}
