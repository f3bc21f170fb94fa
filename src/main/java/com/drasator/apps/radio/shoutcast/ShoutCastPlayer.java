package com.drasator.apps.radio.shoutcast;

import android.media.AudioTrack;
import android.util.Log;

import com.spoledge.aacdecoder.IcyURLStreamHandler;
import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.ArrayList;

public class ShoutCastPlayer implements PlayerCallback {
	
	private static String _tag = "com.energy98.radio.shoutcast.ShoutCastPlayer2";

	public static final int STATUS_CONNECTING = 1;
	public static final int STATUS_BUFFERING = 2;
	public static final int STATUS_STREAMING = 3;
	public static final int STATUS_STOPPED = 4;
	public static final int STATUS_ERROR = 5;

	private MultiPlayer mediaPlayer;
	private int status;
	private ArrayList<OnMetadataUpdateListener> metadataListeners;
	private ArrayList<OnStatusChangeListener> statusListeners;
	private String stream = null;


	/**
	 * Listener interface for when a ShoutCastMetadata is updated
	 */
	public static interface OnMetadataUpdateListener {
		void onChange(ShoutCastMetadata data);
	}

	/**
	 * Listener interface for status updates
	 */
	public static interface OnStatusChangeListener {
		void onChange(int status);
	}


	public ShoutCastPlayer() {
		metadataListeners 	= new ArrayList<OnMetadataUpdateListener>();
		statusListeners 	= new ArrayList<OnStatusChangeListener>();

		try{
			// The JVM allows this factory to be set only once. Later instances hit the catch and
			// keep the handler set first. Both icy and http URLs go to IcyURLStreamHandler, and
			// returning null leaves other protocols to the default handlers.
			URL.setURLStreamHandlerFactory(
				new URLStreamHandlerFactory() {
					@Override
					public URLStreamHandler createURLStreamHandler(String protocol) {
						Log.d(_tag,"Asking for stream handler for protocol: '"+protocol+"'"); 
						return "icy".equals(protocol) ? new IcyURLStreamHandler() :
							"http".equals(protocol) ? new IcyURLStreamHandler() :
                            null;
					}
				}
				); 
		}
		catch (Throwable t) {
			Log.w(_tag,"Cannot set the ICY URLStreamHandler - maybe already set ? - "+t.toString());
		}

        mediaPlayer = new MultiPlayer(this);

        // force metadata reads
        mediaPlayer.setMetadataEnabled(true);
	}


	/**
	 * Starts a media stream
	 */
	public void play(String stream) {
		try {
			Log.d(_tag,"Creating new ShoutCastPlayer");
			this.stream = stream;
			mediaPlayer.playAsync(stream);
			// Set only after playAsync returns without throwing. On failure, the status stays as
			// it was.
			setStatus(STATUS_CONNECTING);
		}
		catch(Throwable t) {
			Log.e(_tag,t.toString());
			mediaPlayer.stop();
		}
	}

	/**
	 * Stops a media stream
	 */
	public void stop() {
		// Set before stopping so listeners hear STOPPED even if stop throws. The later
		// playerStopped callback then sends nothing, because the status is unchanged.
		setStatus(STATUS_STOPPED);
		
		try {
    		Log.d(_tag,"Stopping ShoutCastPlayer");
    		mediaPlayer.stop();
    	}
    	catch(Throwable t) {
    		Log.e(_tag,t.getMessage());
    	}
	}

	/**
	 * Stops an existing stream and then starts a new one with the given current url
	 */
	public void restart() {
		stop();
		// Only a stream previously passed to play can be restarted.
		if(this.stream != null) {
			play(this.stream);
		}
	}


	//****************************************************
	//
	//                 MultiPlayer Callbacks
	//
	//****************************************************


	@Override
	public void playerStarted() {
		setStatus(STATUS_BUFFERING);
		
        Log.d(_tag, "playerStarted");
    }

	/** Called when playerPCM successfully feeds PCM samples to the audio track.
 	 *
 	 * @param isPlaying true if samples are being fed into a playing audio track,
 	 *                  false if they are just fed to audio track's buffer
 	 * @param audioBufferSizeMs an estimate of total buffered audio size in ms
 	 * @param audioBufferCapacityMs maximum capacity of the audio track's buffer in ms
 	 */
	@Override
	public void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs) {
		// Called repeatedly while feeding. setStatus reports only transitions between buffering
		// and streaming.
		if(isPlaying) {
			setStatus(STATUS_STREAMING);	
		}
		else {
			setStatus(STATUS_BUFFERING);
		}
		
        Log.d(_tag, "playerPCMFeedBuffer");
    }

	/** Called when the player gets stopped
 	 */
	@Override
	public void playerStopped(int perf) {
		setStatus(STATUS_STOPPED);
		
        Log.d(_tag, "playerStopped");
    }

	@Override
	public void playerException(Throwable t) {
		setStatus(STATUS_ERROR);
		
        Log.d(_tag, "playerException:" + t.getMessage());
    }

	/**Called when there is some metadata
 	 * not all metadata comes at once
 	 * @param key kex/name of the metadata collected
 	 * @param value value of the metadata collected
 	 */
	@Override
	public void playerMetadata(String key, String value) {
		Log.d(_tag, "playerMetadata:" + key + ":" + value);

        // genearte a new shoutcast metadata object
        if( key.equalsIgnoreCase("StreamTitle") && value.trim().length() > 0 ) {
        	// strip a trailing '^' from the stream title
        	if(value.length() > 0 && value.charAt(value.length()-1) == '^') {
        		value = value.substring(0, value.length()-1);
        	}
        	
            // split on '-', or on '|' when the title has no '-'
            String delimiter = "-";
            if(value.indexOf(delimiter)==-1)
            {
            	delimiter = "|";
            }
                      
            int delimiterIndex = value.indexOf(delimiter);

            ShoutCastMetadata shoutcastMetadata = new ShoutCastMetadata();
            if (delimiterIndex == -1) {
            	shoutcastMetadata.artist = "";
            	shoutcastMetadata.title = value.trim();
            } else {
            	shoutcastMetadata.artist = value.substring(0, delimiterIndex).trim();
            	shoutcastMetadata.title = value.substring(delimiterIndex+1).trim();
            }

            Log.d(_tag, "Calling onChange for " + shoutcastMetadata.title);

            // inform all metadata listeners
            for(OnMetadataUpdateListener nextObj : metadataListeners) {
                nextObj.onChange(shoutcastMetadata);
            }
        }
    }

	/** Called when an audioTrack has been created
 	 * @param audioTrack the audioTrack created
 	 */
	@Override
	public void playerAudioTrackCreated(AudioTrack audioTrack) {
        Log.d(_tag, "playerAudioTrackCreatd");
    }


	//****************************************************
	//
	//                 ShoutCast Status
	//
	//****************************************************

	/**
	 * Add a listener for status changes
	 */
	public void addListener(OnStatusChangeListener listener) {
		statusListeners.add(listener);
	}

	/**
	 * Add a listener for the metadata
	 */
	public void addListener(OnMetadataUpdateListener listener) {
		metadataListeners.add(listener);
	}

	/**
	 * Listeners are notified only when the value actually changes. The initial value of 0 matches
	 * no status constant, so the first call always notifies.
	 */
	public void setStatus(int _status) {       
        // define the status
        if (this.status != _status) {
            this.status = _status;

            // inform all listeners
            for (OnStatusChangeListener nextObj : statusListeners) {
                nextObj.onChange(this.status);
            }
        }    
    }
}
