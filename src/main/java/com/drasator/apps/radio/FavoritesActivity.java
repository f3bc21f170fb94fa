/*
 * Screen listing the favorite stations from the database. Tapping one opens the player with that
 * station and autoplay switched on. The home button opens the portal. Back returns to the
 * launching screen with the station received in the intent extras.
 */
package com.drasator.apps.radio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.HashMap;
import java.util.List;

public class FavoritesActivity extends Activity {

	String callingActivity = null;
	Station currentStation = null;
	FavStationsListAdapter listAdapter;
	/**
	 * Keyed by station name, so a later station with the same name replaces an earlier one.
	 */
	HashMap<String, Station> stationMapByName = new HashMap<String, Station>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Bundle b = getIntent().getExtras();
		if (b != null) {
			// These extra keys match the ones HistoryActivity reads. Without extras, both fields
			// stay null and Back just closes this screen.
			currentStation = (Station) b.getSerializable("STREAM");
			callingActivity = b.getString("calling-activity");
		}

		setContentView(R.layout.favorites);

		// Get Favorite Stations
		DBHelper dbHelper = new DBHelper(this);
		List<Station> stations = dbHelper.getFavoriteStations();

		// Create a Map of Stations
		for (int j = 0; j < stations.size(); j++) {
			Station station = stations.get(j);
			stationMapByName.put(station.getName(), station);
		}

		// Setup Station List Adapter
		ListView favoritesList = (ListView) findViewById(R.id.favoritesList);
		listAdapter = new FavStationsListAdapter(this, R.layout.favorites_row, stations);
		favoritesList.setAdapter(listAdapter);
		favoritesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Play the selected Station
				Station station = listAdapter.getItem(position);
				
				Bundle b = new Bundle();
				b.putSerializable("STREAM", station);
				PlayerActivity.autoplay = true;
				
				// Activities are started by an action string built from the class name, a
				// convention the home button and Back use as well.
				Intent intent = new Intent(PlayerActivity.class.getName());
				intent.putExtras(b);
				startActivity(intent);
				// Finishing removes this list from the back stack, so Back from the player does
				// not return here.
				finish();
			}
		});

		// Home Button
		Button homeButton = (Button) findViewById(R.id.home_button);
		homeButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PortalActivity.class.getName());
				startActivity(intent);
			}

		});

		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// The saved calling-activity name is used as an intent action, and the received
			// station is passed back to that screen under "STREAM".
			if (callingActivity == null) {
				finish();
			} else {
				Bundle b = new Bundle();
				b.putSerializable("STREAM", currentStation);
				Intent intent = new Intent(callingActivity);
				intent.putExtras(b);
				startActivity(intent);
				finish();
			}
			// Returning true consumes Back, so the default handling does not run as well.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	

}
