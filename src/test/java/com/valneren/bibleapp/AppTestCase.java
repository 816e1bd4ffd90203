package com.valneren.bibleapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valneren.bibleapp.app.BibleApp;
import com.valneren.bibleapp.appstate.AppState;
import com.valneren.bibleapp.constants.Constants;
import com.valneren.bibleapp.service.DownloadImage;
import com.valneren.bibleapp.ui.MainActivity;
import com.valneren.malayalees.tn.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as the launcher does, with the statics of an earlier test cleared.
 */
public abstract class AppTestCase {

	@Before
	public void clearStatics() throws Exception {
		// Statics outlive a test while the application is new each time. So the database handle,
		// AppState and LocalBroadcastManager, which holds the old application, are cleared.
		BibleApp.sqLiteDatabase = null;
		clear(AppState.class, "appState");
		clear(LocalBroadcastManager.class, "mInstance");
	}

	private static void clear(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	protected Context context() {
		return RuntimeEnvironment.getApplication();
	}

	protected MainActivity launch() throws InterruptedException {
		// The launcher intent from the manifest, as a tap on the icon sends it.
		Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		return launch(intent);
	}

	/**
	 * Starts the activity and waits for the Quotes screen to fill its pager.
	 */
	protected MainActivity launch(Intent intent) throws InterruptedException {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// The pager's adapter arrives after setup returns, so the launch waits for it.
		idleUntil(() -> ((ViewPager) activity.findViewById(R.id.viewPager)).getAdapter() != null);
		return activity;
	}

	/**
	 * Taps the tab at the index and waits for its screen to show the given view.
	 */
	protected void openTab(MainActivity activity, int index, int viewId) throws InterruptedException {
		((ViewGroup) activity.findViewById(android.R.id.tabs)).getChildAt(index).performClick();
		idleUntil(() -> activity.findViewById(viewId) != null);
	}

	/**
	 * The message of the alert shown last.
	 */
	protected String alertMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TextView message = dialog == null ? null : (TextView) dialog.findViewById(R.id.txtMessage);
		// Null when no alert has been shown or the alert has no txtMessage.
		return message == null ? null : message.getText().toString();
	}

	/**
	 * Starts the web service stand-in, stubs/PrayerService.java, and waits until it listens.
	 */
	protected static Process startStandIn() throws IOException {
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/PrayerService.java").redirectErrorStream(true).start();
		// Blocks until the first line. stderr is merged, so a failure's message reaches the
		// exception.
		String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		if (line == null || !line.startsWith("PrayerService listening")) {
			process.destroy();
			throw new IllegalStateException("The stand-in did not start: " + line);
		}
		return process;
	}

	protected static void stop(Process standIn) throws InterruptedException {
		standIn.destroy();
		// Waits so the process has ended before the test goes on.
		standIn.waitFor();
	}

	/**
	 * Runs a service that the app started, as the device would, until it broadcasts that it is done.
	 */
	protected void runService(Intent intent) throws Exception {
		Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName())
				.asSubclass(IntentService.class);
		AtomicBoolean done = new AtomicBoolean();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent broadcast) {
				done.set(true);
			}
		};
		// Registered before the service runs, since it may broadcast done while handling.
		// DownloadImage has its own action; every other service uses the prayer action.
		LocalBroadcastManager.getInstance(context()).registerReceiver(receiver, new IntentFilter(
				type == DownloadImage.class ? Constants.ACTION_DOWNLOAD_COMPLETE : Constants.ACTION_DOWNLOAD_PRAYER_COMPLETE));
		Robolectric.buildIntentService(type, intent).create().handleIntent();
		// Local broadcasts arrive through the main looper, so it is run until done.
		idleUntil(done::get);
		// Unregistered so the next run's receiver alone hears its broadcast.
		LocalBroadcastManager.getInstance(context()).unregisterReceiver(receiver);
	}

	protected void idleFor(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		idleUntil(() -> System.currentTimeMillis() > end);
	}

	/**
	 * Runs the main looper, its clock going on as time passes, until the condition holds, while
	 * background threads do their part.
	 */
	protected void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// Ten seconds of real time, then AssertionError.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// The looper's clock moves 20 ms per round, and the real sleep gives background
			// threads 20 ms too.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

}
