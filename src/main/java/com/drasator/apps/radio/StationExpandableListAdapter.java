/*
 * Turns a genre-by-station grid of Station objects into the grid of name strings that the parent
 * adapter shows. Names are copied once, in the constructor, so a later setName on a station does
 * not change its row.
 */
package com.drasator.apps.radio;

import android.content.Context;

import com.drasator.apps.common.DHEExpandableListAdapter;

/**
 * Genres as groups, the names of their stations as children.
 */
public class StationExpandableListAdapter extends DHEExpandableListAdapter {

	public StationExpandableListAdapter(Context context, int groupLayout, int childLayout, String[] groups, Station[][] children) {
		super(context, groupLayout, childLayout, groups, names(children));
	}

	private static String[][] names(Station[][] children) {
		String[][] names = new String[children.length][];
		for (int i = 0; i < children.length; i++) {
			names[i] = new String[children[i].length];
			for (int j = 0; j < children[i].length; j++) {
				names[i][j] = children[i][j].getName();
			}
		}
		return names;
	}
}
