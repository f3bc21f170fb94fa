/*
 * Opens each list screen and checks what its adapter shows and where taps and navigation lead.
 * Screens are opened by intent, some with a calling-activity extra naming the portal. In each test
 * the home button starts the portal and back finishes the screen. Stations and history are built
 * from a sync or from rows saved straight into the database.
 */
package com.drasator.apps.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.drasator.apps.radio.host.Launcher;

import org.junit.Test;

import java.sql.Timestamp;

public class ScreensTest extends RadioTestCase {

	/**
	 * The extra matches what the portal's buttons send, except the genre button, which sends none.
	 */
	private Activity open(Class<?> screen, boolean withCaller) throws Exception {
		Intent intent = new Intent(screen.getName());
		if (withCaller) intent.putExtra("calling-activity", PortalActivity.class.getName());
		return Launcher.open(intent);
	}

	private void assertOpens(Class<?> screen) {
		assertEquals(screen.getName(), nextStarted().getAction());
	}

	private void pressBack(Activity activity) {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	/**
	 * Reads the next started intent, checks its action and station, then resets autoplay so it
	 * cannot leak into a later test.
	 */
	private void playerOpensOn(String station) {
		Intent intent = nextStarted();
		assertEquals(PlayerActivity.class.getName(), intent.getAction());
		assertEquals(station, ((Station) intent.getSerializableExtra("STREAM")).getName());
		assertTrue(PlayerActivity.autoplay);
		PlayerActivity.autoplay = false;
	}

	private History history(Station station, String artist, String title, long time) {
		History history = new History();
		history.stationId = station.getStationId();
		history.artist = artist;
		history.title = title;
		history.datetimeAdded = new Timestamp(time);
		db.saveHistory(history);
		return history;
	}

	@Test
	public void stationsListGenresWithTheirStationsAndTapOpensPlayer() throws Exception {
		sync();
		Activity screen = open(StationsActivity.class, false);
		ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.stationsView);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		assertEquals(3, adapter.getGroupCount());
		// Group 1 is Rock in feed order, and its child 1 is Rock Hits.
		assertEquals("Rock", ((TextView) adapter.getGroupView(1, false, null, list)).getText().toString());
		assertEquals("Rock Hits", ((TextView) adapter.getChildView(1, 1, false, null, list)).getText().toString());
		list.expandGroup(1);
		// With only group 1 expanded, the flat positions are Jazz 0, Rock 1, Classic Rock 2 and
		// Rock Hits 3.
		list.performItemClick(null, 3, 0);
		playerOpensOn("Rock Hits");

		click(screen, R.id.home_button);
		assertOpens(PortalActivity.class);
		pressBack(open(StationsActivity.class, false));
		assertOpens(PortalActivity.class);
	}

	@Test
	public void historyGroupsSongsByStationNewestFirst() throws Exception {
		sync();
		Station jazz = db.getStationByName("Jazz Lounge");
		// Saved oldest first, shown newest first, so child 0 is the later entry.
		History older = history(jazz, "Marta Vale", "Harbour Lights", 1000000);
		History newer = history(jazz, "The Night Owls", "Slow Motion", 2000000);
		Activity screen = open(HistoryActivity.class, true);
		ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.historyView);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		assertEquals(1, adapter.getGroupCount());
		// Groups are station names, and children are the history entries' toString texts.
		assertEquals("Jazz Lounge", adapter.getGroup(0));
		assertEquals(newer.toString(), ((TextView) adapter.getChildView(0, 0, false, null, list)).getText().toString());
		assertEquals(older.toString(), adapter.getChild(0, 1));

		click(screen, R.id.home_button);
		assertOpens(PortalActivity.class);
		pressBack(screen);
		assertOpens(PortalActivity.class);
	}

	@Test
	public void favoritesListPlayedStationsMostPlayedFirstAndTapOpensPlayer() throws Exception {
		sync();
		Station jazz = db.getStationByName("Jazz Lounge");
		// Only these two stations get a play count and only they are listed, highest count first:
		// Rock Hits with 3, then Jazz Lounge with 1. A row reads name, dash, count.
		jazz.setPlayCount(1L);
		db.saveStation(jazz);
		Station rock = db.getStationByName("Rock Hits");
		rock.setPlayCount(3L);
		db.saveStation(rock);
		Activity screen = open(FavoritesActivity.class, true);
		ListView list = (ListView) screen.findViewById(R.id.favoritesList);
		ListAdapter adapter = list.getAdapter();
		assertEquals(2, adapter.getCount());
		assertEquals("Rock Hits - 3", ((TextView) adapter.getView(0, null, list)).getText().toString());
		// Position 1 is the second row, Jazz Lounge.
		list.performItemClick(null, 1, 1);
		playerOpensOn("Jazz Lounge");

		Activity again = open(FavoritesActivity.class, true);
		click(again, R.id.home_button);
		assertOpens(PortalActivity.class);
		pressBack(again);
		assertOpens(PortalActivity.class);
	}

	@Test
	public void tagsListTaggedSongs() throws Exception {
		Song song = new Song();
		song.artist = "Ada Quill";
		song.title = "Paper Moon";
		song.datetimeAdded = new Timestamp(3000000);
		db.saveSong(song);
		Activity screen = open(TagsActivity.class, false);
		ListView list = (ListView) screen.findViewById(R.id.tagsList);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(song.toString(), ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
		// A row shows the song's toString: title, then "by" and the artist, then "on" and the
		// date.
		assertTrue(song.toString().startsWith("Paper Moon by Ada Quill on "));

		click(screen, R.id.home_button);
		assertOpens(PortalActivity.class);
		pressBack(screen);
		// Opened with a caller, back starts the portal.
		Activity called = open(TagsActivity.class, true);
		pressBack(called);
		assertOpens(PortalActivity.class);
	}
}
