/*
 * Supplies AbstractDb with the Prayer table's name, key and columns, and maps its rows to
 * PrayerData lists and PrayerData objects back to ContentValues. Both conversions reuse the
 * prayerData field as scratch.
 */
package com.valneren.bibleapp.access;

import android.content.ContentValues;
import android.database.Cursor;

import com.valneren.bibleapp.data.PrayerData;
import com.valneren.bibleapp.db.AbstractDb;

import java.util.ArrayList;

public class PrayerAccess extends AbstractDb {

	/**
	 * The table and its text column share the name "Prayer".
	 */
	private static final String TABLE_NAME = "Prayer";
	private static final String PRAYER_ID = "PrayerId";
	private static final String PRAYER = "Prayer";
	private static final String NAME = "Name";

	private PrayerData prayerData = null;

	@Override
	protected String getPrimaryKey() {
		return PRAYER;
	}

	@Override
	protected String[] getColumns() {
		return new String[] { PRAYER_ID, PRAYER, NAME };
	}

	@Override
	protected String getTablename() {
		return TABLE_NAME;
	}

	@Override
	protected Object loadColumns(Cursor c) {
		// Gives an empty list when the cursor is null or has no rows.
		ArrayList<PrayerData> list = new ArrayList<PrayerData>();
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			do {
				prayerData = new PrayerData();
				prayerData.prayerId = c.getInt(c.getColumnIndex(PRAYER_ID));
				prayerData.prayerString = c.getString(c.getColumnIndex(PRAYER));
				// The Name column fills prayerPostedBy.
				prayerData.prayerPostedBy=c.getString(c.getColumnIndex(NAME));
				list.add(prayerData);
			} while (c.moveToNext());
		}
		return list;
	}

	@Override
	protected ContentValues buildColumns(Object object) {
		prayerData = (PrayerData) object;
		ContentValues cv = new ContentValues();
		// The id is included, so inserts carry the object's own id.
		cv.put(PRAYER_ID, prayerData.prayerId);
		cv.put(PRAYER, prayerData.prayerString);
		cv.put(NAME, prayerData.prayerPostedBy);
		return cv;
	}

}
