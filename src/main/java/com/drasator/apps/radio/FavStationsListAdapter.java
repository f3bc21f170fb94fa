package com.drasator.apps.radio;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * One row per station, shown by Station.toString as its name and play count.
 */
public class FavStationsListAdapter extends ArrayAdapter<Station> {

	public FavStationsListAdapter(Context context, int rowLayout, List<Station> stations) {
		super(context, rowLayout, stations);
	}
}
