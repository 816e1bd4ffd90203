package com.valneren.bibleapp.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valneren.bibleapp.access.AlarmAccess;
import com.valneren.bibleapp.app.BibleApp;
import com.valneren.bibleapp.data.AlarmData;
import com.valneren.bibleapp.log.AppLog;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Resets all alarms during boot
 * 
 * Need to add <uses-permission
 * android:name="android.permission.RECEIVE_BOOT_COMPLETED"></uses-permission>
 * in manifest to enable receiving boot broadcast
 * 
 *
 */
public class OnBootReceiver extends BroadcastReceiver {
	private Context context;
	private AlarmManager am;
	Calendar calSet;

	/**
	 * Boot clears scheduled alarms, so they are set again from the stored settings.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// sets the alarm based on the settings saved in the database
		AppLog.logString("onReceive:OnBootReceiver");
		// Stored in fields because setAlarm and dismissSnoozeAlarm run after this call.
		this.context = context;
		am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		BibleApp app = (BibleApp) context.getApplicationContext();
		// The database is opened only for the duration of the rescheduling and closed right after.
		app.openDatabase(context);
		setAlarmFromDb();
		app.closeDatabase();
	}

	/***
	 * Get alarm setting from database, and set alarm
	 */
	private void setAlarmFromDb() {
		AlarmAccess access = new AlarmAccess();
		AlarmData data;
		String where = "AlarmId = 1";
		ArrayList<AlarmData> alarms = (ArrayList) access.select(where, null);
		// The query must return at least one row, because get(0) throws on an empty list.
		data = alarms.get(0);
		for (AlarmData alarm : alarms) {
			switch (alarm.alarmId) {
			case 1:
				if (!alarm.isRemoved) {
					Calendar calNow = Calendar.getInstance();
					calSet = (Calendar) calNow.clone();
					calSet.set(Calendar.HOUR_OF_DAY, data.alarmHour);
					calSet.set(Calendar.MINUTE, data.alarmMinute);
					calSet.set(Calendar.SECOND, 0);
					calSet.set(Calendar.MILLISECOND, 0);
					if (alarm.isRepeat) {
						// A repeating alarm whose time today is now or already past moves to
						// tomorrow. For example, 07:30 checked at 08:00 is set for 07:30 the next
						// day.
						if (calSet.compareTo(calNow) <= 0)
							calSet.add(Calendar.DATE, 1);
						setAlarm(calSet, 1);
					} else if (!alarm.isRepeat) {
						// date and time is after current date and time
						if (calSet.compareTo(calNow) > 0) {
							// A one-time alarm is set only if its time is still ahead today;
							// otherwise it is dropped.
							setAlarm(calSet, 1);
						}
					}
				}
				break;
			case 2:
				// Dismiss if snooze was dismissed
				dismissSnoozeAlarm();
				break;
			}

		}
	}

	/**
	 * Sets alarm with desired calendar and id
	 * 
	 * @param cal
	 * @param nId
	 */
	private void setAlarm(Calendar cal, int nId) {
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.putExtra("id", nId);
		// The request code is the alarm id. Setting the same PendingIntent again replaces the
		// earlier alarm, so there is one pending alarm per id.
		PendingIntent pIntent = PendingIntent.getBroadcast(context, nId, intent, 0);
		// RTC_WAKEUP uses wall-clock time and wakes the device when it fires.
		am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pIntent);
	}

	/**
	 * Dismiss snooze alarm if dismissed earlier
	 */
	private void dismissSnoozeAlarm() {
		AlarmAccess access = new AlarmAccess();
		String where = "AlarmId = 2";
		ArrayList<AlarmData> res = (ArrayList) access.select(where, null);
		// The row with AlarmId 2 must exist, because get(0) throws on an empty result.
		AlarmData snoozeData = res.get(0);
		snoozeData.isDismissed = true;
		access.update(snoozeData, where, null);
	}
}
