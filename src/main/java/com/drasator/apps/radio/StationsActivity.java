/*
 * Lists every stored genre as an expandable group with its stations as children, and opens the
 * player on the tapped station. onCreate loads the database into two parallel arrays, groups[i]
 * holding genre i's name and children[i] its stations. The adapter and onChildClick both index
 * these arrays, so a tap at group 1, child 2 opens children[1][2]. Home and back both return to
 * the portal and finish this activity.
 */
package com.drasator.apps.radio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ExpandableListView;

import java.util.List;

public class StationsActivity extends Activity   
						 implements ExpandableListView.OnChildClickListener 
{
	private static String _tag = StationsActivity.class.getName();
	private DBHelper dbHelper;
	private StationExpandableListAdapter listAdapter;
	private Station currentStation;
	/**
	 * Built once in onCreate and not refreshed while the activity lives; the adapter is given the
	 * same arrays.
	 */
	Station[][] children;
	String[] groups;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(_tag, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		dbHelper = new DBHelper(this);
	    List<Genre> genres = dbHelper.getGenres();
	    groups = new String [genres.size()];
	    children = new Station[genres.size()][];
	    for (int i=0; i<genres.size(); i++) {
	    	Genre genre = genres.get(i);
	    	groups[i] = genre.name;
	    	// Station order within a genre is whatever getStationsByGenreId returns.
	    	List<Station> stations = dbHelper.getStationsByGenreId(genre.genreId);
	    	children[i] = new Station[stations.size()];
	    	for (int j=0; j<stations.size(); j++) {
	    		Station station = stations.get(j);
	    		children[i][j] = station;
	    	}
	    }
		ExpandableListView stationsView = (ExpandableListView) findViewById(R.id.stationsView);
	    // Removes the default expand indicator from group rows.
	    stationsView.setGroupIndicator(null);
	    stationsView.setOnChildClickListener(this);
	    listAdapter = new StationExpandableListAdapter(
				getApplicationContext(),
				R.layout.genre_group_row,
				R.layout.station_row,
		        groups,
		        children);
		stationsView.setAdapter(listAdapter);
		
	    Button homeButton = (Button) findViewById(R.id.home_button);
	    homeButton.setOnClickListener(new OnClickListener() {
	        public void onClick(View v) {
	            Intent myIntent = new Intent(PortalActivity.class.getName());
	            StationsActivity.this.startActivity(myIntent);
	            StationsActivity.this.finish();
	        }
	    });
	}
	
	@Override
	protected void onStop() {
		Log.i(_tag, "onStop");
		super.onStop();
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		currentStation = children[groupPosition][childPosition];
		Bundle b = new Bundle();
		b.putSerializable("STREAM", currentStation);
		// Makes the player start playback as soon as it opens.
		PlayerActivity.autoplay = true;
		Intent myIntent = new Intent(PlayerActivity.class.getName());
		myIntent.putExtras(b);
		StationsActivity.this.startActivity(myIntent);
        StationsActivity.this.finish();
	    return true;
	}
	
	  @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        boolean result = true;
	        // Back is replaced by an explicit return to the portal, because the portal finished
	        // itself when it opened this screen.
	        if (keyCode == KeyEvent.KEYCODE_BACK) {
	            Intent myIntent = new Intent(PortalActivity.class.getName());
	            StationsActivity.this.startActivity(myIntent);
	            StationsActivity.this.finish();
	        } else {
	            result = super.onKeyDown(keyCode, event);
	        }
	        return result;
	    }
}
