/*
 * Shared constants: station feed addresses, audio format tags, the preferences file and key names,
 * and default limits and timeouts. Utility reads UPDATE_FEED, PREFS_NAME, LAST_UPDATE and
 * LAST_CHECK during its update check.
 */
package com.drasator.apps.common;

public class Constants {

	// Data Feeds
	public static final String MAIN_FEED = "http://api.radio.example/getAppStationFeed/?aid=YOUR_APP_ID";
	public static final String TEST_FEED = "http://api.radio.example/getTESTAppStationFeed/?aid=YOUR_APP_ID";
	/**
	 * Utility.checkForUpdate parses this feed for the date it compares with the stored
	 * LAST_UPDATE.
	 */
	public static final String UPDATE_FEED = "http://api.radio.example/getAppStationFeedUpdate/?aid=YOUR_APP_ID";

	// Audio Formats
	public static final String AAC = "AAC";
	public static final String MP3 = "MP3";

	// Preferences File Name 
	public static final String PREFS_NAME = "preferences";
	
	// Preferences Values
	public static final String LAST_CHECK = "last_check";
	/**
	 * checkForUpdate reads LAST_UPDATE, using 0 when it is absent, and stores the current time
	 * under LAST_CHECK on every call.
	 */
	public static final String LAST_UPDATE = "last_update";

	// Defaults
	public static final Integer MAX_METADATA_ERRORS = 3;
	public static final Integer BUFFER_SIZE = 5;
	
	// Timeout Defaults
	public static final Integer SOCKET_TIMEOUT = 10000;
	public static final Integer CONNECTION_TIMEOUT = 5000;
	public static final Integer MONITOR_RESTART_TIMEOUT = 20;
	public static final Integer NUMBER_OF_RESTARTS = 2;
	public static final Integer CONNECTION_HOLD_TIMEOUT = 20000;

}
