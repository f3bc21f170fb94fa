/*
 * Checks the portal's station sync. On the day's first start it stores genres and stations in feed
 * order, and an up-to-date list only toasts. The debug menu switches between the test feed and the
 * main feed, an unreadable feed leaves the stations and the update time as they were, and the
 * buttons open their screens. Two helpers read genre and station names back from the database, so
 * assertions compare plain name lists.
 */
package com.drasator.apps.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.Menu;
import android.view.View;

import com.drasator.apps.radio.host.Launcher;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class PortalTest extends RadioTestCase {

	private List<String> genres() {
		List<String> names = new ArrayList<String>();
		for (Genre genre : db.getGenres()) names.add(genre.name);
		return names;
	}

	/**
	 * Collects the station names of every genre with the given name. An unknown genre gives an
	 * empty list.
	 */
	private List<String> stations(String genre) {
		List<String> names = new ArrayList<String>();
		for (Genre g : db.getGenres()) {
			if (g.name.equals(genre)) {
				for (Station station : db.getStationsByGenreId(g.genreId)) names.add(station.getName());
			}
		}
		return names;
	}

	@Test
	public void firstStartOfTheDaySyncsStationsInFeedOrder() throws Exception {
		sync();
		assertEquals("[Jazz, Rock, Oldies]", genres().toString());
		// Classic Rock sits under both Rock and Oldies, yet it is stored once, which gives four
		// stations in all.
		assertEquals("[Classic Rock, Rock Hits]", stations("Rock").toString());
		assertEquals("[Classic Rock, Golden Oldies]", stations("Oldies").toString());
		assertEquals(4, db.getStations().size());
		// The sync's progress dialog was created and is already dismissed once the genre button is
		// enabled.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertNotNull(progress);
		assertFalse(progress.isShowing());
		assertTrue(app.getSharedPreferences("preferences", 0).getLong("last_update", 0) > 0);
	}

	@Test
	public void upToDateStationsOnlyToast() throws Exception {
		// A last update one minute in the future counts as newer than the feed. Sync then skips
		// loading, shows only the stations-updated toast and leaves the fresh database empty.
		setLastUpdate(System.currentTimeMillis() + 60000);
		sync();
		assertEquals(0, db.getStations().size());
		assertEquals(app.getString(R.string.stationsUpdated), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void menuLoadsTestFeedThenReloadsMainFeed() throws Exception {
		PortalActivity portal = sync();
		Menu menu = new RoboMenu(portal);
		portal.onCreateOptionsMenu(menu);
		assertNull(menu.findItem(R.id.testload));
		// The test-feed menu item appears only when the app is flagged debuggable.
		portal.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		menu = new RoboMenu(portal);
		portal.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.testload));

		// Resetting the last update to 0 before each load makes the feed count as newer, so the
		// load really replaces the stations.
		setLastUpdate(0);
		portal.onOptionsItemSelected(new RoboMenuItem(R.id.testload));
		waitFor(() -> genres().contains("Test"));
		assertEquals("[Test, Jazz]", genres().toString());
		assertEquals(2, db.getStations().size());
		assertNull(db.getStationByName("Rock Hits"));

		setLastUpdate(0);
		portal.onOptionsItemSelected(new RoboMenuItem(R.id.stationload));
		waitFor(() -> !genres().contains("Test"));
		assertEquals("[Jazz, Rock, Oldies]", genres().toString());
		assertNull(db.getStationByName("Test Station"));

		// Two reloads back to back with an up-to-date list must each end in a toast, and
		// afterwards no dialog may still be showing.
		final int toasts = ShadowToast.shownToastCount();
		portal.onOptionsItemSelected(new RoboMenuItem(R.id.stationload));
		portal.onOptionsItemSelected(new RoboMenuItem(R.id.stationload));
		waitFor(() -> ShadowToast.shownToastCount() == toasts + 2);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog.isShowing());
	}

	@Test
	public void unreadableFeedKeepsTheStations() throws Exception {
		PortalActivity portal = sync();
		setLastUpdate(0);
		// Runs the loader thread directly against a missing feed and joins it, so the checks see
		// its final effect without polling.
		PortalActivity.StationLoader loader = portal.new StationLoader(portal, "http://api.radio.example/missing/");
		loader.start();
		loader.join();
		assertEquals(4, db.getStations().size());
		assertEquals(0, app.getSharedPreferences("preferences", 0).getLong("last_update", 0));
	}

	@Test
	public void buttonsOpenTheirScreens() throws Exception {
		PortalActivity portal = sync();
		int[] buttons = { R.id.genreButton, R.id.tagsButton, R.id.historyButton, R.id.favsButton };
		Class<?>[] screens = { StationsActivity.class, TagsActivity.class, HistoryActivity.class, FavoritesActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			click(portal, buttons[i]);
			Intent intent = nextStarted();
			assertEquals(screens[i], Launcher.open(intent).getClass());
			assertEquals(i == 0 ? null : PortalActivity.class.getName(), intent.getStringExtra("calling-activity"));
		}
		assertEquals(View.GONE, portal.findViewById(R.id.playerButton).getVisibility());
	}
}
