/*
 * On an alarm broadcast it shows a toast and starts MainActivity. It passes on the alarm id
 * (default 1), an alarm flag, and the snooze flag from the incoming extras. The Observer update
 * callback does nothing.
 */
package com.valneren.bibleapp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.valneren.bibleapp.ui.MainActivity;

import java.util.Observable;
import java.util.Observer;

/***
 * 
 * Executed whenever alarm is received
 *
 */
public class AlarmReceiver extends BroadcastReceiver implements Observer {

	/**
	 * Method called on receiving alarm
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		Toast.makeText(context, "Alarm received!", Toast.LENGTH_LONG).show();

		// Start the MainActivity from here, to display notification
		Intent i = new Intent(context, MainActivity.class);
		// The receiver's context is not an activity, so this flag is needed to start one from it.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("id", intent.getIntExtra("id", 1));
		i.putExtra("alarm", true);
		i.putExtra("isSnooze", intent.getExtras().getBoolean("isSnooze", false));
		context.startActivity(i);

	}

	@Override
	public void update(Observable observable, Object data) {

	}

}
