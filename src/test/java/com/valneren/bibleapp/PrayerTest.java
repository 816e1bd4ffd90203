/*
 * Drives the Prayers tab of MainActivity through its views. openPrayers launches the activity and
 * opens tab 1, whose content holds listPrayer. post opens the form, fills in the name, email and
 * prayer, and submits. waitForAlert idles until alertMessage matches the given text. Tests that
 * need the web service call startStandIn first and stop it in a finally block, so the process ends
 * even when an assertion fails. Lists are read through their adapter, and an adapter that is still
 * null means no load has finished yet.
 */
package com.valneren.bibleapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valneren.bibleapp.app.BibleApp;
import com.valneren.bibleapp.data.PrayerData;
import com.valneren.bibleapp.fragment.PrayerFragment;
import com.valneren.bibleapp.parser.GetPrayer;
import com.valneren.bibleapp.requests.BibleAppWebService;
import com.valneren.bibleapp.requests.WebServiceClientClass;
import com.valneren.bibleapp.service.DownloadPrayer;
import com.valneren.bibleapp.task.WebServiceTask;
import com.valneren.bibleapp.ui.ProgressWindow;
import com.valneren.bibleapp.ui.MainActivity;
import com.valneren.malayalees.tn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PrayerTest extends AppTestCase {

	private MainActivity openPrayers() throws Exception {
		MainActivity activity = launch();
		openTab(activity, 1, R.id.listPrayer);
		return activity;
	}

	private ListView list(MainActivity activity) {
		return (ListView) activity.findViewById(R.id.listPrayer);
	}

	/**
	 * Joins the name shown in a freshly inflated row view with the item's prayerString, so a
	 * single string checks both the view and the data. A null convertView forces a new view.
	 */
	private String name(ListView list, int position) {
		PrayerData prayer = (PrayerData) list.getAdapter().getItem(position);
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.txtName)).getText()
				+ ": " + prayer.prayerString;
	}

	private void post(MainActivity activity, String name, String email, String prayer) {
		activity.findViewById(R.id.btnPostPrayer).performClick();
		((EditText) activity.findViewById(R.id.editTextName)).setText(name);
		((EditText) activity.findViewById(R.id.editTextEmail)).setText(email);
		((EditText) activity.findViewById(R.id.editTextPrayer)).setText(prayer);
		activity.findViewById(R.id.btnSubmitPrayer).performClick();
	}

	private void waitForAlert(String message) throws InterruptedException {
		// Polls instead of asserting once, because the answer to a submit arrives after the
		// background work finishes.
		idleUntil(() -> message.equals(alertMessage()));
	}

	@Test
	public void refreshShowsTheServicesPrayersNewestFirst() throws Exception {
		Process standIn = startStandIn();
		try {
			MainActivity activity = openPrayers();
			activity.findViewById(R.id.btnRefresh).performClick();
			// The adapter stays null until the refresh result has been loaded into the list.
			idleUntil(() -> list(activity).getAdapter() != null);
			ListView list = list(activity);
			// There are three rows, newest first: position 0 starts with Anna's thanks and
			// position 2 with Mary's request.
			assertEquals(3, list.getAdapter().getCount());
			assertTrue(name(list, 0).startsWith("Anna: Thanks be to God"));
			assertTrue(name(list, 2).startsWith("Mary: Please pray for my mother"));
		} finally {
			stop(standIn);
		}
	}

	@Test
	public void theFirstBadFieldIsAlertedInOrderNameEmailPrayerAndNothingIsSent() throws Exception {
		MainActivity activity = openPrayers();
		// The name is checked first: a blank name is reported even though the email is also
		// invalid.
		post(activity, " ", "not an email", "");
		assertEquals("Enter your name.", alertMessage());
		post(activity, "Ruth", "not an email", "");
		assertEquals("Enter a valid Email.", alertMessage());
		post(activity, "Ruth", "ruth@example.org", " ");
		assertEquals("Enter your prayer", alertMessage());
		// If a request had gone out, its success or failure alert would have replaced this one
		// within the wait.
		idleFor(500);
		assertEquals("Enter your prayer", alertMessage());
	}

	@Test
	public void aGoodPostLandsAtTheServiceAndComesBackOnRefresh() throws Exception {
		Process standIn = startStandIn();
		try {
			MainActivity activity = openPrayers();
			// The '&' must survive the trip to the service and back, as the check on row 0 shows.
			post(activity, "Ruth", "ruth@example.org", "Pray for rain & a good harvest");
			waitForAlert("Your prayer posted successfully. Your post will displayed shortly after verification.");
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			// Pressing OK on the success alert is what leads to the list reloading.
			alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idleUntil(() -> list(activity).getAdapter() != null);
			// The three existing prayers plus Ruth's make 4, and hers comes first as the newest.
			assertEquals(4, list(activity).getAdapter().getCount());
			assertEquals("Ruth: Pray for rain & a good harvest", name(list(activity), 0));
		} finally {
			stop(standIn);
		}
	}

	@Test
	public void withTheServiceDownAPostTellsTheFailure() throws Exception {
		// No service is started here, so the submit fails and the failure alert appears.
		MainActivity activity = openPrayers();
		post(activity, "Ruth", "ruth@example.org", "Pray for rain");
		waitForAlert("Failed to submit Prayer. Try after sometime.");
	}

	@Test
	public void downloadPrayerBroadcastReloadsAnOpenList() throws Exception {
		Process standIn = startStandIn();
		try {
			MainActivity activity = openPrayers();
			TextView empty = (TextView) activity.findViewById(R.id.textViewNoResult);
			// Before any download finishes, the empty view shows the waiting text.
			assertEquals("Please wait while Prayers are being downloaded.", empty.getText().toString());
			Intent started = shadowOf(activity).getNextStartedService();
			// Launch can start other services as well, so the queue is skipped until the
			// DownloadPrayer intent appears.
			while (!started.getComponent().getClassName().equals(DownloadPrayer.class.getName()))
				started = shadowOf(activity).getNextStartedService();
			runService(started);
			idleUntil(() -> list(activity).getAdapter() != null);
			assertEquals(3, list(activity).getAdapter().getCount());
		} finally {
			stop(standIn);
		}
	}

	@Test
	public void aListViewThatWasTakenDownNoLongerReloadsButTheOneThatReplacesItDoes() throws Exception {
		MainActivity activity = openPrayers();
		FragmentManager manager = activity.getSupportFragmentManager();
		PrayerFragment fragment = (PrayerFragment) manager.findFragmentById(R.id.realtabcontent);
		ListView takenDown = list(activity);
		// Detaching takes the fragment's view down. takenDown keeps a reference to the old
		// ListView so it can still be inspected afterwards.
		manager.beginTransaction().detach(fragment).commit();
		manager.executePendingTransactions();
		// Rows are written straight into the database, so a reload has data without any network.
		BibleApp.sqLiteDatabase.execSQL("insert into Prayer (PrayerId, Prayer, Name) values (?, ?, ?)",
				new Object[] { 1, "Pray for peace", "Ruth" });
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.malayalees.download.prayer"));
		idleFor(100);
		// The broadcast must not have given the detached list an adapter.
		assertNull(takenDown.getAdapter());

		// Reattaching creates a new list, which is looked up again through list(activity).
		manager.beginTransaction().attach(fragment).commit();
		manager.executePendingTransactions();
		BibleApp.sqLiteDatabase.execSQL("insert into Prayer (PrayerId, Prayer, Name) values (?, ?, ?)",
				new Object[] { 2, "Pray for rain", "Anna" });
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.malayalees.download.prayer"));
		// The count is 2 because both inserted rows are in the table, and the wait only ends once
		// the new list shows them.
		idleUntil(() -> list(activity).getAdapter().getCount() == 2);
	}

	@Test
	public void aCancelledRefreshClosesItsProgressWindow() throws Exception {
		MainActivity activity = openPrayers();
		PrayerFragment fragment = (PrayerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
		WebServiceTask task = new WebServiceTask(activity, new WebServiceClientClass(), 101, fragment);
		task.execute(new GetPrayer(activity));
		// The progress window opens as soon as execute starts.
		assertTrue(ProgressWindow.isShowing());
		task.cancel(true);
		// Cancelling must close the window, and the test waits until it is closed.
		idleUntil(() -> !ProgressWindow.isShowing());
	}

	@Test
	public void withoutNetworkTheEmptyListAsksForInternetAndNothingIsDownloaded() throws Exception {
		// A null active network makes the device look offline.
		shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		MainActivity activity = openPrayers();
		TextView empty = (TextView) activity.findViewById(R.id.textViewNoResult);
		assertEquals("Please enable internet to download the Prayers.", empty.getText().toString());
		// Offline, no service is started at all.
		assertEquals(null, shadowOf(activity).getNextStartedService());
	}

	@Test
	public void callWebServiceReturnsTheServicesRows() throws Exception {
		Process standIn = startStandIn();
		try {
			// Calls the service directly. pid 2 asks for rows after id 2, so only pid 3 comes
			// back.
			String result = BibleAppWebService.callWebService(context(), "Getprayertn",
					"<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
							+ "<Getprayertn xmlns=\"http://tempuri.org/\"><mobileid>1</mobileid><pid>2</pid>"
							+ "</Getprayertn></soap:Body></soap:Envelope>");
			assertTrue(result, result.contains("<row><pid>3</pid><content>Thanks be to God"));
			assertTrue(result, !result.contains("<pid>2</pid>"));
		} finally {
			stop(standIn);
		}
	}

}
