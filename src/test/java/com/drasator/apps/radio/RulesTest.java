/*
 * Exercises the app's rules without any screens: feed parsing, the update check, history trimming,
 * splitting stream titles, status changes, modified flags, utility helpers and database round
 * trips. Parsers are given fixed XML by overriding their input stream. The other checks use new
 * objects or the per-test database.
 */
package com.drasator.apps.radio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drasator.apps.common.Constants;
import com.drasator.apps.common.Utility;
import com.drasator.apps.common.ValueObject;
import com.drasator.apps.radio.shoutcast.ShoutCastMetadata;
import com.drasator.apps.radio.shoutcast.ShoutCastPlayer;
import com.drasator.apps.radio.xml.LastUpdateParser;
import com.drasator.apps.radio.xml.StationParser;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RulesTest extends RadioTestCase {

	/**
	 * Turns a string into a UTF-8 byte stream for parsers whose input stream is overridden.
	 */
	private static InputStream text(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void stationParserGivesWhatItReadBeforeAFailure() {
		// A missing feed and a malformed url both give an empty list rather than an exception.
		assertTrue(new StationParser("http://api.radio.example/missing/").parse().isEmpty());
		assertTrue(new StationParser("not a url").parse().isEmpty());
		// The XML breaks off inside the third station, so parse returns the two complete stations.
		// B has no Description element, so its description stays null.
		List<Station> stations = new StationParser(Constants.MAIN_FEED) {
			@Override
			protected InputStream getInputStream() {
				return text("<Stations><Station><Name>A</Name><Description>Swing</Description></Station>"
						+ "<Station><Name>B</Name></Station><Station><Name>C");
			}
		}.parse();
		assertEquals(2, stations.size());
		assertEquals("A", stations.get(0).getName());
		assertEquals("Swing", stations.get(0).getDescription());
		assertNull(stations.get(1).getDescription());
	}

	@Test
	public void lastUpdateParserReadsTheServedDateOrGivesNull() {
		// The served date must match the newer modification time of the two feed files, compared
		// in whole seconds.
		long changed = Math.max(new File("stubs/data/stations.xml").lastModified(), new File("stubs/data/test-stations.xml").lastModified());
		assertEquals(changed / 1000, new LastUpdateParser(Constants.UPDATE_FEED).parse().getTime() / 1000);
		Locale locale = Locale.getDefault();
		// Parsing again under a German default locale must give the same date, so the result does
		// not depend on the default locale.
		Locale.setDefault(Locale.GERMANY);
		assertEquals(changed / 1000, new LastUpdateParser(Constants.UPDATE_FEED).parse().getTime() / 1000);
		Locale.setDefault(locale);
		assertNull(new LastUpdateParser("http://api.radio.example/missing/").parse());
		assertNull(new LastUpdateParser("not a url").parse());
		// A LastUpdate element whose text is not a date gives null.
		assertNull(new LastUpdateParser(Constants.UPDATE_FEED) {
			@Override
			protected InputStream getInputStream() {
				return text("<LastUpdate>yesterday</LastUpdate>");
			}
		}.parse());
	}

	@Test
	public void updateIsDueOnlyWhenTheFeedIsNewer() {
		Date served = new LastUpdateParser(Constants.UPDATE_FEED).parse();
		// A stored time one second older than the served date means an update is due, and an equal
		// time means it is not. The check also stores today as the last check time.
		setLastUpdate(served.getTime() - 1000);
		assertTrue(Utility.checkForUpdate(app));
		setLastUpdate(served.getTime());
		assertFalse(Utility.checkForUpdate(app));
		assertTrue(Utility.isToday(new Date(app.getSharedPreferences(Constants.PREFS_NAME, 0).getLong(Constants.LAST_CHECK, 0))));
	}

	@Test
	public void historyKeepsTheNewestFortyPerStation() {
		// Saves 41 entries, Song 0 through Song 40, one second apart. Song 0, the oldest, is
		// dropped, and the other 40 come back newest first.
		for (int i = 0; i <= 40; i++) {
			History history = new History();
			history.stationId = 1L;
			history.artist = "Artist";
			history.title = "Song " + i;
			history.datetimeAdded = new Timestamp(1000000L + i * 1000);
			assertTrue(db.saveHistory(history));
		}
		List<History> kept = db.getHistoryByStationId(1L);
		assertEquals(40, kept.size());
		assertEquals("Song 40", kept.get(0).title);
		assertEquals("Song 1", kept.get(39).title);
	}

	@Test
	public void streamTitleSplitsIntoArtistAndTitle() {
		ShoutCastPlayer player = new ShoutCastPlayer();
		final List<ShoutCastMetadata> seen = new ArrayList<ShoutCastMetadata>();
		player.addListener((ShoutCastPlayer.OnMetadataUpdateListener) data -> seen.add(data));
		// A title splits at " - " when it has one and at " | " otherwise, so the second title
		// splits at the dash even though a bar comes first. The trailing ^ is dropped, and a title
		// with no separator gets an empty artist. A blank title and the StreamUrl key are ignored,
		// which leaves four events.
		player.playerMetadata("StreamTitle", "Blue Ferry - Northern Line^");
		player.playerMetadata("StreamTitle", "Blue Ferry | Northern - Line");
		player.playerMetadata("StreamTitle", "Ada Quill | Paper Moon");
		player.playerMetadata("StreamTitle", "Station ident");
		player.playerMetadata("StreamTitle", " ");
		player.playerMetadata("StreamUrl", "a - b");
		assertEquals(4, seen.size());
		assertEquals("Blue Ferry", seen.get(0).artist);
		assertEquals("Northern Line", seen.get(0).title);
		assertEquals("Blue Ferry | Northern", seen.get(1).artist);
		assertEquals("Line", seen.get(1).title);
		assertEquals("Ada Quill", seen.get(2).artist);
		assertEquals("Paper Moon", seen.get(2).title);
		assertEquals("", seen.get(3).artist);
		assertEquals("Station ident", seen.get(3).title);
	}

	@Test
	public void statusListenersHearOnlyChanges() {
		ShoutCastPlayer player = new ShoutCastPlayer();
		final List<Integer> heard = new ArrayList<Integer>();
		player.addListener((ShoutCastPlayer.OnStatusChangeListener) status -> heard.add(status));
		// Only changes are reported: the repeated full-buffer call adds nothing, and of the seven
		// calls only four produce a status.
		player.playerStarted();
		player.playerPCMFeedBuffer(false, 100, 1500);
		player.playerPCMFeedBuffer(true, 1500, 1500);
		player.playerPCMFeedBuffer(true, 1500, 1500);
		player.playerException(new Exception("lost"));
		player.stop();
		player.playerStopped(0);
		assertEquals("[2, 3, 5, 4]", heard.toString());
	}

	@Test
	public void modifiedFlagFollowsChangesUntilCleared() {
		Station station = new Station();
		// Setting null over a null name counts as no change. Setting the same value again leaves
		// the flag as it was, and only setModified(false) clears it.
		station.setName(null);
		assertFalse(station.isModified());
		station.setName("A");
		assertTrue(station.isModified());
		station.setModified(false);
		station.setName("A");
		assertFalse(station.isModified());
		station.setName("B");
		station.setName("B");
		assertTrue(station.isModified());

		ValueObject owner = new ValueObject();
		// Updating the owner from a modified station marks the owner as modified too.
		owner.updateModifiedStatus(station, station);
		assertTrue(owner.isModified());
	}

	@Test
	public void utilityParsesSongInfoAndDatesAndShiftsArrays() {
		Map<String, String> metadata = new HashMap<String, String>();
		metadata.put("StreamUrl", "old");
		// Key='value'; pairs are read into the map and overwrite existing keys. The broken segment
		// adds no entry, which leaves two keys.
		Utility.parseSongInfo("StreamTitle='Song';broken';StreamUrl='x';", metadata);
		assertEquals("Song", metadata.get("StreamTitle"));
		assertEquals("x", metadata.get("StreamUrl"));
		assertEquals(2, metadata.size());

		assertTrue(Utility.isToday(new Date()));
		// A time exactly 24 hours earlier falls on the previous day.
		assertFalse(Utility.isToday(new Date(System.currentTimeMillis() - 24L * 3600 * 1000)));

		long[] values = { 5, 6, 7 };
		// Removing index 0 shifts the later values left and fills the last slot with zero, so 5,
		// 6, 7 becomes 6, 7, 0.
		Utility.remove(values, 0);
		assertArrayEquals(new long[] { 6, 7, 0 }, values);
	}

	@Test
	public void dbHelperReadsSavesAndDeletes() {
		Station station = new Station();
		// The apostrophes in the name must survive saving and lookup by name.
		station.setName("Rock 'n' Roll");
		station.setUrl("http://api.radio.example/stream/rnr");
		assertTrue(db.saveStation(station));
		Station stored = db.getStation(station.getStationId());
		assertEquals("Rock 'n' Roll", stored.getName());
		// A save with the modified flag cleared still reports success. After a change, the save
		// stores the new description.
		stored.setModified(false);
		assertTrue(db.saveStation(stored));
		stored.setDescription("Fifties");
		assertTrue(db.saveStation(stored));
		assertEquals("Fifties", db.getStationByName("Rock 'n' Roll").getDescription());

		Genre genre = new Genre();
		genre.name = "Oldies";
		genre.order = 0;
		assertTrue(db.saveGenre(genre));
		// Linking the same station to a genre twice, at different orders, leaves a single entry
		// under that genre.
		assertTrue(db.saveStation(stored, genre.genreId, 0));
		assertTrue(db.saveStation(stored, genre.genreId, 1));
		assertEquals(1, db.getStationsByGenreId(genre.genreId).size());
		assertTrue(db.deleteStation(stored));
		assertNull(db.getStationByUrl("http://api.radio.example/stream/rnr"));
		// A second delete of the same station returns false. cleanupGenres then leaves no genres,
		// since the only genre's station is gone.
		assertFalse(db.deleteStation(stored));
		db.cleanupGenres();
		assertTrue(db.getGenres().isEmpty());

		Song song = new Song();
		song.artist = "Marta Vale";
		song.title = "Harbour Lights";
		song.datetimeAdded = new Timestamp(5000000);
		assertTrue(db.saveSong(song));
		// Song and history ids are assigned on save and read back by int id. Deleting twice gives
		// true and then false, and a read after the delete gives null.
		assertEquals(song.toString(), db.getSong(song.songId.intValue()).toString());
		assertTrue(db.deleteSong(song));
		assertNull(db.getSong(song.songId.intValue()));
		assertFalse(db.deleteSong(song));

		History history = new History();
		history.stationId = 7L;
		history.artist = song.artist;
		history.title = song.title;
		history.datetimeAdded = song.datetimeAdded;
		assertTrue(db.saveHistory(history));
		assertEquals(history, db.getHistory(history.historyId.intValue()));
		assertTrue(db.deleteHistory(history));
		assertNull(db.getHistory(history.historyId.intValue()));
	}
}
