/*
 * Base for the app tests. It starts the radio server once per class, deletes the app's database
 * files and makes a new DBHelper before each test, and destroys bound services after it. Helpers
 * open screens through the host launcher, click views, and poll conditions while running queued
 * launcher work, since sync, playback and metadata finish asynchronously.
 */
package com.drasator.apps.radio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import com.drasator.apps.radio.host.Launcher;
import com.drasator.apps.radio.host.RadioServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Runs the app as the host does, with the radio server up and a fresh database per test. */
@RunWith(RobolectricTestRunner.class)
public abstract class RadioTestCase {

	protected Application app;
	protected DBHelper db;
	/**
	 * bindServices replaces this list. In tests that never bind it stays empty, so the cleanup
	 * loop does nothing.
	 */
	protected List<Service> services = new ArrayList<Service>();

	@BeforeClass
	public static void startServer() throws Exception {
		RadioServer.start();
	}

	@Before
	public void freshDatabase() {
		// Deletes the database files before DBHelper is made. A missing directory gives null and
		// is skipped.
		File[] files = new File("/data/data/com.drasator.apps.radio/databases").listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			files[i].delete();
		}
		app = RuntimeEnvironment.getApplication();
		db = new DBHelper(app);
	}

	@After
	public void stopServices() {
		for (Service service : services) {
			service.onDestroy();
		}
	}

	protected void bindServices() throws Exception {
		services = Launcher.bindServices(app);
	}

	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		waitFor(15000, condition);
	}

	/**
	 * Checks the condition first and fails once the deadline has passed. Between tries it runs
	 * queued launcher work and sleeps 20 ms, so 15000 ms allows at most about 750 tries.
	 */
	protected static void waitFor(long millis, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) fail("timed out");
			Launcher.idle();
			Thread.sleep(20);
		}
	}

	protected Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	/** Opens the portal on the day's first start and waits until its station sync is done. */
	protected PortalActivity sync() throws Exception {
		final PortalActivity portal = (PortalActivity) Launcher.open(new Intent(PortalActivity.class.getName()));
		// The sync counts as done once the genre button is enabled.
		waitFor(() -> ((Button) portal.findViewById(R.id.genreButton)).isEnabled());
		return portal;
	}

	protected void setLastUpdate(long time) {
		// commit writes synchronously, so the next sync reads the new value.
		app.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putLong("last_update", time).commit();
	}

	/**
	 * Runs queued launcher work after the click, so its effects can be checked at once.
	 */
	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		Launcher.idle();
	}
}
