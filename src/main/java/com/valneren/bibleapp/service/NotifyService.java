/*
 * Posts a daily quote notification, but only while the current time is at or before 7:30 today.
 * The notification opens MainActivity when tapped. Each start command makes one attempt, and the
 * service asks to be restarted if the system kills it.
 */
package com.valneren.bibleapp.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.IBinder;

import com.valneren.bibleapp.ui.MainActivity;
import com.valneren.malayalees.tn.R;

import java.util.Calendar;

public class NotifyService extends Service{

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		showNotification();
		// START_STICKY makes the system recreate the service after it is killed, and each restart
		// runs showNotification again.
		return START_STICKY;
	}

	private void showNotification(){
		long current_time = System.currentTimeMillis();
		Calendar time = Calendar.getInstance();
		// The cutoff is today's date at 07:30:00 local time; for example, a start at 06:10 posts
		// the notification, while one at 08:00 posts nothing.
		time.set(Calendar.HOUR_OF_DAY, 7);	
		time.set(Calendar.MINUTE, 30);
		time.set(Calendar.SECOND, 0);
		long limit_time = time.getTimeInMillis();
		// Notify only up to 7:30 in the morning
		if(current_time <= limit_time){
			NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			CharSequence appname = this.getResources().getString(R.string.app_name);
			CharSequence tickerText = "Your daily Bible quote is available"; 
			Intent notifyIntent = new Intent(this.getApplicationContext(), MainActivity.class);
			// Request code 0 with no flags; tapping the notification launches MainActivity.
			PendingIntent pendingintent = PendingIntent.getActivity(this.getApplicationContext(), 0, notifyIntent, 0);
			Notification notification = new Notification(R.drawable.ic_launcher, appname,System.currentTimeMillis());
			notification.setLatestEventInfo(this.getApplicationContext(), appname, tickerText, pendingintent);
			// FLAG_AUTO_CANCEL removes the notification once the user taps it.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			// The fixed id 1 means a later notify call replaces any notification still showing.
			notificationManager.notify(1, notification);
		}		
	}
}
