/*
 * Hosts the three tab screens and the one alarm tone. onCreate opens the shared database and reads
 * the alarm extras of its intent, starting the looping tone when the intent says it came from an
 * alarm. It then builds one tab view per TABS entry and shows the first. It starts the two
 * download services when a network is connected, and schedules the daily 07:00 notification unless
 * alarm row 1 repeats. The tab screens read the public fields and call playSound and stopAlarm;
 * onDestroy also calls stopAlarm, which releases the player.
 */
package com.valneren.bibleapp.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valneren.bibleapp.access.AlarmAccess;
import com.valneren.bibleapp.app.BibleApp;
import com.valneren.bibleapp.data.AlarmData;
import com.valneren.bibleapp.fragment.AlarmFragment;
import com.valneren.bibleapp.fragment.PrayerFragment;
import com.valneren.bibleapp.fragment.QuotesFragment;
import com.valneren.bibleapp.service.DownloadImage;
import com.valneren.bibleapp.service.DownloadPrayer;
import com.valneren.bibleapp.service.NotifyService;
import com.valneren.malayalees.tn.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The app's one screen: a row of tabs for the quotes, the prayers and the alarm. An alarm that opens it
 * rings until the quotes screen dismisses or snoozes it.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * Request code of the daily notification; the same code and intent find this PendingIntent
	 * again, and scheduling anew replaces the earlier repeat.
	 */
	public static final int NOTIFICATION_REQ = 3;
	private static final String[] TABS = { "Quotes", "Prayers", "Alarm" };
	/**
	 * Parallel to TABS: index i gives the icon of tab i.
	 */
	private static final int[] TAB_ICONS = { R.drawable.quote, R.drawable.prayer, R.drawable.time };

	public boolean isFromAlarm = false;
	public boolean isSnooze = false;
	public int alarmId = 1;

	private MediaPlayer mediaPlayer;
	private LinearLayout tabs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Opened and restored before the rest of onCreate, whose alarm lookup reads the stored
		// alarm rows.
		BibleApp.getApp().openDatabase(this);
		BibleApp.getApp().restoreDatabase();

		Intent intent = getIntent();
		isFromAlarm = intent.getBooleanExtra("alarm", false);
		isSnooze = intent.getBooleanExtra("isSnooze", false);
		alarmId = intent.getIntExtra("id", 1);
		if (isFromAlarm)
			playSound(this, getAlarmUri());

		setContentView(R.layout.activity_main);
		// The main container takes the id realtabcontent, where onClick puts each tab's fragment,
		// so this must come before the first onClick.
		findViewById(R.id.mainLayout).setId(R.id.realtabcontent);
		tabs = (LinearLayout) findViewById(android.R.id.tabs);
		for (int i = 0; i < TABS.length; i++) {
			View indicator = getLayoutInflater().inflate(R.layout.tab_icon, tabs, false);
			((ImageView) indicator.findViewById(R.id.imgTab)).setImageResource(TAB_ICONS[i]);
			((TextView) indicator.findViewById(R.id.tvTab)).setText(TABS[i]);
			indicator.setOnClickListener(this);
			tabs.addView(indicator);
		}
		// The quotes tab is selected by calling the click handler directly, after the loop has
		// filled tabs.
		onClick(tabs.getChildAt(0));

		if (isNetworkAvailable()) {
			startService(new Intent(this, DownloadImage.class));
			startService(new Intent(this, DownloadPrayer.class));
		}
		// A repeating alarm on row 1 takes the place of the daily notification; otherwise the
		// notification is scheduled on every create.
		if (!isRepeatingAlarm())
			setDefaultNotification();
	}

	/**
	 * A tab was tapped: it is selected and its screen shown.
	 */
	@Override
	public void onClick(View tab) {
		for (int i = 0; i < tabs.getChildCount(); i++)
			tabs.getChildAt(i).setSelected(tabs.getChildAt(i) == tab);
		int index = tabs.indexOfChild(tab);
		// Index 0 and 1 give quotes and prayers, and any other index the alarm screen. A new
		// fragment is made on each tap, so replace drops the old screen and its state.
		Fragment fragment = index == 0 ? new QuotesFragment()
				: index == 1 ? new PrayerFragment() : new AlarmFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.realtabcontent, fragment)
				.commit();
	}

	@Override
	protected void onDestroy() {
		stopAlarm();
		super.onDestroy();
	}

	/**
	 * Id of a random quote of the bundled Offline_Quotes, 0 when there is none.
	 */
	public static int getRandomQuoteId() {
		int id = 0;
		Cursor cursor = BibleApp.sqLiteDatabase.rawQuery(
				"select bid from Offline_Quotes order by random() limit 1", null);
		if (cursor.moveToFirst())
			id = cursor.getInt(0);
		cursor.close();
		return id;
	}

	public boolean isRepeatingAlarm() {
		ArrayList<AlarmData> list = (ArrayList<AlarmData>) new AlarmAccess().select("AlarmId = 1", null);
		// Only the row with AlarmId 1 is checked; no row counts as not repeating.
		return list.size() > 0 && list.get(0).isRepeat;
	}

	/**
	 * The tone chosen in the alarm screen, else the device's alarm sound.
	 */
	public Uri getAlarmUri() {
		String tone = getApplicationContext().getSharedPreferences("tone", Context.MODE_PRIVATE)
				.getString("tone", null);
		if (tone != null)
			return Uri.parse(tone);
		Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		// When no alarm sound is set, the default ringtone is used.
		return uri != null ? uri : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
	}

	/**
	 * Plays the tone over and over until stopAlarm.
	 */
	public void playSound(Context context, Uri uri) {
		// Any earlier player is stopped and released first, so two tones never overlap.
		stopAlarm();
		mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(context, uri);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
			mediaPlayer.setLooping(true);
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (Exception e) {
			// A tone that fails to load leaves the player held but unstarted, so stopAlarm still
			// releases it.
			e.printStackTrace();
		}
	}

	public void stopAlarm() {
		// Null when nothing plays or after an earlier stop, so repeated calls do nothing.
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying())
				mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * Starts NotifyService every day at 07:00 from the next 07:00 on.
	 */
	public void setDefaultNotification() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 7);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		// At 06:30 the first run is today's 07:00; at exactly 07:00 or at 12:00 it is tomorrow's,
		// since a start time already past would fire at once.
		if (calendar.getTimeInMillis() <= System.currentTimeMillis())
			calendar.add(Calendar.DATE, 1);
		PendingIntent pendingIntent = PendingIntent.getService(this, NOTIFICATION_REQ,
				new Intent(this, NotifyService.class), 0);
		((AlarmManager) getSystemService(Context.ALARM_SERVICE)).setRepeating(
				AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
				pendingIntent);
	}

	public boolean isNetworkAvailable() {
		NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public void hideKeyBoard() {
		View view = getCurrentFocus();
		// With no focused view there is no window token and nothing to hide.
		if (view != null)
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

}
