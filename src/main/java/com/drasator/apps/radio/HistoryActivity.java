/*
 * Screen showing song history in an expandable list grouped by station. For each station in the
 * database, it loads that station's history rows and converts each row to its display string.
 * Station names become the group headers, and stations with no history get no group. Navigation
 * works as on the favorites screen: home opens the portal, and Back returns to the calling screen
 * with the current station.
 */
package com.drasator.apps.radio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;

import com.drasator.apps.common.DHEExpandableListAdapter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HistoryActivity extends Activity implements ExpandableListView.OnChildClickListener {

	String callingActivity = null;
	Station currentStation = null;

	/**
	 * Parallel arrays: groups[i] is the header for the rows in children[i].
	 */
	String[] groups;
	String[][] children;

	private DHEExpandableListAdapter listAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Bundle b = getIntent().getExtras();
		if (b != null) {
			currentStation = (Station) b.getSerializable("STREAM");
			callingActivity = b.getString("calling-activity");
		}

		setContentView(R.layout.history);

		DBHelper dbHelper = new DBHelper(this);
		// Keyed by station name, so a later station with the same name replaces an earlier one.
		// Group order follows HashMap iteration, not the database order.
		Map<String, String[]> historyMap = new HashMap<String, String[]>();

		List<Station> stations = dbHelper.getStations();
		for (int i = 0; i < stations.size(); i++) {
			Station station = stations.get(i);

			List<History> histories = dbHelper.getHistoryByStationId(station.getStationId());
			if (histories.size() > 0) {

				String[] values = new String[histories.size()];

				for (int j = 0; j < histories.size(); j++) {
					History history = histories.get(j);
					// History.toString produces text such as "Song by Artist on 01/02/2024
					// 03:04:05 PM".
					values[j] = history.toString();
				}

				historyMap.put(station.getName(), values);

			}

		}

		// Create Groups
		groups = new String[historyMap.keySet().size()];
		children = new String[historyMap.keySet().size()][];

		Iterator<String> keys = historyMap.keySet().iterator();
		int index = 0;
		while (keys.hasNext()) {
			String name = keys.next();
			groups[index] = name;
			children[index] = historyMap.get(name);
			index++;
		}

		ExpandableListView historyView = (ExpandableListView) findViewById(R.id.historyView);
		// Passing null removes the default expand/collapse arrow from the group rows.
		historyView.setGroupIndicator(null);
		historyView.setOnChildClickListener(this);

		listAdapter = new DHEExpandableListAdapter(getApplicationContext(), R.layout.station_group_row, R.layout.history_row, groups, children);
		historyView.setAdapter(listAdapter);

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
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returning false leaves the child click unhandled, so tapping a history row does nothing.
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		return false;
	}

}
