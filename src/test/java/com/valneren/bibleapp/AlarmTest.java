/*
 * Robolectric tests of the alarm, snooze, tone and daily notification flows, driven through the
 * real tab screens. Each test first fixes the local time by choosing a time zone, so alarm times
 * land predictably today or tomorrow; keepZone and restoreZone put the zone back. Helpers read
 * state three ways: scheduled finds live AlarmManager entries, row reads the Alarm table, and
 * player reads MainActivity's private MediaPlayer. ring fires a scheduled alarm and opens the
 * activity its receiver starts.
 */
package com.valneren.bibleapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.valneren.bibleapp.app.BibleApp;
import com.valneren.bibleapp.receiver.AlarmReceiver;
import com.valneren.bibleapp.service.NotifyService;
import com.valneren.bibleapp.ui.MainActivity;
import com.valneren.bibleapp.utils.GeneralUtils;
import com.valneren.malayalees.tn.R;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest extends AppTestCase {

	private TimeZone zone;

	@Before
	public void keepZone() {
		// setLocalTime changes the JVM's default zone, so the real one is kept before each test.
		zone = TimeZone.getDefault();
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
		// GeneralUtils.dateFormat carries its own zone, so it is reset along with the default.
		GeneralUtils.dateFormat.setTimeZone(zone);
	}

	/**
	 * The test's clock: a time zone in which it is now the given local time.
	 */
	private void setLocalTime(int hour, int minute) {
		// Minutes into the current UTC day, e.g. 570 at 09:30 UTC.
		long utcMinute = System.currentTimeMillis() / 60000 % 1440;
		// Wanted minute minus current minute, brought into 0..1439: wanting 12:00 at 09:30 UTC
		// gives 150, so GMT+02:30.
		long offset = ((hour * 60 + minute - utcMinute) % 1440 + 1440) % 1440;
		// Offsets over 12 hours become negative: wanting 12:00 at 20:00 UTC gives 960, then -480,
		// so GMT-08:00. This keeps the offset between -11:59 and +12:00.
		if (offset > 720)
			offset -= 1440;
		// The chosen time holds only at this moment; the clock runs on from it.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+",
				Math.abs(offset) / 60, Math.abs(offset) % 60)));
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
	}

	/** The scheduled alarm with the request code that starts the given class, or null. */
	private ScheduledAlarm scheduled(int requestCode, Class<?> target) {
		// Cancelled PendingIntents are skipped, so an alarm set and then cancelled does not count;
		// the target class tells the receiver's alarms apart from NotifyService's.
		for (ScheduledAlarm alarm : alarms().getScheduledAlarms())
			if (shadowOf(alarm.operation).getRequestCode() == requestCode && !shadowOf(alarm.operation).isCanceled()
					&& shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(target.getName()))
				return alarm;
		return null;
	}

	/**
	 * Built in the default zone, so it must follow setLocalTime to match what the app scheduled;
	 * daysAhead 1 means tomorrow.
	 */
	private Calendar at(int daysAhead, int hour, int minute) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, daysAhead);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	/** AlarmHour, AlarmMInute, IsSnooze, IsRepeat, IsDismissed, isRemoved of a row. */
	private String row(int id) {
		// E.g. "11 15 0 0 0 0" is 11:15 with all four flags clear, a set flag reading 1.
		Cursor cursor = BibleApp.sqLiteDatabase.rawQuery(
				"select AlarmHour, AlarmMInute, IsSnooze, IsRepeat, IsDismissed, isRemoved from Alarm where AlarmId = ?",
				new String[] { String.valueOf(id) });
		cursor.moveToFirst();
		String row = "";
		for (int i = 0; i < 6; i++)
			row += (i > 0 ? " " : "") + cursor.getInt(i);
		cursor.close();
		return row;
	}

	private MainActivity openAlarm() throws Exception {
		MainActivity activity = launch();
		// Tab 2 is the alarm screen, ready once txtAlarmPrompt exists.
		openTab(activity, 2, R.id.txtAlarmPrompt);
		return activity;
	}

	private void setAlarm(MainActivity activity, int hour, int minute, boolean repeat) {
		((CheckBox) activity.findViewById(R.id.checkBox1)).setChecked(repeat);
		// The repeat box is set before btnSetAlarm shows the picker; btnSe then confirms the
		// picked time.
		activity.findViewById(R.id.btnSetAlarm).performClick();
		TimePicker picker = (TimePicker) activity.findViewById(R.id.timePicker);
		picker.setHour(hour);
		picker.setMinute(minute);
		activity.findViewById(R.id.btnSe).performClick();
	}

	private String prompt(MainActivity activity) {
		return ((TextView) activity.findViewById(R.id.txtAlarmPrompt)).getText().toString();
	}

	private boolean notificationScheduled() {
		// FLAG_NO_CREATE returns null instead of making a PendingIntent when none matches; code 3
		// and this intent are what MainActivity uses for the daily notification.
		return PendingIntent.getService(context(), 3, new Intent(context(), NotifyService.class),
				PendingIntent.FLAG_NO_CREATE) != null;
	}

	/** Fires the alarm as the device would and opens the activity that its receiver starts. */
	private MainActivity ring(ScheduledAlarm alarm) throws Exception {
		// Registers the default alarm sound with the shadow player, 60000 ms long and ready at
		// once, so playSound can prepare and start it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context(),
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), new ShadowMediaPlayer.MediaInfo(60000, 0));
		alarm.operation.send();
		// Lets the receiver run and start the activity.
		idleFor(100);
		Intent started = shadowOf(BibleApp.getApp()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		// Launched with the started intent so its alarm extras reach onCreate.
		return launch(started);
	}

	private MediaPlayer player(MainActivity activity) throws Exception {
		// The field is private; reading it shows whether a tone is held, and it is null after
		// stopAlarm.
		Field field = MainActivity.class.getDeclaredField("mediaPlayer");
		field.setAccessible(true);
		return (MediaPlayer) field.get(activity);
	}

	@Test
	public void setAtATimeAlreadyPastSchedulesTomorrowStoresRowOneAndTellsIt() throws Exception {
		setLocalTime(12, 0);
		MainActivity activity = openAlarm();
		setAlarm(activity, 11, 15, false);

		ScheduledAlarm alarm = scheduled(1, AlarmReceiver.class);
		// 11:15 is already past at 12:00, so the trigger is tomorrow's 11:15.
		assertEquals(at(1, 11, 15).getTimeInMillis(), alarm.triggerAtTime);
		assertEquals("11 15 0 0 0 0", row(1));
		assertTrue(prompt(activity), prompt(activity).startsWith("\n\n***\nAlarm is set "));
		// A one-off alarm leaves the daily notification scheduled.
		assertTrue(notificationScheduled());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lnButtonAlarm).getVisibility());
	}

	@Test
	public void repeatDailyIsStoredAndCancelsTheNotificationSchedule() throws Exception {
		setLocalTime(12, 0);
		MainActivity activity = openAlarm();
		assertTrue(notificationScheduled());
		setAlarm(activity, 13, 0, true);

		// 13:00 is still ahead of 12:00, so it fires today.
		assertEquals(at(0, 13, 0).getTimeInMillis(), scheduled(1, AlarmReceiver.class).triggerAtTime);
		assertEquals("13 0 0 1 0 0", row(1));
		// Setting a repeating alarm cancels the notification's schedule.
		assertFalse(notificationScheduled());
	}

	@Test
	public void removeCancelsTheAlarmAndSaysNoAlarmSet() throws Exception {
		setLocalTime(12, 0);
		MainActivity activity = openAlarm();
		setAlarm(activity, 13, 0, true);
		activity.findViewById(R.id.btnRemoveAlarm).performClick();

		assertNull(scheduled(1, AlarmReceiver.class));
		assertEquals("No Alarm Set.", prompt(activity));
		// Remove clears IsRepeat and sets IsDismissed and isRemoved, keeping the time.
		assertEquals("13 0 0 0 1 1", row(1));
		assertTrue(notificationScheduled());
	}

	@Test
	public void openingTheAlarmScreenReschedulesAStoredRepeatingAlarm() throws Exception {
		setLocalTime(12, 0);
		MainActivity activity = launch();
		// The row is changed after launch, so only the alarm screen's own read of it can schedule
		// 06:30, which at 12:00 means tomorrow.
		BibleApp.sqLiteDatabase.execSQL("update Alarm set AlarmHour = 6, AlarmMInute = 30, IsRepeat = 1,"
				+ " IsDismissed = 0, isRemoved = 0 where AlarmId = 1");
		openTab(activity, 2, R.id.txtAlarmPrompt);

		assertEquals(at(1, 6, 30).getTimeInMillis(), scheduled(1, AlarmReceiver.class).triggerAtTime);
		assertTrue(((CheckBox) activity.findViewById(R.id.checkBox1)).isChecked());
	}

	@Test
	public void aFiredAlarmRingsWithDismissAndSnoozeAndDismissingAOneOffCancelsIt() throws Exception {
		setLocalTime(12, 0);
		setAlarm(openAlarm(), 13, 0, false);
		MainActivity activity = ring(scheduled(1, AlarmReceiver.class));

		assertTrue(activity.isFromAlarm);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lnButtonContainer).getVisibility());
		// The receiver's intent marks the launch as coming from an alarm, so onCreate started the
		// looping tone.
		assertTrue(player(activity).isPlaying());

		activity.findViewById(R.id.btnDismissAlarm).performClick();
		assertNull(scheduled(1, AlarmReceiver.class));
		assertNull(player(activity));
		assertEquals(View.GONE, activity.findViewById(R.id.lnButtonContainer).getVisibility());
		// A dismissed one-off keeps its time with IsDismissed set, but it is not removed.
		assertEquals("13 0 0 0 1 0", row(1));
	}

	@Test
	public void snoozingOrDismissingARepeatingAlarmLateSchedulesItAtItsTimeTomorrow() throws Exception {
		setLocalTime(12, 0);
		setAlarm(openAlarm(), 13, 0, true);
		// The clock moves to 13:05 so the 13:00 alarm rings late.
		setLocalTime(13, 5);
		MainActivity activity = ring(scheduled(1, AlarmReceiver.class));
		activity.findViewById(R.id.btnSnoozeAlarm).performClick();
		ListView list = (ListView) activity.findViewById(R.id.listViewSnooze);
		// Item 0 is the first snooze choice. The snooze alarm takes request code 2, and the test
		// waits for it to be scheduled rather than assuming the tap did it at once.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		idleUntil(() -> scheduled(2, AlarmReceiver.class) != null);
		// Row 1 moves to tomorrow's 13:00, since its time today has passed.
		assertEquals(at(1, 13, 0).getTimeInMillis(), scheduled(1, AlarmReceiver.class).triggerAtTime);

		activity = ring(scheduled(2, AlarmReceiver.class));
		activity.findViewById(R.id.btnDismissAlarm).performClick();
		// Dismissing the snoozed alarm leaves row 1's next run at tomorrow's 13:00.
		assertEquals(at(1, 13, 0).getTimeInMillis(), scheduled(1, AlarmReceiver.class).triggerAtTime);
		assertNull(player(activity));
	}

	@Test
	public void aThreeMinuteSnoozeSchedulesAlarmTwoAndStoresRowTwo() throws Exception {
		setLocalTime(12, 0);
		setAlarm(openAlarm(), 13, 0, false);
		MainActivity activity = ring(scheduled(1, AlarmReceiver.class));
		// Taken before the tap; the snooze counts from this base.
		Calendar snooze = Calendar.getInstance();
		activity.findViewById(R.id.btnSnoozeAlarm).performClick();
		ListView list = (ListView) activity.findViewById(R.id.listViewSnooze);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.slidingLayer).getVisibility());
		// Item 2 is the three-minute snooze.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		idleUntil(() -> scheduled(2, AlarmReceiver.class) != null);

		// The expected trigger is three minutes on with seconds dropped: a base of 12:00:40 gives
		// 12:03:00.
		snooze.add(Calendar.MINUTE, 3);
		snooze.set(Calendar.SECOND, 0);
		snooze.set(Calendar.MILLISECOND, 0);
		ScheduledAlarm alarm = scheduled(2, AlarmReceiver.class);
		assertEquals(snooze.getTimeInMillis(), alarm.triggerAtTime);
		assertTrue(shadowOf(alarm.operation).getSavedIntent().getBooleanExtra("isSnooze", false));
		// Row 2 holds the snooze time with every flag clear, and row 1 keeps 13:00 with IsSnooze
		// set.
		assertEquals(snooze.get(Calendar.HOUR_OF_DAY) + " " + snooze.get(Calendar.MINUTE) + " 0 0 0 0", row(2));
		assertTrue(row(1).startsWith("13 0 1 "));
		assertNull(player(activity));
	}

	@Test
	public void bootReschedulesTheStoredAlarm() throws Exception {
		setLocalTime(12, 0);
		BibleApp.getApp().openDatabase(context());
		BibleApp.sqLiteDatabase.execSQL("update Alarm set AlarmHour = 18, AlarmMInute = 5, IsRepeat = 0,"
				+ " IsDismissed = 0, isRemoved = 0 where AlarmId = 1");
		// Closed again so the boot receiver starts from the stored row with no open database, as
		// after a restart.
		BibleApp.getApp().closeDatabase();

		context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idleFor(100);
		// 18:05 is later than 12:00, so the alarm comes back for today.
		assertEquals(at(0, 18, 5).getTimeInMillis(), scheduled(1, AlarmReceiver.class).triggerAtTime);
	}

	@Test
	public void theDailyNotificationIsPostedBeforeHalfPastSevenOnly() throws Exception {
		setLocalTime(7, 0);
		launch();
		// Launching schedules the daily NotifyService alarm with request code 3, repeating once a
		// day.
		ScheduledAlarm alarm = scheduled(3, NotifyService.class);
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
		Intent start = shadowOf(alarm.operation).getSavedIntent();
		NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);

		// The service runs with the alarm's own saved intent, as the alarm would start it.
		Robolectric.buildService(NotifyService.class, start).create().startCommand(0, 1);
		assertEquals(1, shadowOf(notifications).size());
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Your daily Bible quote is available",
				notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		notifications.cancelAll();
		setLocalTime(7, 31);
		Robolectric.buildService(NotifyService.class, start).create().startCommand(0, 1);
		// At 07:31 the same start posts nothing.
		assertEquals(0, shadowOf(notifications).size());
	}

	/** The device's ringtones, built into its media store. */
	public static class MediaStoreProvider extends ContentProvider {
		private static final String[] TITLES = { "Bells", "Chimes", "Harp" };

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "title", "title", "title_key" });
			// A numeric last segment selects one row by id, so an internal audio uri ending in 2
			// gives Chimes only. A non-numeric end gives all three, and paths outside /internal/
			// give none.
			long id = uri.getLastPathSegment().matches("\\d+") ? ContentUris.parseId(uri) : -1;
			for (int i = 0; i < TITLES.length; i++)
				if (uri.getPath().startsWith("/internal/") && (id < 0 || id == i + 1))
					cursor.addRow(new Object[] { i + 1, TITLES[i], TITLES[i], TITLES[i].toLowerCase() });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return "audio/ogg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Test
	public void theToneListFillsFromTheMediaStoreATappedTonePlaysAndSetToneStoresIt() throws Exception {
		// The provider answers on the media authority, and each tone uri 1 to 3 gets 5000 ms of
		// media so the preview can play.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		for (int id = 1; id <= 3; id++)
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context(), Uri.parse("content://media/internal/audio/media/" + id)),
					new ShadowMediaPlayer.MediaInfo(5000, 0));
		MainActivity activity = openAlarm();
		activity.findViewById(R.id.lnSetTone).performClick();
		ListView list = (ListView) activity.findViewById(R.id.listViewTones);
		// The tone list's adapter is set later, so the test waits for it.
		idleUntil(() -> list.getAdapter() != null);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Bells", list.getAdapter().getItem(0));
		Uri chimes = Uri.parse("content://media/internal/audio/media/2");
		// Position 1 is Chimes, whose uri ends in 2.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertNotNull(player(activity));
		assertTrue(player(activity).isPlaying());

		activity.findViewById(R.id.btnSetTone).performClick();
		// Setting the tone stops and releases the preview and stores its uri under "tone", which
		// getAlarmUri reads.
		assertNull(player(activity));
		assertEquals(chimes.toString(), context().getSharedPreferences("tone", Context.MODE_PRIVATE).getString("tone", null));
		assertEquals("(Current Tone: Chimes)", ((TextView) activity.findViewById(R.id.txtSetTone)).getText().toString());

		// A new Alarm screen reuses the tones already read.
		openTab(activity, 0, R.id.viewPager);
		openTab(activity, 2, R.id.txtAlarmPrompt);
		activity.findViewById(R.id.lnSetTone).performClick();
		ListView again = (ListView) activity.findViewById(R.id.listViewTones);
		idleUntil(() -> again.getAdapter() != null);
		// Tapping Harp on the second alarm screen still plays it.
		again.performItemClick(again.getAdapter().getView(2, null, again), 2, 2);
		assertTrue(player(activity).isPlaying());
	}

}
