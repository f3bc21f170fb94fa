/*
 * Runs radio playback as a bound Android service that clients drive through Messenger messages.
 * MSG_START stores the stream URL and type in static fields and hands the URL to a
 * ShoutCastPlayer, and MSG_STOP stops it. The player reports back through the two onChange
 * callbacks: status updates the static isPlaying flag, while metadata is bundled, saved as station
 * history, pushed to every registered client and shown in the foreground notification. A
 * once-per-second monitor thread restarts a stream that has gone silent or gives up on it, and a
 * phone state listener pauses playback on ringing and resumes it on idle. onCreate must run before
 * any message is handled, since it creates the player that start and stop use.
 */
package com.drasator.apps.radio.shoutcast;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.drasator.apps.common.Constants;
import com.drasator.apps.radio.DBHelper;
import com.drasator.apps.radio.History;
import com.drasator.apps.radio.PlayerActivity;
import com.drasator.apps.radio.R;
import com.drasator.apps.radio.Station;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class PlayerService extends Service implements ShoutCastPlayer.OnMetadataUpdateListener, ShoutCastPlayer.OnStatusChangeListener {
	
	private static final String _tag = PlayerService.class.getName();

    // metadata with this artist is ignored
    private static final String ADCOR = "ADCOR";
    /**
     * Static, so the current URL outlives a single service instance; onChange copies it into each
     * metadata bundle and saveHistory looks the station up by it.
     */
    public static  String streamUrl;
    public static  String streamType;
    /**
     * Bundle keys a client puts in a MSG_START message's data for the URL and the type.
     */
    public static final String STREAM_URL = "STREAM_URL";
    public static final String STREAM_TYPE = "STREAM_TYPE";
    
    /**
     * Message codes shared by both directions: clients send register, unregister, metadata, start
     * and stop, while the service sends metadata and the connecting, buffering, playing, error and
     * restarting states.
     */
    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_UNREGISTER_CLIENT = 2;
    public static final int MSG_METADATA = 3;
    public static final int MSG_START = 4;
    public static final int MSG_STOP = 5;
    public static final int MSG_CONNECTING = 6;
    public static final int MSG_BUFFERING = 7;
    public static final int MSG_PLAYING = 8;
    public static final int MSG_ERROR = 9;
    public static final int MSG_RESTARTING = 10;
    
    /**
     * Most recent accepted metadata, resent on a MSG_METADATA request so a client can ask for the
     * current song at any time. It is cleared when MSG_START names a different URL, so the old
     * song is not shown for the new station.
     */
    private Bundle lastBundle;
    
    private DBHelper dbHelper;
    
    // The monitor and player threads send to the clients while the main thread adds and removes them.
    List<Messenger> mClients = Collections.synchronizedList(new ArrayList<Messenger>());
    
    /**
     * Clients bind to get this messenger's binder; the handler is created on the thread that
     * builds the service, so every incoming message is handled there.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());
    
    /**
     * Static and written from the player callbacks, the monitor thread and the main thread;
     * isPaused marks playback cut by an incoming call so the idle state can resume it.
     */
    private static boolean isPlaying = false;
    private static boolean isPaused = false;

        
    // ShoutCastPlayer Object
    private ShoutCastPlayer player;
	
    // keep track of the player's status
    private int playerStatus;
    
    // thread to monitor player status
    private MonitorThread monitorThread;

    // unregistered at destroy, so no call reaches a destroyed service
    private PhoneStateListener phoneStateListener;
    
    
    /**
     * Handler of incoming messages from clients.
     */
    class IncomingHandler extends Handler {
        /**
         * Replies go to msg.replyTo, so a client must set the same replyTo on register and
         * unregister for the removal to find it.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    Log.i(_tag, "Register client");
                    mClients.add(msg.replyTo);
                    break;
                case MSG_UNREGISTER_CLIENT:
                    Log.i(_tag, "Unregister client");
                    mClients.remove(msg.replyTo);
                    // The service stops itself only when the last client leaves and nothing is
                    // playing or paused for a call; otherwise it stays alive for the call listener
                    // and the notification.
                    if(mClients.isEmpty() && !isPlaying && !isPaused) {
                    	stopSelf();
                    }
                    break;
                case MSG_METADATA:
                	Log.i(_tag, "Metadata message");
                	if (lastBundle != null)
                		sendMessageToUI(MSG_METADATA, lastBundle);
                	break;
                case MSG_START:
                	Log.i(_tag, "Start message");
                	// The old and new URLs are compared ignoring case: a different station drops
                	// the cached metadata, while starting the same URL again keeps it. With no
                	// earlier URL nothing is cleared.
                	if (streamUrl != null && !streamUrl.equalsIgnoreCase((msg.getData().getString(STREAM_URL)))) {
                		lastBundle = null;
                	}
                	streamUrl = msg.getData().getString(STREAM_URL);
                	streamType = msg.getData().getString(STREAM_TYPE);
                	startPlayback();
                	break;
                case MSG_STOP:
                	Log.i(_tag, "Stop message");
                	stopPlayback();
                	break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
    
    /**
     * When binding to the service, we return an interface to our messenger
     * for sending messages to the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }
    
    /**
     * Sends a fresh Message per client, all sharing the same bundle, which is null for state-only
     * codes. Holding the list's lock keeps the index loop consistent while the main thread
     * registers or unregisters clients.
     */
    private void sendMessageToUI(int message, Bundle b) {
    	synchronized (mClients) {
            for (int i=mClients.size()-1; i>=0; i--) {
                try {
               		Message msg = Message.obtain(null, message);
                    msg.setData(b);
                    mClients.get(i).send(msg);
                } catch (RemoteException e) {
                    // The client is dead.  Remove it from the list;
                    // we are going through the list from back to front
                    // so this is safe to do inside the loop.
                    mClients.remove(i);
                    Log.i(_tag, "Unregister client - failed to send message");
                }
            }
    	}
    }
    
    /**
     * Start playing the current stream. 
     */
    private void startPlayback() {
    	// A null URL means no MSG_START has set one, so nothing happens. Otherwise any current
    	// stream is stopped first, the player starts connecting asynchronously, and the service
    	// goes to the foreground with an empty song line.
    	if (streamUrl != null) {
	    	// in case it's already playing
	    	if (PlayerService.isPlaying)
	    		stopPlayback();
	    	
	    	player.play(streamUrl);
	        
	    	// onChange reuses notification id 1337, so song updates replace this foreground
	    	// notification instead of adding a second one.
	    	startForeground(1337, buildNotification(""));
	    	
	    	Log.i(_tag, "Service Started.");
    	}
    }
    
    /**
     * Stop the current stream.
     */
    private void stopPlayback() {
    	// Cleared before player.stop so the monitor thread stops checking for silence at once; the
    	// STATUS_STOPPED that stop reports through onChange clears it again.
    	PlayerService.isPlaying = false;
    	player.stop();
    	
    	// true removes the notification together with the foreground state.
    	stopForeground(true);
    	
    	Log.i(_tag, "Service Stopped.");
    }
    
    public static boolean isPlaying() {
    	return PlayerService.isPlaying;
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
		
		// The monitor thread runs from here until onDestroy cancels it, idling while isPlaying is
		// false.
		monitorThread = new MonitorThread((AudioManager)getSystemService(AUDIO_SERVICE));
        monitorThread.start();
                
		// set up our interface to the player
    	player = new ShoutCastPlayer();
        // The casts pick the right addListener overload, because this class implements both
        // listener interfaces.
        player.addListener((ShoutCastPlayer.OnMetadataUpdateListener) this);
        player.addListener((ShoutCastPlayer.OnStatusChangeListener) this);
        
        //incoming/outgoing call listener
        TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE); 
        phoneStateListener = new PhoneStateListener() 
        { 
            @Override
            public void onCallStateChanged(int state, String incomingNumber) 
            { 
                super.onCallStateChanged(state, incomingNumber); 
                switch (state) 
                { 
	            	case TelephonyManager.CALL_STATE_IDLE: 
	            	{
	            		Log.v(_tag, "IDLE");
	            		
	            		// Idle resumes only a stream that ringing paused; a call that goes off
	            		// hook without ringing first leaves playback alone.
	            		if (isPaused) {
	            			isPaused = false;
	            			startPlayback();
	            		}
	            		break;
	            	}	 
	            	            	
	            	case TelephonyManager.CALL_STATE_OFFHOOK: 
	            	{
	            		Log.v(_tag, "OFF HOOK");
	            		break;
	            	} 
	                 
	            	// Ringing always stops playback, but it marks playback as paused for later
	            	// resume only if a stream was playing.
	            	case TelephonyManager.CALL_STATE_RINGING: 
	            	{
	            		// only consider this an incoming call if we're are playing a radio station now
	            		if (isPlaying)
	            			isPaused = true;
	            		stopPlayback();
	            		Log.v(_tag, "RINGING");	
	            		break;
	            	}
	            	                  
		            default: 
		          	{
		                break;
		            }
                } 
            } 
        };
        telMgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		
		dbHelper = new DBHelper(this);
        
		Log.i(_tag, "Service Started.");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    Log.i(_tag, "Received start id " + startId + ": " + intent);
	    // We want this service to continue running until it is explicitly
	    // stopped, so return sticky.
	    return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Stops the player and leaves the foreground before the call listener and the monitor
		// thread are shut down.
		stopPlayback();
		((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		// cancel only clears the flag, so the thread can finish one more one-second pass before it
		// exits.
		monitorThread.cancel();		
		
    	Log.i(_tag, "Service Destroyed.");
	}

	// shoutcast callback implementation
	@Override
    public void onChange(ShoutCastMetadata data) {
		// Steps run in order: build the bundle with the current URL, record history, broadcast to
		// clients, then refresh the notification text as "title by artist". A title without a
		// delimiter arrives with an empty artist and still passes this check.
		if(!data.artist.equalsIgnoreCase(PlayerService.ADCOR)){
	        lastBundle = new Bundle();
	        lastBundle.putString("title", data.title);
	        lastBundle.putString("artist", data.artist);
			lastBundle.putString("bitrate", data.bitrate);
			lastBundle.putString("contentType", data.contentType);
			lastBundle.putString("genre", data.genre);
			lastBundle.putString("name", data.name);
			lastBundle.putString("url", streamUrl);
			
			// save history
			saveHistory(lastBundle);
			
	        Log.i(_tag, "onChange: " + data.title + " by " + data.artist);
	        sendMessageToUI(MSG_METADATA, lastBundle);
	        
	        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	        // Builds the notification and issues it.
	        mNotificationManager.notify(1337, buildNotification(data.title + " by " + data.artist));
		}
    }

	// shoutcast callback implementation
    @Override
    public void onChange(int status) {
    	// Only STATUS_STREAMING sets isPlaying. Connecting and buffering leave the flag as it was,
    	// while stopped and error clear it, and an error also sends clients MSG_ERROR with no
    	// bundle.
    	playerStatus = status;
    	if (playerStatus == ShoutCastPlayer.STATUS_STREAMING) {
    		PlayerService.isPlaying = true;
    	} else if (playerStatus == ShoutCastPlayer.STATUS_STOPPED) {
    		PlayerService.isPlaying = false;
    	} else if (playerStatus == ShoutCastPlayer.STATUS_ERROR) {
    		PlayerService.isPlaying = false;
    		sendMessageToUI(MSG_ERROR, null);
    	}
    }
    
    /**
     * Every accepted song raises the station's play count, even a repeat, but a history row is
     * added only when no row for that station has exactly the same artist and title. For example,
     * a second "A" / "Song" raises the count by one but adds no row.
     */
    private void saveHistory(Bundle b) {
    	Log.i(_tag, "saveHistory");
    	
    	String artist = b.getString("artist");
    	String title = b.getString("title");
    	
    	Date date = new Date();
    	Timestamp ts = new Timestamp(date.getTime());
    	Station station = dbHelper.getStationByUrl(streamUrl);
    	// A station that a sync removed while it plays keeps no history.
    	if (station == null) return;
    	
    	History history = new History();
    	history.artist = artist;
    	history.title = title;
    	history.datetimeAdded = ts;
    	history.stationId = station.getStationId();
    	
    	// update play count for station
    	station.setPlayCount(station.getPlayCount()+1);
    	dbHelper.saveStation(station);
    	
    	// find history for this station
    	List<History> historyList = dbHelper.getHistoryByStationId(history.stationId);
    	boolean found = false;
    	for (History h : historyList) {
    		if (h.artist.equals(history.artist) && h.title.equals(history.title)) {
    			found = true;
    			break;
    		}
    	}
    	
    	if (!found) {
    		Log.i(_tag, "Save history (" + history.title + " - " + history.artist);
    		// save history
    		dbHelper.saveHistory(history);
    	}
    }
    
    /**
     * Builds the notification with the app's title, the given song text and a tap action that
     * opens PlayerActivity on top of its parent stack. Request code 0 with FLAG_UPDATE_CURRENT
     * makes each rebuild update the same pending intent rather than create another.
     */
    private Notification buildNotification(String songInfo) {
    	Bitmap bMap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
    	
    	String notificationTitle =  (String)getApplicationContext().getResources()
		.getText(R.string.notificationTitle);
    	
    	
    	NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
        .setSmallIcon(R.drawable.control_playbutton)
        .setLargeIcon(bMap)
        .setContentTitle(notificationTitle)
        .setContentText(songInfo);
    	
    	// Creates an Intent for the Activity
    	Intent resultIntent = new Intent(getApplicationContext(), PlayerActivity.class);
    	
    	// create PendingIntent to start activity if they click the notification
    	TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
    	stackBuilder.addParentStack(PlayerActivity.class);
    	stackBuilder.addNextIntent(resultIntent);
    	PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
    	
    	// Puts the PendingIntent into the notification builder
    	mBuilder.setContentIntent(resultPendingIntent);
    	
        Notification notification = mBuilder.build();
        
        return notification;
    }
    
    /**
     * While isPlaying is set, checks once a second whether the audio manager reports active music
     * and counts the silent checks. At Constants.MONITOR_RESTART_TIMEOUT it restarts the stream,
     * up to Constants.NUMBER_OF_RESTARTS times, and after that reports an error and stops; any
     * check that hears music resets both counts.
     */
    protected class MonitorThread extends Thread {
    	private AudioManager am;
    	/**
    	 * volatile so the loop sees the flag that cancel sets from the main thread.
    	 */
    	private volatile boolean isRunning;
    	
    	public MonitorThread(AudioManager _am) {
    		this.am = _am;
    	}
    	
    	@Override
    	public void run() {
    		Log.d(_tag, "Monitor thread running");
    		isRunning = true;
    		// counter holds consecutive silent checks and restartCounter holds the restarts since
    		// music was last heard; both live only inside run.
    		int counter = 0;
    		int restartCounter = 0;
    		boolean musicIsPlaying = false;
    		while(isRunning) {
    			if (PlayerService.isPlaying) {
    				if (!am.isMusicActive()) {
    					musicIsPlaying = false;
    					if (counter > 0)
    						Log.i(_tag, "Music not playing - " + counter);
    					counter++;
    					
    					// For example, with a timeout of 10 and two allowed restarts, the stream
    					// restarts at the 10th and 20th silent checks and is given up at the 30th,
    					// with counter back at 0 after each.
    					if (counter == Constants.MONITOR_RESTART_TIMEOUT) {
    						// restart if we're not over the limit
    						if (restartCounter >= Constants.NUMBER_OF_RESTARTS) {
    							Log.d(_tag, "Giving up on stream at " + counter + " seconds.");
    		    				sendMessageToUI(MSG_ERROR, null);
    			    			stopPlayback();
    						} else {
    							Log.d(_tag, "Restarting playback at " + counter + " seconds.");
    							sendMessageToUI(MSG_RESTARTING, null);
    							restartCounter++;
    							startPlayback();
    						}
    						counter = 0;
    					}
    					
    					// While the stream is silent, the last status reported by the player
    					// decides which state messages clients get on each check.
    					switch (playerStatus) {
		    				case ShoutCastPlayer.STATUS_CONNECTING:
		    					sendMessageToUI(MSG_CONNECTING, null);
		    					// falls through to buffering
		    				case ShoutCastPlayer.STATUS_BUFFERING:
		    					sendMessageToUI(MSG_BUFFERING, null);
		    					sendMessageToUI(MSG_BUFFERING, null);
		    					break;
		    				case ShoutCastPlayer.STATUS_STREAMING:
		    					sendMessageToUI(MSG_BUFFERING, null);
		    					break;
		    			}
    				} else {
    					if (!musicIsPlaying) {
    						musicIsPlaying = true;
    					}
    					
    					// reset counters
    					counter = 0;
    					restartCounter = 0;
    					
    					// update home screen
    					sendMessageToUI(MSG_PLAYING, null);
    				}
    			}
    			
    			// The one-second sleep is the unit the counters measure; an interrupt is only
    			// logged and the loop carries on.
    			try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
    		}
    		Log.d(_tag, "Monitor thread exiting");
    	}
    	
    	public void cancel() {
    		isRunning = false;
    	}
    }
}
