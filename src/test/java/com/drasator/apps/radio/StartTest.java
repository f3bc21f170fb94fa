/*
 * Starts the app from the launch intent its manifest declares and checks that the splash screen
 * comes up. A touch on the splash must then start the portal and finish the splash.
 */
package com.drasator.apps.radio;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;

import com.drasator.apps.radio.host.Launcher;

import org.junit.Test;

public class StartTest extends RadioTestCase {

	@Test
	public void touchOnSplashOpensPortalThroughManifest() throws Exception {
		Activity splash = Launcher.open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		assertTrue(splash instanceof SplashActivity);
		splash.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		final Intent[] started = new Intent[1];
		// The portal may start asynchronously, so the next started intent is polled. The array
		// keeps the intent for use outside the lambda.
		waitFor(() -> (started[0] = nextStarted()) != null);
		assertTrue(Launcher.open(started[0]) instanceof PortalActivity);
		assertTrue(splash.isFinishing());
	}
}
