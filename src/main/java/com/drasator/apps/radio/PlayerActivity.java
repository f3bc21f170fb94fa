/*
 * Plays a radio station through a separately running player service and shows what it is playing.
 * onCreate takes the Station from the launching intent and builds the screen. onStart starts and
 * binds the service. Once connected, the activity registers itself and restores any playback
 * already running. The play button sends start, stop and metadata requests. IncomingHandler turns
 * the service's status and metadata replies into label text and the current Song, which the like
 * button can store through DBHelper. The fields isPlaying, currentStation and currentSong, plus
 * the static autoplay flag, are shared by the UI callbacks, the startup code and the handler.
 */
package com.drasator.apps.radio;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.drasator.apps.radio.shoutcast.PlayerService;
import com.drasator.apps.radio.shoutcast.ShoutCastMetadata;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

public class PlayerActivity extends Activity {
    private static final String _tag = PlayerActivity.class.getName();

	/**
	 * The activity's own view of playback. listen and activityStartup set it, stop clears it, and
	 * the status messages are ignored while it is false.
	 */
	private boolean isPlaying   = false;

	/**
	 * Comes from the STREAM extra, or from a database lookup by the service's stream URL. It can
	 * stay null.
	 */
	private Station currentStation;
    /**
     * Built only in updateUI from stream metadata, so it stays null until the first metadata
     * arrives, and the like button then reports songUnknown.
     */
    private Song currentSong;

	private Button playButton;
	private TextView txtBand;
	private TextView txtSong;
	private TextView txtStation;
	private TextView txtStatus;

    /**
     * Set right after bindService and cleared after unbinding, so a second doUnbindService does
     * nothing.
     */
    boolean mIsBound;

    private AdView adView;

    // input parameters
    public static final String STREAM = "STREAM";
    /**
     * Static, so it outlives this instance. Nothing in this class sets it true, and pause, stop
     * and configuration changes all clear it, so it can trigger at most one listen before one of
     * those.
     */
    public static final String AUTOPLAY = "AUTOPLAY";
    public static Boolean autoplay = false;

    private DBHelper dbHelper;

	/** Creates the initial layout */
	private void activityCreate() {
		// Runs from both onCreate and onConfigurationChanged, so each call re-inflates the layout,
		// rebinds every view and listener, and creates a fresh DBHelper and AdView.
		setContentView(R.layout.player);

        dbHelper = new DBHelper(this);

		txtBand = (TextView) findViewById(R.id.bandname_label);
		txtSong = (TextView) findViewById(R.id.songname_label);
		txtStation = (TextView) findViewById(R.id.station_label);
        txtStatus = (TextView) findViewById(R.id.status_label);

		// The station label is filled here only when the station is already known. Otherwise
		// updateUI fills it once metadata arrives.
		if (currentStation != null) {
			txtStation.setText(currentStation.getName());
		}

		Button homeButton = (Button) findViewById(R.id.home_button);
		homeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Close this activity
				Intent intent = new Intent(PortalActivity.class.getName());
				startActivity(intent);
				finish();
			}
		});

		playButton = (Button) findViewById(R.id.playButton);
		playButton.setBackgroundResource(R.drawable.control_playbutton);
		playButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// With no connection only a toast is shown, and isPlaying and the button image
				// stay as they were.
				if (isNetworkAvailable()) {
					if (isPlaying) {
						stop();
					} else {
						listen();
					}
				}
				else {
					Toast.makeText(
							PlayerActivity.this,
							R.string.noconnection,
							Toast.LENGTH_LONG).show();
				}
			}
		});

        Button likeButton = (Button) findViewById(R.id.likebutton);
        likeButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (currentSong != null) {
                    // Scans every saved song for an exact, case-sensitive artist and title match.
                    // The same toast appears whether the song was saved now or was already stored.
                    List<Song> songs = dbHelper.getSongs();
                    Boolean bFound = false;
                    for (Song song : songs) {
                        if (song.artist.equals(currentSong.artist) && song.title.equals(currentSong.title)) {
                            bFound = true;
                            break;
                        }
                    }

                    if (!bFound) {
                        dbHelper.saveSong(currentSong);
                    }

                    Toast.makeText(
                            getApplicationContext(),
                            R.string.songTagged,
                            Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(
                            getApplicationContext(),
                            R.string.songUnknown,
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        Button contactBtn = (Button) findViewById(R.id.contactButton);
        contactBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Opened from the notification with no stored station, there is no one to write to.
                if (currentStation == null) return;
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                String[] aEmailList = { currentStation.getContactEmail() };

                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Concerning " + currentStation.getName());
                emailIntent.setType("text/plain");

                startActivity(emailIntent);
            }
        });

        // Create the adView
        adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId((String)getResources().getText(R.string.adUnitId));

        // Add the adView to its container layout
        RelativeLayout layout = (RelativeLayout)findViewById(R.id.adViewLayout);
        layout.addView(adView);

        // Create an ad request. Check logcat output for the hashed device ID to
        // get test ads on a physical device.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .build();

        // Start loading the ad in the background.
        adView.loadAd(adRequest);

        // keep screen on when this is active
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting counts as available.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Runs after the service connects and after a configuration change. If the service is playing,
     * the station is found by stream URL when none is known. The screen is marked as playing only
     * if that URL matches the station's URL (ignoring case) and the AudioManager reports music
     * active. Example: the service plays a URL that differs from the station's, so isPlaying stays
     * false and the play image remains.
     */
    private void activityStartup() {
        //check service status
        if (PlayerService.isPlaying()) {
            // restore the activity
            final AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);

            if (currentStation == null) {
                // retrieve from db
                Station station = dbHelper.getStationByUrl(PlayerService.streamUrl.trim());
                if (station != null) {
                    currentStation = station;
                }
            }
            if (currentStation != null && PlayerService.streamUrl.equalsIgnoreCase(currentStation.getUrl()) && am.isMusicActive()) {
                isPlaying = true;
                sendMessage(PlayerService.MSG_METADATA);
                playButton.setBackgroundResource(R.drawable.control_stopbutton);
            }
        }

        // listen runs even when playback was just restored. It skips MSG_START when the same URL
        // is already running, so the stream is not reloaded.
        if (isNetworkAvailable()) {
            if (autoplay) {
                listen();
            }
        }
        else {
            Toast.makeText(this, R.string.noconnection, Toast.LENGTH_LONG).show();
        }
    }

	@Override
	protected void onSaveInstanceState(Bundle toSave) {
		super.onSaveInstanceState(toSave);
		Log.d(_tag, "onSaveIntstanceState");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(_tag, "onCreate");

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // If the STREAM extra is absent, currentStation stays null and listen will only show
            // "No stream selected".
            currentStation = (Station) extras.getSerializable(STREAM);
        }

		activityCreate();
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

        // Cleared first so that rerunning startup after rebuilding the UI only restores existing
        // playback and never starts a stream.
        autoplay = false;
        activityCreate();

        activityStartup();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(_tag, "onStart");

        Intent i = new Intent(this, PlayerService.class);
        // Started as well as bound, so the service keeps running after onStop unbinds.
        startService(i);

        doBindService();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.d(_tag, "onRestart");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(_tag, "onResume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(_tag, "onPause");
        autoplay = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(_tag, "onStop");

        autoplay = false;

        // Any failure while unbinding is logged rather than allowed to escape onStop.
        try {
            doUnbindService();
        } catch (Throwable t) {
            Log.e(_tag,  "Failed to unbind from the service", t);
        }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(_tag, "onDestroy");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;

		switch (keyCode) {
			// Back acts like the home button and consumes the key. Other keys go to the default
			// handling.
			case KeyEvent.KEYCODE_BACK:
				// Close this activity
				Intent intent = new Intent(PortalActivity.class.getName());
				startActivity(intent);
				finish();
				ret = true;
				break;
		}

		if (ret == false) {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	private void updateUI(ShoutCastMetadata metadata) {
        // Metadata missing artist, title or URL, or arriving while not playing, is ignored
        // entirely.
        if (isPlaying && metadata != null && metadata.artist != null && metadata.title != null && metadata.url != null) {
            // The station is switched to the one stored under the metadata URL. If none is found,
            // the current station is kept.
            Station station = dbHelper.getStationByUrl(metadata.url.trim());
            if (station != null) {
                currentStation = station;
            }

            txtStation.setText(currentStation.getName());

            // Create an ad request. Check logcat output for the hashed device ID to
            // get test ads on a physical device.
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .build();
            // update the ad
            adView.loadAd(adRequest);

            // A new Song is made for each accepted metadata message, stamped with the time of
            // receipt. This is the object the like button saves.
            currentSong = new Song();
            currentSong.artist = metadata.artist.trim();
            currentSong.title = metadata.title.trim();

            Date date = new Date();
            Timestamp ts = new Timestamp(date.getTime());
            currentSong.datetimeAdded = ts;

            // Titles or artists that are empty after trimming leave the previous label text in
            // place.
            if (currentSong.title != null && currentSong.title.length() > 0) {
                txtSong.setText(currentSong.title);
            }
            if (currentSong.artist != null && currentSong.artist.length() > 0) {
                txtBand.setText(currentSong.artist);
            }
        }
	}

	private void listen() {
        // Without a station nothing is sent and isPlaying stays false.
        if (currentStation != null) {
            isPlaying = true;

            // The stream URL and type (MSG_START) are sent only when the service is idle or on
            // another URL, so pressing play on the stream already running does not reload it.
            if (!PlayerService.isPlaying() || !currentStation.getUrl().equals(PlayerService.streamUrl)) {
                Bundle streamData = new Bundle();
                streamData.putString(PlayerService.STREAM_URL, currentStation.getUrl());
                streamData.putString(PlayerService.STREAM_TYPE, currentStation.getContentType());

                sendMessage(PlayerService.MSG_START, streamData);
            }

            // Metadata is always requested, so the labels fill even when the stream was already
            // running.
            sendMessage(PlayerService.MSG_METADATA);
            txtStatus.setText(getResources().getString(R.string.status_loading));
            playButton.setBackgroundResource(R.drawable.control_stopbutton);
        }
        else {
            Toast.makeText(getBaseContext(), "No stream selected", Toast.LENGTH_LONG).show();
        }
	}

	private void stop() {
		// Acts only while playing. It clears the labels and status, then asks the service to stop.
		if (isPlaying) {
			isPlaying = false;
			txtBand.setText("");
			txtSong.setText("");
            txtStatus.setText("");

			playButton.setBackgroundResource(R.drawable.control_playbutton);

            sendMessage(PlayerService.MSG_STOP);
		}
	}

    /** messenger */
    Messenger mService = null;

    /**
     * Handler of incoming messages from service.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // The handler is created with the activity on the main thread, so these cases run on
            // the UI thread and may touch views.
            switch (msg.what) {
                case PlayerService.MSG_METADATA:
                    // stream metadata
                    String artist = msg.getData().getString("artist");
                    String title = msg.getData().getString("title");
                    String bitrate = msg.getData().getString("bitrate");
                    String contentType = msg.getData().getString("contentType");
                    String genre = msg.getData().getString("genre");
                    String name = msg.getData().getString("name");
                    String url = msg.getData().getString("url");

                    // Metadata for a URL other than the current station's, or with no station, is
                    // dropped; the comparison ignores case.
                    if (currentStation != null && url.equalsIgnoreCase(currentStation.getUrl()) && artist != null)
                    {
                        ShoutCastMetadata data = new ShoutCastMetadata();
                        data.title = title;
                        data.artist = artist;
                        data.bitrate = bitrate;
                        data.contentType = contentType;
                        data.genre = genre;
                        data.name = name;
                        data.url = url;

                        updateUI(data);
                    }
                    break;
                case PlayerService.MSG_CONNECTING:
                    // Status updates are ignored after stop, so a late message cannot refill the
                    // cleared status label.
                    if (isPlaying) {
                        txtStatus.setText(getResources().getString(R.string.status_loading));
                    }
                    break;
                case PlayerService.MSG_BUFFERING:
                    if (isPlaying) {
                        txtStatus.setText(getResources().getString(R.string.status_buffering));
                    }
                    break;
                case PlayerService.MSG_PLAYING:
                    if (isPlaying) {
                        txtStatus.setText(getResources().getString(R.string.status_play));
                    }
                    break;
                case PlayerService.MSG_RESTARTING:
                    if (isPlaying) {
                        txtStatus.setText(getResources().getString(R.string.status_restarting));
                    }
                    break;
                case PlayerService.MSG_ERROR:
                    // Shown whether or not playback was active. stop then clears the UI only if
                    // isPlaying was true.
                    Toast.makeText(
                            getApplicationContext(),
                            R.string.streamError,
                            Toast.LENGTH_LONG).show();
                    stop();
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Target we publish for clients to send messages to IncomingHandler.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us a messenger to communicate with it.
            mService = new Messenger(service);

            // Registration is sent before activityStartup, so the service has this client before
            // the metadata request that startup may send.
            sendMessage(PlayerService.MSG_REGISTER_CLIENT);
            activityStartup();
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected.
            mService = null;
        }
    };

    private void sendMessage(Integer messageId) {
        // Sends a message with no data bundle.
        sendMessage(messageId, null);
    }

    private void sendMessage(Integer messageId, Bundle data) {
        if (mService != null) {
            try {
                // The message has no target handler; what carries the unboxed message id.
                Message msg = Message.obtain(null, messageId);

                msg.replyTo = mMessenger;
                if (data != null) {
                    msg.setData(data);
                }
                mService.send(msg);
            } catch (RemoteException e) {
                // A failed send is only logged and the message is lost.
                Log.e(_tag, e.getMessage());
            }
        }
    }

    private void doBindService() {
        // Establish a connection with the service.
        bindService(new Intent(this, PlayerService.class), mConnection, Context.BIND_AUTO_CREATE);
        // Set whether or not bindService succeeded.
        mIsBound = true;
    }

    private void doUnbindService() {
        if (mIsBound) {
            // If we have received the service, and hence registered with it, then now is the time to unregister.
            sendMessage(PlayerService.MSG_UNREGISTER_CLIENT);

            // Detach our existing connection.
            unbindService(mConnection);
            mIsBound = false;
        }
    }
}
