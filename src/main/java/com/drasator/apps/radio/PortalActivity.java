/*
 * Serves as the home screen: it wires five navigation buttons and, when the stored last-check time
 * is not today, refreshes the station catalog from a remote feed on a background StationLoader
 * thread. The loader parses the feed, merges it into the local database through DBHelper and
 * reports progress by posting what-codes to the handler. The handler runs on the UI thread and
 * owns the shared progress dialog and the buttons' enabled state. Buttons are disabled when the
 * automatic load starts and are re-enabled by LOAD_COMPLETE or UP_TO_DATE. Each navigation button
 * starts its target by a class-name action and finishes this activity.
 */
package com.drasator.apps.radio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import com.drasator.apps.common.Constants;
import com.drasator.apps.common.Utility;
import com.drasator.apps.radio.shoutcast.PlayerService;
import com.drasator.apps.radio.xml.StationParser;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PortalActivity extends Activity {
	private final String _tag = PortalActivity.class.getName();
	private DBHelper dbHelper;
	private Button playerButton;
	private Button genreButton;
	private Button tagsButton;
	private Button historyButton;
	private Button favoritesButton;
	
    // Progress Dialog
    private ProgressDialog dialog;
    
    /**
     * Message codes the loader posts to the handler: CHECK_UPDATE first, then, once the update
     * check returns, either UP_TO_DATE or LOAD_START followed by LOAD_COMPLETE.
     */
    public static final int LOAD_START = 0;
    public static final int LOAD_COMPLETE = 1;
    public static final int UP_TO_DATE = 2;
    public static final int CHECK_UPDATE = 3;
    
    /**
     * Created with the activity on the UI thread, so handleMessage runs there; the loader thread
     * reaches the dialog and buttons only through these messages.
     */
    private Handler handler = new Handler() {
      @Override 
      public void handleMessage(Message msg) { 
    	 switch (msg.what) {
    		case LOAD_START: 
    			// LOAD_START normally follows CHECK_UPDATE, so the checking dialog is reused and
    			// only its text is changed.
    			if (dialog==null) {
    				dialog = ProgressDialog.show(PortalActivity.this, "", getApplicationContext().getResources().getString(R.string.loadingStations), true);    				
    			} else {
    				dialog.setMessage(getApplicationContext().getResources().getString(R.string.loadingStations));
    			}
    			break;
    		case LOAD_COMPLETE:
    			// Cancelling leaves the field set; the next CHECK_UPDATE replaces it with a fresh
    			// dialog.
    			if (dialog!=null) dialog.cancel();
    			setEnabledButtons(true);
    			break;
    		case UP_TO_DATE:
    			if (dialog!=null) dialog.cancel();
    			Toast toast = Toast.makeText(PortalActivity.this,
    			        getApplicationContext().getResources().getString(R.string.stationsUpdated), Toast.LENGTH_SHORT);
    			toast.show();
    			setEnabledButtons(true);
    			break;
    		case CHECK_UPDATE:
    			// a loader that is still running leaves its dialog to this one
    			if (dialog!=null) dialog.cancel();
    			dialog = ProgressDialog.show(PortalActivity.this, "", getApplicationContext().getResources().getString(R.string.checkingStations), true);
    			break;
    		default: 
    			break;    	 
    	 }
      }
   };
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		Log.i(_tag, "onCreate");
        super.onCreate(savedInstanceState);
        // Shared with onConfigurationChanged, which repeats this whole setup.
        activityCreate();
	}
	
	private void activityCreate() {
		setContentView(R.layout.portal);
		dbHelper = new DBHelper(this);
		genreButton = (Button) findViewById(R.id.genreButton);
		genreButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Targets are started by an action string equal to the class name, so each target
				// needs an intent filter for that action.
				Intent myIntent = new Intent(StationsActivity.class.getName());
                PortalActivity.this.startActivity(myIntent);
                PortalActivity.this.finish();
			}
		});
		tagsButton = (Button) findViewById(R.id.tagsButton);
		tagsButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Bundle b = new Bundle();
				// The calling-activity extra tells the target where its back key should return.
				b.putString("calling-activity", PortalActivity.class.getName());
				Intent myIntent = new Intent(TagsActivity.class.getName());
				myIntent.putExtras(b);
                PortalActivity.this.startActivity(myIntent);
                PortalActivity.this.finish();
			}
		});
		historyButton = (Button) findViewById(R.id.historyButton);
		historyButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Bundle b = new Bundle();
				b.putString("calling-activity", PortalActivity.class.getName());
				Intent myIntent = new Intent(HistoryActivity.class.getName());
				myIntent.putExtras(b);
                PortalActivity.this.startActivity(myIntent);
                PortalActivity.this.finish();
			}
		});
		favoritesButton = (Button) findViewById(R.id.favsButton);
		favoritesButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Bundle b = new Bundle();
				b.putString("calling-activity", PortalActivity.class.getName());
				Intent myIntent = new Intent(FavoritesActivity.class.getName());
				myIntent.putExtras(b);
				PortalActivity.this.startActivity(myIntent);
				PortalActivity.this.finish();
			}
		});
		playerButton = (Button) findViewById(R.id.playerButton);
		// The player shortcut is only made visible while the stream service reports playing;
		// otherwise the layout's visibility stands.
		if (PlayerService.isPlaying()) {
			playerButton.setVisibility(View.VISIBLE);
		}
		playerButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String url = PlayerService.streamUrl;
				// Finds the station by the URL the service is streaming; if none is stored under
				// that URL, the click does nothing.
				Station currentStation = dbHelper.getStationByUrl(url);
				if (currentStation!=null) {
					Bundle b = new Bundle();
					b.putSerializable("STREAM", currentStation);
					// Tells the player to start the stream as soon as it opens.
					PlayerActivity.autoplay = true;
					Intent myIntent = new Intent(PlayerActivity.class.getName());
					myIntent.putExtras(b);
					PortalActivity.this.startActivity(myIntent);
					PortalActivity.this.finish();
				}
			}
		});
		
		// start the stations loading thread
		SharedPreferences settings = getSharedPreferences(Constants.PREFS_NAME, 0);
		// A missing key gives 0, the epoch, which is not today, so a first launch starts a load.
		long lastCheckDate = settings.getLong(Constants.LAST_CHECK, 0);
		if (!Utility.isToday(new Date(lastCheckDate))) {
			// Buttons stay disabled until the loader posts LOAD_COMPLETE or UP_TO_DATE.
			setEnabledButtons(false);
	        StationLoader stationLoader = new StationLoader(this, "http://api.radio.example/getAppStationFeed/?aid=APP_ID_PLACEHOLDER");
	        stationLoader.start();	        
		}
	}
	
	private void setEnabledButtons(boolean b) {
	   genreButton.setEnabled(b);
	   tagsButton.setEnabled(b);
	   historyButton.setEnabled(b);
	   favoritesButton.setEnabled(b);
	   playerButton.setEnabled(b);
	}
	
	/**
	 * Inner class so it can post to the activity's handler and use its dbHelper; it runs as its
	 * own thread because it reads the feed and writes the database.
	 */
	public class StationLoader extends Thread {
        private final String _tag = StationLoader.class.getName();
		private Context context;
		/**
		 * Default feed, replaced by the constructor argument.
		 */
		private String feed = "http://api.radio.example/getAppStationFeed/?aid=APP_ID_PLACEHOLDER";
		public boolean notify = false;
		
		public StationLoader(Context context, String feed) {
			this.context = context;
			this.feed = feed;
		}
		
		/**
		 * Returns null instead of throwing when parsing fails; the failure is only logged.
		 */
		public List<Station> getStations() {
			List<Station> stations = null;
			try {
	            StationParser parser = new StationParser(feed);
                stations = parser.parse();
			} catch (Throwable t) {
				Log.e(_tag, t.getMessage(), t);
			}
			return stations;
		}
		
		/**
		 * Merges the parsed feed into the database in two passes and returns true only if no step
		 * threw. The first pass numbers genres and per-genre station positions and collapses
		 * stations that repeat a name. The second pass updates or inserts each station and links
		 * it to its genres, and stations missing from the feed are then deleted.
		 */
		public boolean processStations(List<Station> xmlStations) {
			boolean success = false;
			try {
                Map<String, Station> xmlStationMap = new HashMap<String, Station>();
                Map<String, Integer> genreCountMap = new HashMap<String, Integer>();
                Map<String, Integer> station2genreCountMap = new HashMap<String, Integer>();
                Map<String, Integer> stationOrderMap = new HashMap<String, Integer>();
                
                // build map of distinct stations
                int genreCount = 0;
                // An explicit iterator lets repeated names be removed from the caller's list in
                // place, so the second pass walks only the first occurrence of each name.
                for (Iterator<Station> it = xmlStations.iterator(); it.hasNext(); ) {
                    Station xmlStation = it.next();
                    for (int j=0; j<xmlStation.getGenres().size(); j++) {
                        Genre genre = xmlStation.getGenres().get(j);
                        // Genre order comes from first appearance across the feed: for A [rock,
                        // pop] then B [pop, jazz], rock=0, pop=1, jazz=2.
                        Integer genreOrder = genreCountMap.get(genre.name);
                        if (genreOrder==null) {
                            genreOrder = genreCount;
                            genreCountMap.put(genre.name, genreOrder);
                            genreCount++;
                        }
                        genre.order = genreOrder;
                        PortalActivity.this.dbHelper.saveGenre(genre);
                        // A station's position counts from 0 within each genre, keyed as
                        // name:genre; in the example A:pop gets 0 and B:pop gets 1.
                        Integer stationOrder = station2genreCountMap.get(genre.name);
                        if (stationOrder==null) {
                            stationOrder = 0;
                        } else {
                            stationOrder++;
                        }
                        station2genreCountMap.put(genre.name, stationOrder);
                        stationOrderMap.put(xmlStation.getName() + ":" + genre.name, stationOrder);
                    }
                    // A repeated name adds its missing genres to the first station with that name,
                    // then drops out of the list.
                    if (xmlStationMap.containsKey(xmlStation.getName())) {
                        Station station = xmlStationMap.get(xmlStation.getName());	                        
                        for (int j=0; j<xmlStation.getGenres().size(); j++) {
                            Genre genre = xmlStation.getGenres().get(j);
                            if (!station.getGenres().contains(genre)) {
                                station.getGenres().add(genre);
                            }
                        }
                        it.remove();
                        continue;
                    }
                    xmlStationMap.put(xmlStation.getName(), xmlStation);	                    
                }                    
                
                // The rest of the merge uses a second helper on the loader's context, while the
                // genres above were saved through the activity's helper.
                DBHelper dbHelper = new DBHelper(context);
                dbHelper.resetGenres();
        		List<Station> stations = dbHelper.getStations();
                // Stored stations are keyed by name, so the feed matches them by name rather than
                // by id.
                Map<String, Station> stationMap = new HashMap<String, Station>();
    	        for (int i=0; i<stations.size(); i++) {
    	            Station station = stations.get(i);
    	            stationMap.put(station.getName(), station);
    	        }                    
                
                for (int i=0; i<xmlStations.size(); i++) {
                    Station xmlStation = xmlStations.get(i);
                    // Removing each match leaves in stationMap only the stations the feed no
                    // longer lists.
                    Station station = stationMap.remove(xmlStation.getName());
                    // A stored row keeps its id, name and play count and takes the feed's other
                    // fields; its genre list is not changed here.
                    if (station!=null) {
                        station.setBitrate(xmlStation.getBitrate());
                        station.setContactEmail(xmlStation.getContactEmail());
                        station.setContentType(xmlStation.getContentType());
                        station.setDescription(xmlStation.getDescription());
                        station.setFacebookUrl(xmlStation.getFacebookUrl());
                        station.setLogoUrl(xmlStation.getLogoUrl());
                        station.setUrl(xmlStation.getUrl());
                    } else {
                        station = xmlStation;
                    }
                    dbHelper.saveStation(station);
                    List<Genre> xmlGenres = xmlStation.getGenres();
                    for (int j=0; j<xmlGenres.size(); j++) {
                        Genre genre = xmlGenres.get(j);
                        String key = station.getName() + ":" + genre.name;
                        // Only links recorded in the first pass are saved, each with the station's
                        // position in that genre.
                        if (stationOrderMap.containsKey(key)) {
                            Integer stationOrder = stationOrderMap.get(key);
                            dbHelper.saveStation(station, genre.genreId, stationOrder);
                        }
                    }
                }                   

                // stations no longer in the feed are removed
                for (Iterator<String> itStation = stationMap.keySet().iterator(); itStation.hasNext(); ) {
                    String name = itStation.next();
                    Station station = stationMap.get(name);
                    dbHelper.deleteStation(station);
                }
                dbHelper.cleanupGenres();	                
                // Reached only if every step completed; any throw above leaves false and is only
                // logged.
                success = true;
			} catch (Throwable t) {
				Log.e(_tag, t.getMessage(), t);	    			
			}
			return success;
		}
		
		@Override
		public void run() {
            // Shows the checking dialog while Utility.checkForUpdate decides whether to reload.
            handler.sendMessage(Message.obtain(null, CHECK_UPDATE));

			boolean checkUpdate = Utility.checkForUpdate(context);
			if (checkUpdate) {
				try {
					handler.sendMessage(Message.obtain(null, LOAD_START));
					// A null or empty result makes the method return early, but the finally still
					// posts LOAD_COMPLETE so the buttons are enabled again.
					List<Station> xmlStations = getStations();
                    // A feed that could not be read gives no stations; it must not delete them all.
                    if (xmlStations==null || xmlStations.isEmpty()) return;

					boolean success = processStations(xmlStations);
					if (success) {
		                // The last-update time is stored only after a merge that returned true.
		                SharedPreferences settings = context.getSharedPreferences(Constants.PREFS_NAME, 0);
		                SharedPreferences.Editor editor = settings.edit();
		            	editor.putLong(Constants.LAST_UPDATE, new Date().getTime());
		            	editor.commit();
					}
	            } catch (Throwable t) {
	                Log.e(_tag, t.getMessage(), t);
	            } finally  {
	            	// Posted on success, on failure and on early return alike.
	            	handler.sendMessage(Message.obtain(null, LOAD_COMPLETE));
	            }
			} else {
				handler.sendMessage(Message.obtain(null, UP_TO_DATE));
			}
		}

    }    
	
    /* Creates the menu items */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		Log.i(_tag, "onCreateOptionsMenu");
		// Debuggable builds inflate a separate debug menu.
		boolean isDebuggable = ( 0 != ( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );
    	MenuInflater inflater = getMenuInflater();
    	if (isDebuggable) {
            inflater.inflate(R.menu.options_debug_menu, menu);    		
    	} else {
            inflater.inflate(R.menu.options_menu, menu);    		
    	}
		return true;
    }	
	
    /* Handles menu item selections */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		Log.i(_tag, "onOptionsItemSelected");
    	boolean result = true;
        switch (item.getItemId()) {
        // Menu loads skip the date check and do not disable the buttons, though LOAD_COMPLETE
        // still enables them.
        case R.id.stationload:
        	StationLoader stationLoader = new StationLoader(this, "http://api.radio.example/getAppStationFeed/?aid=APP_ID_PLACEHOLDER");
        	stationLoader.start();
            break;
        case R.id.testload:
        	// The test feed goes through the same merge, so stations missing from it are deleted
        	// as in any other load.
        	StationLoader testLoader = new StationLoader(this, "http://api.radio.example/getTESTAppStationFeed/?aid=APP_ID_PLACEHOLDER");
        	testLoader.start();
        	break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-inflates the layout and rebinds every button; if the last check is still not today,
        // another loader is started.
        activityCreate();
    }
}
