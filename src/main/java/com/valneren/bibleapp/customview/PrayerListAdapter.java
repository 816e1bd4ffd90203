/*
 * Turns each PrayerData of the given list into one row of layout_item_prayer. ArrayAdapter holds
 * the list, and getView reads each item by position through getItem.
 */
package com.valneren.bibleapp.customview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valneren.bibleapp.data.PrayerData;
import com.valneren.malayalees.tn.R;

import java.util.ArrayList;

/**
 * Rows of the prayer list: who posted each prayer, and its text.
 */
public class PrayerListAdapter extends ArrayAdapter<PrayerData> {

	private final LayoutInflater inflater;

	public PrayerListAdapter(Context context, ArrayList<PrayerData> prayers) {
		super(context, R.layout.layout_item_prayer, prayers);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row already has this layout, so only a missing one is inflated; attachToRoot
		// false leaves adding the row to the list view.
		View view = convertView != null ? convertView
				: inflater.inflate(R.layout.layout_item_prayer, parent, false);
		PrayerData prayer = getItem(position);
		((TextView) view.findViewById(R.id.txtName)).setText(prayer.prayerPostedBy);
		((TextView) view.findViewById(R.id.txtContent)).setText(prayer.prayerString);
		return view;
	}

}
