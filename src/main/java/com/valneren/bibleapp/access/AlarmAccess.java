/*
 * Supplies AbstractDb with the Alarm table name, key column and column list, and converts between
 * cursor rows and AlarmData objects. loadColumns turns a whole cursor into a list, and
 * buildColumns turns one AlarmData back into ContentValues. Both methods overwrite the shared
 * alarmData field, so it only holds whichever object was handled last.
 */
package com.valneren.bibleapp.access;

import android.content.ContentValues;
import android.database.Cursor;

import com.valneren.bibleapp.data.AlarmData;
import com.valneren.bibleapp.db.AbstractDb;

import java.util.ArrayList;

public class AlarmAccess extends AbstractDb {
	private static final String ALARM_TABLE = "Alarm";
	private static final String ALARM_ID = "AlarmId";
	private static final String ALARM_HOUR = "AlarmHour";
	private static final String ALARM_MINUTE = "AlarmMInute";
	private static final String ALARM_SNOOZE = "IsSnooze";
	private static final String ALARM_REPEAT = "IsRepeat";
	private static final String ALARM_DISMISSED = "IsDismissed";
	private static final String ALARM_REMOVED = "isRemoved";

	private AlarmData alarmData = null;

	@Override
	protected String getPrimaryKey() {
		return ALARM_ID;
	}

	@Override
	protected String[] getColumns() {
		return new String[] { ALARM_ID, ALARM_HOUR, ALARM_MINUTE, ALARM_SNOOZE,
				ALARM_DISMISSED, ALARM_REPEAT, ALARM_REMOVED };
	}

	@Override
	protected String getTablename() {
		return ALARM_TABLE;
	}

	@Override
	protected Object loadColumns(Cursor cursor) {

		// A null or empty cursor gives an empty list, not null.
		ArrayList<AlarmData> alarmList = new ArrayList<AlarmData>();
		if (cursor != null && cursor.getCount() > 0) {
			// The cursor starts before the first row, so it is moved there first; the do-while
			// then reads each row until moveToNext returns false.
			cursor.moveToFirst();
			do {
				alarmData = new AlarmData();
				alarmData.alarmId = cursor.getInt(cursor
						.getColumnIndex(ALARM_ID));
				alarmData.alarmHour = cursor.getInt(cursor
						.getColumnIndex(ALARM_HOUR));
				alarmData.alarmMinute = cursor.getInt(cursor
						.getColumnIndex(ALARM_MINUTE));
				// Flags are stored as integers, and only 1 reads as true, so 0 or any other value
				// such as 2 gives false.
				alarmData.isSnoozed = cursor.getInt(cursor
						.getColumnIndex(ALARM_SNOOZE)) == 1;
				alarmData.isRepeat = cursor.getInt(cursor
						.getColumnIndex(ALARM_REPEAT)) == 1;
				alarmData.isDismissed = cursor.getInt(cursor
						.getColumnIndex(ALARM_DISMISSED)) == 1;
				alarmData.isRemoved = cursor.getInt(cursor
						.getColumnIndex(ALARM_REMOVED)) == 1;
				alarmList.add(alarmData);
			} while (cursor.moveToNext());
		}
		return alarmList;
	}

	@Override
	protected ContentValues buildColumns(Object object) {
		alarmData = (AlarmData) object;
		ContentValues cv = new ContentValues();
		// The id is written too, so the key comes from the object. The boolean fields go in as
		// Boolean, which Android stores as 1 or 0, matching the == 1 test on load.
		cv.put(ALARM_ID, alarmData.alarmId);
		cv.put(ALARM_HOUR, alarmData.alarmHour);
		cv.put(ALARM_MINUTE, alarmData.alarmMinute);
		cv.put(ALARM_SNOOZE, alarmData.isSnoozed);
		cv.put(ALARM_REPEAT, alarmData.isRepeat);
		cv.put(ALARM_DISMISSED, alarmData.isDismissed);
		cv.put(ALARM_REMOVED, alarmData.isRemoved);
		return cv;
	}

}
