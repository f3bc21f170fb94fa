/*
 * Drives the player screen and its streaming service end to end against the radio server. It
 * covers labels, the playback notification, tagging, stored history and play counts, the controls
 * with no stream, the portal's reopen button, client messages, pausing for phone calls, and the
 * silent-stream monitor. Each test starts through player(), which syncs the stations, binds the
 * services and opens the player on one station. Tests then poll with waitFor, because playback and
 * metadata arrive asynchronously.
 */
package com.drasator.apps.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.drasator.apps.radio.host.Launcher;
import com.drasator.apps.radio.shoutcast.PlayerService;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class PlayerTest extends RadioTestCase {

	/**
	 * Set by player() so tests can compare history, urls and database rows with the station being
	 * played.
	 */
	private Station station;

	private PlayerActivity player(boolean autoplay) throws Exception {
		sync();
		bindServices();
		station = db.getStationByName("Jazz Lounge");
		// Static flag read by the player screen. The test for controls with no stream passes
		// false, so opening the player starts no stream there.
		PlayerActivity.autoplay = autoplay;
		Intent intent = new Intent(PlayerActivity.class.getName());
		intent.putExtra("STREAM", station);
		return (PlayerActivity) Launcher.open(intent);
	}

	private void waitForNotification(String text) throws Exception {
		final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Polls the shadowed notification until its text matches. String.valueOf turns a missing
		// text into "null", so the comparison is false rather than an exception.
		waitFor(() -> text.equals(String.valueOf(
				shadowOf(notifications).getNotification(1337).extras.getCharSequence(Notification.EXTRA_TEXT))));
	}

	private static String text(PlayerActivity player, int id) {
		return ((TextView) player.findViewById(id)).getText().toString();
	}

	@Test
	public void playShowsSongsStoresHistoryTagsAndStops() throws Exception {
		final PlayerActivity player = player(true);
		assertEquals("Jazz Lounge", text(player, R.id.station_label));
		// Right after opening, the status shows the loading text.
		assertEquals(app.getString(R.string.status_loading), text(player, R.id.status_label));
		waitFor(() -> text(player, R.id.songname_label).equals("Slow Motion"));
		assertEquals("The Night Owls", text(player, R.id.bandname_label));
		// The wait for the playing status starts only after the shadow audio manager is told that
		// music is active.
		shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);
		waitFor(() -> text(player, R.id.status_label).equals(app.getString(R.string.status_play)));

		waitForNotification("Slow Motion by The Night Owls");

		// Two taps on the like button still leave one stored song, so tagging the same song again
		// adds no duplicate row.
		click(player, R.id.likebutton);
		click(player, R.id.likebutton);
		assertEquals(app.getString(R.string.songTagged), ShadowToast.getTextOfLatestToast());
		assertEquals(1, db.getSongs().size());
		assertEquals("Slow Motion", db.getSongs().get(0).title);

		// The server's next song arrives through metadata. History then holds both songs, newest
		// first, and the station's play count must be at least 2 by now.
		waitFor(() -> text(player, R.id.songname_label).equals("Harbour Lights"));
		List<History> history = db.getHistoryByStationId(station.getStationId());
		assertEquals(2, history.size());
		assertEquals("Harbour Lights", history.get(0).title);
		assertEquals("Slow Motion", history.get(1).title);
		assertTrue(db.getStationByName("Jazz Lounge").getPlayCount() >= 2);

		// Tapping play while playing stops playback. The labels clear at once, but the service
		// stops asynchronously, so it is polled.
		click(player, R.id.playButton);
		assertEquals("", text(player, R.id.songname_label));
		assertEquals("", text(player, R.id.status_label));
		waitFor(() -> !PlayerService.isPlaying());
	}

	@Test
	public void controlsWithoutStream() throws Exception {
		PlayerActivity player = player(false);
		click(player, R.id.likebutton);
		assertEquals(app.getString(R.string.songUnknown), ShadowToast.getTextOfLatestToast());

		click(player, R.id.contactButton);
		Intent email = nextStarted();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("jazz@radio.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// With no active network, play shows the no-connection toast and leaves the status empty.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		click(player, R.id.playButton);
		assertEquals(app.getString(R.string.noconnection), ShadowToast.getTextOfLatestToast());
		assertEquals("", text(player, R.id.status_label));

		click(player, R.id.home_button);
		assertEquals(PortalActivity.class.getName(), nextStarted().getAction());
		// Back is consumed (onKeyDown returns true) and, like the home button, starts the portal.
		assertTrue(player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(PortalActivity.class.getName(), nextStarted().getAction());
	}

	@Test
	public void portalPlayerButtonReopensThePlayingStation() throws Exception {
		player(true);
		waitFor(() -> PlayerService.isPlaying());
		// While a stream plays, the portal shows its player button. Tapping it reopens the player
		// on the playing station with autoplay set.
		PortalActivity portal = (PortalActivity) Launcher.open(new Intent(PortalActivity.class.getName()));
		assertEquals(View.VISIBLE, portal.findViewById(R.id.playerButton).getVisibility());
		click(portal, R.id.playerButton);
		Intent intent = nextStarted();
		assertEquals(PlayerActivity.class.getName(), intent.getAction());
		assertEquals("Jazz Lounge", ((Station) intent.getSerializableExtra("STREAM")).getName());
		assertTrue(PlayerActivity.autoplay);
	}

	@Test
	public void playerFromTheNotificationAfterASyncDroppedTheStation() throws Exception {
		player(true);
		waitFor(() -> PlayerService.isPlaying());
		// The station is deleted from the database while it plays. A player opened with no extra
		// then starts no email on contact, yet playback and its notification go on to the next
		// song.
		db.deleteStation(station);
		PlayerActivity player = (PlayerActivity) Launcher.open(new Intent(PlayerActivity.class.getName()));
		click(player, R.id.contactButton);
		assertNull(nextStarted());
		waitForNotification("Harbour Lights by Marta Vale");
	}

	@Test
	public void switchingStationsDropsTheLastStationsSong() throws Exception {
		player(true);
		waitFor(() -> PlayerService.isPlaying());
		final List<String> urls = new ArrayList<String>();
		// Registers a test client with the service's messenger and records the url that each reply
		// carries. After switching to another station and asking for metadata, no reply may carry
		// the old station's url.
		Messenger client = new Messenger(new Handler(Looper.getMainLooper(), msg -> urls.add(msg.getData().getString("url"))));
		Messenger service = new Messenger(services.get(0).onBind(null));
		Message register = Message.obtain(null, PlayerService.MSG_REGISTER_CLIENT);
		register.replyTo = client;
		service.send(register);
		Message start = Message.obtain(null, PlayerService.MSG_START);
		start.getData().putString(PlayerService.STREAM_URL, db.getStationByName("Rock Hits").getUrl());
		service.send(start);
		service.send(Message.obtain(null, PlayerService.MSG_METADATA));
		Launcher.idle();
		assertFalse(urls.contains(station.getUrl()));
	}

	@Test
	public void ringingCallPausesAndIdleResumes() throws Exception {
		// Binds and destroys a first service instance before the test's own services are bound, so
		// its foreground state can be checked at the end.
		Service earlier = Launcher.bindServices(app).get(0);
		earlier.onDestroy();
		player(true);
		waitFor(() -> PlayerService.isPlaying());
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// A ringing call pauses playback before the next line runs, while going back to idle
		// resumes it asynchronously.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(PlayerService.isPlaying());
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		waitFor(() -> PlayerService.isPlaying());
		assertTrue(shadowOf(earlier).isForegroundStopped());
	}

	@Test
	public void monitorRestartsSilentStreamThenGivesUp() throws Exception {
		final PlayerActivity player = player(true);
		final List<String> shown = new ArrayList<String>();
		((TextView) player.findViewById(R.id.status_label)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				shown.add(s.toString());
			}

			public void afterTextChanged(Editable s) {
			}
		});
		// Long timeouts, because the monitor first restarts the silent stream and only later gives
		// up with the stream-error toast, an empty status and a stopped service.
		waitFor(30000, () -> shown.contains(app.getString(R.string.status_restarting)));
		waitFor(60000, () -> app.getString(R.string.streamError).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", text(player, R.id.status_label));
		waitFor(() -> !PlayerService.isPlaying());
	}
}
