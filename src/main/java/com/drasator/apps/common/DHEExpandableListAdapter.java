/*
 * Backs an expandable list with an array of group strings and a parallel two-dimensional array of
 * child strings, indexed by group and then by child position. The count and item methods read
 * straight from those arrays. Both view methods go through one helper, which reuses the recycled
 * row or inflates the given layout, then sets the string.
 */
package com.drasator.apps.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

/**
 * Shows each group and child string in its own row layout, whose root is a TextView.
 */
public class DHEExpandableListAdapter extends BaseExpandableListAdapter {

	private final LayoutInflater inflater;
	private final int groupLayout;
	private final int childLayout;
	private final String[] groups;
	/**
	 * children[i] holds the strings under groups[i]. The two arrays must be the same length, or
	 * getChildrenCount throws for the missing groups.
	 */
	private final String[][] children;

	public DHEExpandableListAdapter(Context context, int groupLayout, int childLayout, String[] groups, String[][] children) {
		this.inflater = LayoutInflater.from(context);
		this.groupLayout = groupLayout;
		this.childLayout = childLayout;
		this.groups = groups;
		this.children = children;
	}

	public int getGroupCount() {
		return groups.length;
	}

	public int getChildrenCount(int groupPosition) {
		return children[groupPosition].length;
	}

	public Object getGroup(int groupPosition) {
		return groups[groupPosition];
	}

	public Object getChild(int groupPosition, int childPosition) {
		return children[groupPosition][childPosition];
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * Ids come from positions alone, so the same child position in two groups gives the same id.
	 */
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public boolean hasStableIds() {
		return true;
	}

	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		return row(groupLayout, groups[groupPosition], convertView, parent);
	}

	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		return row(childLayout, children[groupPosition][childPosition], convertView, parent);
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	private View row(int layout, String text, View convertView, ViewGroup parent) {
		// A recycled row is cast as it is, so it must come from a layout whose root is a TextView.
		// Inflating with false leaves the new row unattached so the list can add it, while parent
		// still supplies its layout params.
		TextView view = (TextView) (convertView != null ? convertView : inflater.inflate(layout, parent, false));
		view.setText(text);
		return view;
	}
}
