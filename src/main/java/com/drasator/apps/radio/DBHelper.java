/*
 * Keeps the app's SQLite database file in the app's data folder and provides reads and writes for
 * stations, genre links, songs, play history and genres. The database is copied in from a bundled
 * asset when the file is missing, cannot be opened, or carries another version. Each data method
 * takes the shared lock, calls open() to set the db field to a new read-write handle, does its
 * work, and closes that handle in a finally block. Calls through one instance therefore never
 * overlap, and every call runs on its own connection. Reads map cursor columns by position into
 * Station, Song, History or Genre objects. Saves write the new row id back onto the object, and
 * saveHistory trims a station's oldest entries before each insert.
 */
package com.drasator.apps.radio;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DBHelper extends SQLiteOpenHelper{

	/**
	 * Compared with the file's stored user_version in createDatabase; a stored value other than
	 * this or 0 makes the asset copy replace the file.
	 */
	private static final int DATABASE_VERSION = 1;
	/**
	 * Serves both as the file name under DATABASE_PATH and as the asset name that
	 * copyDBFromResource reads.
	 */
	private static final String DATABASE_NAME = "181fm_db";
	private static final String _tag = DBHelper.class.getName();

	/**
	 * Column names used in query projections and as ContentValues keys; SQLite column names ignore
	 * case, so these also match the lowercase names written in the raw SQL below.
	 */
	public static final String KEY_SONG_ID = "SONG_ID";
	public static final String KEY_HISTORY_ID = "HISTORY_ID";
	public static final String KEY_STATION_ID = "STATION_ID";
	public static final String KEY_NAME = "NAME";
	public static final String KEY_DESCRIPTION = "DESCRIPTION";
	public static final String KEY_URL = "URL";
	public static final String KEY_FACEBOOK_URL = "FACEBOOK_URL";
	public static final String KEY_LOGO_URL = "LOGO_URL";
	public static final String KEY_CONTENT_TYPE = "CONTENT_TYPE";
	public static final String KEY_BITRATE = "BITRATE";
	public static final String KEY_CONTACT_EMAIL = "CONTACT_EMAIL";
	public static final String KEY_PLAYCOUNT = "PLAY_COUNT";
	public static final String KEY_GENRE_ID = "GENRE_ID";
	public static final String KEY_TITLE = "TITLE";
	public static final String KEY_ARTIST = "ARTIST";
	public static final String KEY_DATETIME_ADDED = "DATETIME_ADDED";
	public static final String KEY_GENRE = "GENRE";
	/**
	 * Ordering column shared by the genre and genre2station tables.
	 */
	public static final String KEY_ORDER = "_ORDER";
	
	/**
	 * Per-station history cap: saveHistory deletes the oldest rows until fewer than this remain,
	 * then inserts, so a station holds at most 40 rows after a save whose deletes succeed.
	 */
	private static final int MAX_HISTORY = 40;

	// path to the database in the application data package of the emulator or device
	@SuppressLint("SdCardPath")
	private final static String DATABASE_PATH = "/data/data/com.drasator.apps.radio/databases/";

	// the SQLiteDatabase that we will create
	private SQLiteDatabase db;

	/**
	 * Guards the db field and the file copy; Java monitors are reentrant, so nested calls such as
	 * open() into createDatabase() or saveHistory() into deleteHistory() do not deadlock.
	 */
	private final Object lock = new Object();

	/**
	 * Needed only to reach the asset manager during the copy.
	 */
	private final Context context;

	/**
	 * Runs the file check straight away, so the database file is in place before any query method
	 * calls open().
	 */
	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;

		// confirm DB exists at the path specified.  If not, create DB.
		createDatabase();
	}
	
	/**
	 * The passed handle is ignored; createDatabase works on the file at DATABASE_PATH directly.
	 */
	@Override
	public void onCreate(SQLiteDatabase db){
		createDatabase();
	}

	/**
	 * The version numbers are not used here; createDatabase reads and compares the stored version
	 * itself.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
		createDatabase();
	}

	/**
	 * Checks the database on the system and copies it in from the assets if it is missing or has another version.
	 * */
	public void createDatabase() {
		// True means the existing file is kept. It stays false, and so triggers the copy, when
		// opening throws or the stored version differs.
		boolean updateDatabase = false;
		SQLiteDatabase checkDB = null;

		synchronized(lock) {
			try {
				// try to open database
				checkDB = SQLiteDatabase.openDatabase(DATABASE_PATH+DATABASE_NAME, null, SQLiteDatabase.OPEN_READWRITE);
				checkDB.setLocale(Locale.getDefault());
				// check if version matches
				int oldVersion = checkDB.getVersion();

				// A stored 0 means no version was ever set and is accepted as current. For
				// example, a stored 1 or 0 keeps the file, while a stored 2 is logged and leads to
				// a copy.
				if (oldVersion == DATABASE_VERSION || oldVersion == 0) {
					// if database is current then set flag to prevent reading it in from resource
					updateDatabase = true;
				} else {
					Log.w("DBHelper", "Upgrading database from version " + oldVersion + " to " + DATABASE_VERSION + ", which will destroy all old data");	            
				}

				// Stamping the version here means a file accepted at 0 reads as 1 on the next
				// check; when a copy follows, the copied file replaces this one anyway.
				checkDB.setVersion(DATABASE_VERSION);

			} catch(SQLiteDatabaseCorruptException e) {
				// database corrupted, so it is copied again
				updateDatabase = false;
			} catch(SQLiteException e) {
				// database doesn't exist, we'll copy it from the resource file
				Log.w("DBHelper", "database not found");
			}

			// Closed outside the try so the handle is released even after a caught exception,
			// before the copy can overwrite the file.
			if (checkDB != null){
				checkDB.close();
			}
		}

		// A copy happens only when the open failed, such as with a missing or corrupt file, or when
		// the stored version differs from DATABASE_VERSION.
		if (!updateDatabase){
			// Called after the lock is released; copyDBFromResource takes the lock again for the
			// write.
			copyDBFromResource();
		}
	}

	/**
	 * Creates the folder and an empty file, then streams the asset over it in 1 KB chunks,
	 * replacing any existing contents.
	 */
	private void copyDBFromResource() {
		InputStream inputStream = null;
		OutputStream outputStream = null;
		String dbFilePath = DATABASE_PATH + DATABASE_NAME;

		Log.i("DBHelper", "Copying database from assets folder to " + dbFilePath);

		synchronized(lock) {
			try {
				File d = new File(DATABASE_PATH);
				d.mkdirs();
				
				File f = new File(dbFilePath);
				f.createNewFile();

				//open your local db as the input stream
				inputStream = context.getAssets().open(DATABASE_NAME);

				// Path to the just created empty db
				outputStream = new FileOutputStream(dbFilePath);

				//transfer bytes from the input file to the output file
				byte[] buffer = new byte[1024];
				int length;
				// read returns -1 at the end of the asset, which ends the loop.
				while ((length = inputStream.read(buffer)) > 0) {
					outputStream.write(buffer, 0, length);
				}

				//Close the streams
				outputStream.flush();
				outputStream.close();
				inputStream.close();
			} catch (IOException e) {
				// An Error rather than an Exception, so the catch (Exception) blocks in the data
				// methods do not absorb a failed copy.
				throw new Error("Problem copying database from resource file.");
			}  
		}
	}

	/**
	 * Open the database, so we can query it
	 */
	public void open() throws SQLException{
		// Callers must hold the lock and close db when done, because each call to open() replaces
		// the shared field with a new handle.
		String myPath = DATABASE_PATH + DATABASE_NAME;
		synchronized(lock){
			try {
				db = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
			} catch(SQLiteDatabaseCorruptException e){
				// database corrupted, so re-check it before opening again
				createDatabase();
				// After a recopy the database is reopened once; a second failure propagates to the
				// caller.
				db = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
			}
		}
	}

	@Override
	public synchronized void close() {
		synchronized(lock) {
			if(db != null){
				db.close();
			}
		}
		super.close();
	}

	/**
	 * Returns every station sorted by name. Any exception is swallowed, and the list holds
	 * whatever rows were read before the failure.
	 */
	public List<Station> getStations() {

		List<Station> stations = new ArrayList<Station>();
		Cursor c = null;

		synchronized(lock){
			open();

			try {
				// The projection order fixes the cursor indexes 0 to 9 read below; reordering one
				// requires reordering the other.
				c = db.query(
						true,
						"station",
						new String[] { 
								KEY_STATION_ID, 
								KEY_NAME,
								KEY_DESCRIPTION, 
								KEY_URL,
								KEY_CONTENT_TYPE, 
								KEY_BITRATE,
								KEY_CONTACT_EMAIL,
								KEY_FACEBOOK_URL,
								KEY_LOGO_URL,
								KEY_PLAYCOUNT }, 
								null,
								null,
								null, 
								null, 
								KEY_NAME + " ASC", 
						null);
				// moveToFirst is false for an empty table, which leaves the list empty.
				if (c.moveToFirst()) {
					while (!c.isAfterLast()) {
						Station station = new Station();
						station.setStationId(c.getLong(0));
						station.setName(c.getString(1));
						station.setDescription(c.getString(2));
						station.setUrl(c.getString(3));
						station.setContentType(c.getString(4));
						station.setBitrate(c.getString(5));
						station.setContactEmail(c.getString(6));
						station.setFacebookUrl(c.getString(7));
						station.setLogoUrl(c.getString(8));
						station.setPlayCount(c.getLong(9));
						stations.add(station);
						c.moveToNext();
					}
				}
				c.close();

			} catch (Exception e) {
				if(c != null){
					c.close();
				}
			} finally {
				if(c != null){
					c.close();
				}
				// The handle is closed after every call, and the next method reopens it through
				// open().
				db.close();
			}
		}

		return stations;
	}

	/**
	 * Returns the matching station, or null when no row matches or the query fails.
	 */
	public Station getStation(Long id) {

		Station station = null;
		Cursor c = null;

		synchronized(lock){
			open();
			try {
				// The id is concatenated into a quoted literal; for example, id 7 gives
				// STATION_ID='7'.
				c = db.query(
						true,
						"station",
						new String[] { 
								KEY_STATION_ID, 
								KEY_NAME,
								KEY_DESCRIPTION, 
								KEY_URL,
								KEY_CONTENT_TYPE, 
								KEY_BITRATE,
								KEY_CONTACT_EMAIL,
								KEY_FACEBOOK_URL,
								KEY_LOGO_URL,
								KEY_PLAYCOUNT }, 
								KEY_STATION_ID + "='" + id + "'",
								null,
								null, 
								null, 
								null, 
						null);
				if (c.moveToFirst()) {
					station = new Station();
					station.setStationId(c.getLong(0));
					station.setName(c.getString(1));
					station.setDescription(c.getString(2));
					station.setUrl(c.getString(3));
					station.setContentType(c.getString(4));
					station.setBitrate(c.getString(5));
					station.setContactEmail(c.getString(6));
					station.setFacebookUrl(c.getString(7));
					station.setLogoUrl(c.getString(8));
					station.setPlayCount(c.getLong(9));
				}
				c.close();

			} catch (Exception e) {
			} finally {
				if(c != null){
					c.close();
				}
				db.close();
			}
		}

		return station;
	}

	public Station getStationByName(String name) {

		Station station = null;
		Cursor c = null;
		// Doubling single quotes lets the name sit inside the quoted literal below, so O'Neil
		// becomes 'O''Neil'. A null name throws here, before the lock is taken.
		name = name.replaceAll("'", "''");

		synchronized(lock){
			open();
			try {
				c = db.query(
						true,
						"station",
						new String[] { 
								KEY_STATION_ID, 
								KEY_NAME,
								KEY_DESCRIPTION, 
								KEY_URL,
								KEY_CONTENT_TYPE, 
								KEY_BITRATE,
								KEY_CONTACT_EMAIL,
								KEY_FACEBOOK_URL,
								KEY_LOGO_URL,
								KEY_PLAYCOUNT }, 
								KEY_NAME + "='" + name + "'",
								null,
								null, 
								null, 
								null, 
						null);
				if (c.moveToFirst()) {
					station = new Station();
					station.setStationId(c.getLong(0));
					station.setName(c.getString(1));
					station.setDescription(c.getString(2));
					station.setUrl(c.getString(3));
					station.setContentType(c.getString(4));
					station.setBitrate(c.getString(5));
					station.setContactEmail(c.getString(6));
					station.setFacebookUrl(c.getString(7));
					station.setLogoUrl(c.getString(8));
					station.setPlayCount(c.getLong(9));
				}
				c.close();

			} catch (Exception e) {
			} finally {
				if(c != null){
					c.close();
				}
				db.close();
			}
		}

		return station;
	}

	
	/**
	 * Here the URL is passed as a bound argument, so no quote handling is needed.
	 */
	public Station getStationByUrl(String url) {

		Station station = null;
		Cursor c = null;

		synchronized(lock){
			open();
			try {
				c = db.query(
						true,
						"station",
						new String[] { 
								KEY_STATION_ID, 
								KEY_NAME,
								KEY_DESCRIPTION, 
								KEY_URL,
								KEY_CONTENT_TYPE, 
								KEY_BITRATE,
								KEY_CONTACT_EMAIL,
								KEY_FACEBOOK_URL,
								KEY_LOGO_URL,
								KEY_PLAYCOUNT }, 
								KEY_URL + "=?",
								new String[] { url },
								null, 
								null, 
								null, 
						null);
				if (c.moveToFirst()) {
					station = new Station();
					station.setStationId(c.getLong(0));
					station.setName(c.getString(1));
					station.setDescription(c.getString(2));
					station.setUrl(c.getString(3));
					station.setContentType(c.getString(4));
					station.setBitrate(c.getString(5));
					station.setContactEmail(c.getString(6));
					station.setFacebookUrl(c.getString(7));
					station.setLogoUrl(c.getString(8));
					station.setPlayCount(c.getLong(9));
				}
				c.close();

			} catch (Exception e) {
			} finally {
				if(c != null){
					c.close();
				}
				db.close();
			}
		}

		return station;
	}

	/**
	 * Joins genre2station to station for one genre and keeps the link table's order.
	 */
	public List<Station> getStationsByGenreId(Long id){
		List<Station> stations = new ArrayList<Station>();
		Cursor c = null;

		synchronized(lock){
			open();
			try {
				String sql = "SELECT " +
						"s.station_id, " +
						"s.name, " +
						"s.description, " +
						"s.url, " +
						"s.content_type, " +
						"s.bitrate, " +
						"s.contact_email, " +
						"s.facebook_url, " +
						"s.logo_url, " +
						"s.play_count " +
						"FROM " +
						"genre2station g2s, " +
						"station s " +
						"WHERE g2s.genre_id=? " +
						"AND s.station_id=g2s.station_id " +
						"order by g2s._order"; 
						
				// The id goes in as a bound string argument in place of the single ? placeholder.
				c = db.rawQuery(sql, new String[] {String.valueOf(id)});
				if (c.moveToFirst()) {
					while (!c.isAfterLast()) {
						Station station = new Station();
						station.setStationId(c.getLong(0));
						station.setName(c.getString(1));
						station.setDescription(c.getString(2));
						station.setUrl(c.getString(3));
						station.setContentType(c.getString(4));
						station.setBitrate(c.getString(5));
						station.setContactEmail(c.getString(6));
						station.setFacebookUrl(c.getString(7));
						station.setLogoUrl(c.getString(8));
						station.setPlayCount(c.getLong(9));
						stations.add(station);
						c.moveToNext();
					}
				}
			} catch (Exception e) {
				if(c != null){
					c.close();
				}
			} finally {
				if(c != null){
					c.close();
				}
				db.close();
			}
		}

		return stations;
	}

	/**
	 * Returns only stations played at least once, with the most played first.
	 */
	public List<Station> getFavoriteStations() {
		List<Station> stations = new ArrayList<Station>();
		Cursor c = null;

		synchronized(lock){
			open();

			try {
				StringBuffer query = new StringBuffer();
				query.append("select station_id, name, description, url, content_type, bitrate, contact_email, facebook_url, logo_url, play_count ");
				query.append("from station ");
				query.append("where play_count > 0 ");
				query.append("order by play_count desc");
				c = db.rawQuery(query.toString(), null);
				if (c.moveToFirst()) {
					while (!c.isAfterLast()) {
						Station station = new Station();
						station.setStationId(c.getLong(0));
						station.setName(c.getString(1));
						station.setDescription(c.getString(2));
						station.setUrl(c.getString(3));
						station.setContentType(c.getString(4));
						station.setBitrate(c.getString(5));
						station.setContactEmail(c.getString(6));
						station.setFacebookUrl(c.getString(7));
						station.setLogoUrl(c.getString(8));
						station.setPlayCount(c.getLong(9));
						stations.add(station);
						c.moveToNext();
					}
				}

			} catch (Exception e) {
				if(c != null){
					c.close();
				}
			} finally {
				if(c != null){
					c.close();
				}
				db.close();
			}
		}

		return stations;
	}

	/**
	 * An unmodified station returns true without touching the database.
	 */
	public boolean saveStation(Station station) throws SQLException{
		if (!station.isModified()){
			return true;
		}

		long rowId = 0;

		synchronized(lock) {
			open();
			try {
				ContentValues initialValues = new ContentValues();
				initialValues.put(KEY_NAME, station.getName());
				initialValues.put(KEY_DESCRIPTION, station.getDescription());
				initialValues.put(KEY_URL, station.getUrl());
				initialValues.put(KEY_LOGO_URL, station.getLogoUrl());
				initialValues.put(KEY_CONTENT_TYPE, station.getContentType());
				initialValues.put(KEY_BITRATE, station.getBitrate());
				initialValues.put(KEY_FACEBOOK_URL, station.getFacebookUrl());
				initialValues.put(KEY_CONTACT_EMAIL, station.getContactEmail());
				initialValues.put(KEY_PLAYCOUNT, station.getPlayCount());
				
				if(station.getStationId() == null){
					// insert returns -1 on failure; the id then stays null and the method returns
					// false.
					rowId = db.insert("station", "", initialValues);

					if(rowId > 0){
						station.setStationId(rowId);
					}

				} else {
					String where = KEY_STATION_ID + "=" + station.getStationId();
					// For an update, rowId holds the number of rows changed, so the result is true
					// only when the id matched a row.
					rowId = db.update("station", initialValues, where, null);
				}

			} catch (Exception e) {
				// Errors are only printed; rowId keeps its value from before the failure, usually
				// 0, which gives false.
				System.out.println(e);
			} finally {
				db.close();
			}

		}

		return rowId > 0;
	}

	/**
	 * Inserts or updates the link between a station and a genre with its order. A station without
	 * an id does nothing and returns false.
	 */
	public boolean saveStation(Station station, Long genreId, Integer order){
		long rowId = 0;

		synchronized(lock) {
			open();
			Cursor c = null;

			try {
				if(station.getStationId() != null){
					String where = "GENRE_ID=" + genreId + " AND STATION_ID=" + station.getStationId();

					// first check if exists
					c = db.rawQuery("SELECT COUNT(genre2station_id) FROM genre2station WHERE genre_id = ? AND station_id = ?", new String[] {String.valueOf(genreId), String.valueOf(station.getStationId())});
					int recordCount = 0;

					if (c.moveToFirst()){
						recordCount = c.getInt(0);
					}
					c.close();

					if (recordCount == 0){
						ContentValues initialValues = new ContentValues();
						initialValues.put(KEY_GENRE_ID, genreId);
						initialValues.put(KEY_STATION_ID, station.getStationId());
						initialValues.put(KEY_ORDER, order);
						
						// doesn't exist, so insert it
						rowId = db.insert("genre2station", "", initialValues);
						
						if (rowId < 0){
							Log.e(_tag, "Failed to insert genre2station record");
						}
					} else {
						ContentValues contentValues = new ContentValues();
						contentValues.put(KEY_ORDER, order);
						contentValues.put(KEY_GENRE_ID, genreId);
						contentValues.put(KEY_STATION_ID, station.getStationId());
						// The genre and station columns are rewritten with the values the where
						// clause already matched, so in effect only the order changes. rowId
						// becomes the count of rows updated.
						rowId = db.update("genre2station", contentValues, where, null);
					}
				}

			} catch (Exception e) {
				if(c != null){
					c.close();
				}
			} finally {
				if (c != null){
					c.close();
				}
				db.close();
			}

		}

		return rowId > 0;
	}

	/**
	 * Returns true only when the station row was deleted. A null station id throws inside the try
	 * and leads to false.
	 */
	public boolean deleteStation(Station station) {
		boolean success = true;
		int affectedRecords = 0;
		synchronized(lock) {
			open();
			try {
				// delete the station
				affectedRecords = db.delete("station", KEY_STATION_ID + "=?" , new String[] { station.getStationId().toString() });
				
				// Links are removed only when the station row was deleted. The result tells whether
				// the station row was deleted, with or without links.
				if (affectedRecords > 0){
					// now, remove genre2station record
					db.delete("genre2station", KEY_STATION_ID + "=?" , new String[] { station.getStationId().toString() });	
				}

			} catch (Exception e) {
				System.out.println(e);
			} finally {
				db.close();
			}

			if (affectedRecords <= 0){
				success = false;
			}
		}
		return success;
	}


	//
	//	S O N G
	//


	protected List<Song> getSongs() {
		// Timestamp.valueOf parses the text that Timestamp.toString wrote in saveSong. A row in
		// another format throws, which stops the loop and returns the songs read so far.
		List<Song> songs = new ArrayList<Song>();
		Cursor c = null;

		synchronized(lock){
			open();

			try {
				c = db.query(
						true,
						"song",
						new String[] { 
								KEY_SONG_ID, 
								KEY_TITLE,
								KEY_ARTIST, 
								KEY_DATETIME_ADDED }, 
								null,
								null,
								null, 
								null, 
								KEY_TITLE + " ASC", 
						null);
				if (c.moveToFirst()) {
					while (!c.isAfterLast()) {
						Song song = new Song();
						song.songId = c.getLong(0);
						song.title = c.getString(1);
						song.artist = c.getString(2);
						song.datetimeAdded = Timestamp.valueOf(c.getString(3));
						songs.add(song);
						c.moveToNext();
					}
				}
				c.close();

			} catch (Exception e) {
				if(c != null){
					c.close();
				}
			} finally {
				if(c != null){
					c.close();
				}
				db.close();
			}

		}
		
		return songs;
	}

	/**
	 * The id is concatenated unquoted into the where clause; the method returns null when no row
	 * matches or on any error.
	 */
	protected Song getSong(Integer id) {
		Song song = null;
		Cursor c = null;

		synchronized(lock){
			open();

			try {
				c = db.query(
						true,
						"song",
						new String[] { 
								KEY_SONG_ID, 
								KEY_TITLE,
								KEY_ARTIST, 
								KEY_DATETIME_ADDED }, 
								KEY_SONG_ID + "=" + id,
								null,
								null, 
								null, 
								null, 
						null);
				if (c.moveToFirst()) {
					song = new Song();
					song.songId = c.getLong(0);
					song.title = c.getString(1);
					song.artist = c.getString(2);
					song.datetimeAdded = Timestamp.valueOf(c.getString(3));
				}
				c.close();

			} catch (Exception e) {
				if(c != null){
					c.close();
				}
			} finally {
				if(c != null){
					c.close();
				}
				db.close();
			}

		}
				
		return song;
	}

	/**
	 * Always inserts a new row, even for a song that already has an id, and stores the time as
	 * Timestamp.toString text.
	 */
	public boolean saveSong(Song song) throws SQLException{
		long rowId = 0;

		synchronized(lock) {
			open();
			try {
				ContentValues initialValues = new ContentValues();
				initialValues.put(KEY_TITLE, song.title);
				initialValues.put(KEY_ARTIST, song.artist);
				initialValues.put(KEY_DATETIME_ADDED, song.datetimeAdded.toString());
				
				rowId = db.insert("song", "", initialValues);	
				if(rowId > 0){
					song.songId = rowId;
				}
				
			} catch (Exception e) {
				System.out.println(e);
			} finally {
				db.close();
			}
		}

		return rowId > 0;
	}

	/**
	 * Returns false when no row matched or the delete threw, for example when songId is null.
	 */
	public boolean deleteSong(Song song) {
		boolean success = true;
		int affectedRecords = 0;
		synchronized(lock) {
			open();
			try {
				affectedRecords = db.delete("song", KEY_SONG_ID + "=?" , new String[] { song.songId.toString() });
			} catch (Exception e) {
				System.out.println(e);
			} finally {
				db.close();
			}

			if (affectedRecords <= 0){
				success = false;
			}
		}
		return success;
	}

	//
	//	H I S T O R Y
	//

	protected History getHistory(Integer historyId) {
		// Only one history row can match the id, so the ordering here has no effect on the result.
		History history = null;
		Cursor c = null;

		synchronized(lock){
			open();

			try {
				c = db.query(
						true,
						"history",
						new String[] { 
								KEY_HISTORY_ID, 
								KEY_STATION_ID,
								KEY_TITLE,
								KEY_ARTIST,
								KEY_DATETIME_ADDED }, 
								KEY_HISTORY_ID + "=" + historyId,
								null,
								null, 
								null, 
								KEY_DATETIME_ADDED + " desc", 
						null);
				if (c.moveToFirst()) {
					history = new History();

					history.historyId = c.getLong(0);
					history.stationId = c.getLong(1);
					history.title = c.getString(2);
					history.artist = c.getString(3);
					history.datetimeAdded = Timestamp.valueOf(c.getString(4));
				}
				c.close();

			} catch (Exception e) {
				if(c != null){
					c.close();
				}
			} finally {
				if(c != null){
					c.close();
				}
				db.close();
			}

		}
		
		return history;
	}

	/**
	 * Returns the station's history newest first; saveHistory relies on this order to find the
	 * oldest entry at the end of the list. The fixed-width date and time fields of
	 * Timestamp.toString make text order follow time order.
	 */
	public List<History> getHistoryByStationId(Long stationId){
		List<History> histories = new ArrayList<History>();
		Cursor c = null;

		synchronized(lock){
			open();
			try {
				String sql = "SELECT " +
						"h.history_id, " +
						"h.station_id, " +
						"h.title, " +
						"h.artist, " +
						"h.datetime_added " +
						"FROM " +
						"history h " +
						"WHERE h.station_id = ? " +
						"ORDER BY h.datetime_added DESC"; 
						
				c = db.rawQuery(sql, new String[] {String.valueOf(stationId)});
				if (c.moveToFirst()) {
					while (!c.isAfterLast()) {
						History history = new History();
						history.historyId = c.getLong(0);
						history.stationId = c.getLong(1);
						history.title = c.getString(2);
						history.artist = c.getString(3);
						history.datetimeAdded = Timestamp.valueOf(c.getString(4));
						histories.add(history);
						c.moveToNext();
					}
				}
			} catch (Exception e) {
				if(c != null){
					c.close();
				}
			} finally {
				if(c != null){
					c.close();
				}
				db.close();
			}
		}

		return histories;
	}
	
	
	/**
	 * Trims the station's history before inserting. For example, 42 rows leads to deleting list
	 * entries 41, 40 and 39, so count goes from 42 to 39, and the insert brings it back to 40.
	 */
	public boolean saveHistory(History history) throws SQLException{
		long rowId = 0;

		synchronized(lock) {
			// Check if too many history records
			List<History> histories = getHistoryByStationId(history.stationId);
			int count = histories.size();
			boolean success = true;
			
			// The loop stops at the first failed delete, and the insert still goes ahead.
			while (count >= MAX_HISTORY && success){
				// delete last history record
				success = deleteHistory(histories.get(count-1));
				count--;
			}
			
			// now that history size is within bounds, insert new one
			open();
			try {
				ContentValues initialValues = new ContentValues();
				initialValues.put(KEY_STATION_ID, history.stationId);
				initialValues.put(KEY_TITLE, history.title);
				initialValues.put(KEY_ARTIST, history.artist);
				initialValues.put(KEY_DATETIME_ADDED, history.datetimeAdded.toString());
				
				rowId = db.insert("history", "", initialValues);	
				if(rowId > 0){
					history.historyId = rowId;
				}
				
			} catch (Exception e) {
				System.out.println(e);
			} finally {
				db.close();
			}
		}

		return rowId > 0;
	}

	/**
	 * Deletes by history id, and logs and returns false when no row was removed.
	 */
	public boolean deleteHistory(History history) {
		boolean success = true;
		int affectedRecords = 0;
		synchronized(lock) {
			open();
			try {
				affectedRecords = db.delete("history", KEY_HISTORY_ID + "=?" , new String[] { history.historyId.toString() });
			} catch (Exception e) {
				Log.e(_tag, e.getMessage());
				System.out.println(e);
			} finally {
				db.close();
			}

			if (affectedRecords <= 0){
				success = false;
				Log.e(_tag, "Failed to delete history: " + history.toString());
			}
		}
		return success;
	}


	//
	// G E N R E S
	//

	public List<Genre> getGenres() {
		// Returns all genres in their stored order.
		List<Genre> genres = new ArrayList<Genre>();
		Cursor c = null;

		synchronized(lock){
			open();

			try {
				c = db.query(
						true,
						"genre",
						new String[] { 
								KEY_GENRE_ID, 
								KEY_NAME,
								KEY_ORDER }, 
								null,
								null,
								null, 
								null, 
								KEY_ORDER + " ASC", 
						null);
				if (c.moveToFirst()) {
					while (!c.isAfterLast()) {
						Genre genre = new Genre();
						genre.genreId = c.getLong(0);
						genre.name = c.getString(1);
						genre.order = c.getInt(2);
						genres.add(genre);
						c.moveToNext();
					}
				}
				c.close();

			} catch (Exception e) {
				if(c != null){
					c.close();
				}
			} finally {
				if(c != null){
					c.close();
				}
				db.close();
			}
		}

		return genres;
	}

	/**
	 * Matches the genre by name rather than by id. A new genre is inserted with its given id, and
	 * an existing one is updated in place. Either way, the row id ends up on genre.genreId.
	 */
	public boolean saveGenre(Genre genre){
		long rowId = 0;

		synchronized(lock) {
			open();

			try {
				// check if it already exists in db
				int genreId = 0;
				Cursor c = db.rawQuery("SELECT genre_id FROM genre WHERE name = ?", new String[] {String.valueOf(genre.name)});
				if (c.moveToFirst()){
					// A found genre_id of 0 cannot be told apart from no match, so it leads to the
					// insert branch.
					genreId = c.getInt(0);
				}
				c.close();
				
				// if doesn't exist, insert it
				if (genreId == 0){                 
					ContentValues initialValues = new ContentValues();
					initialValues.put(KEY_GENRE_ID, genre.genreId);
					initialValues.put(KEY_NAME, genre.name);
					initialValues.put(KEY_ORDER, genre.order);
					rowId = db.insert("genre", "", initialValues);
					
					if(rowId > 0){
						genre.genreId = rowId;
					}
				} else {
					// if exists, update it
					ContentValues contentValues = new ContentValues();
					contentValues.put(KEY_NAME, genre.name);
					contentValues.put(KEY_ORDER, genre.order);
					// For an update, rowId is the count of rows changed, so the result is true
					// when the existing row was updated.
					rowId = db.update("genre", contentValues, KEY_GENRE_ID + "=" + genreId , null);
					genre.genreId = (long)genreId;
				}

			} catch (Exception e) {
				Log.e(_tag, e.toString());
			} finally {
				db.close();
			}

		}

		return rowId > 0;
	}

	/**
	 * Clears every genre-to-station link but leaves the genre and station rows in place; genres
	 * left without links are removed only by cleanupGenres.
	 */
	public void resetGenres() {
		synchronized(lock) {
			open();
			try {
				db.execSQL("DELETE FROM genre2station");
			} catch (Exception e) {
				System.out.println(e);
			} finally {
				db.close();
			}
		}
	}
	
	public void cleanupGenres() {
		synchronized(lock) {
			open();
			try {
				// Removes each genre whose id appears in no genre2station row.
				db.execSQL("DELETE FROM genre WHERE genre_id not in (SELECT DISTINCT genre_id FROM genre2station)");
			} catch (Exception e) {
				System.out.println(e);
			} finally {
				db.close();
			}
		}
	}

}
