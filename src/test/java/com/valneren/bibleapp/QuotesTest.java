/*
 * Checks the Quotes tab pager: how stored quotes, downloaded quotes and today's date decide its
 * pages and the page it opens on. storeQuote writes rows straight into Quotes, dated a number of
 * days before now in GeneralUtils.dateFormat, the format the app reads dates in. page builds the
 * pager's page at a position and returns its quote text. The app shows each quote wrapped in curly
 * quotation marks.
 */
package com.valneren.bibleapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.valneren.bibleapp.app.BibleApp;
import com.valneren.bibleapp.service.DownloadImage;
import com.valneren.bibleapp.ui.MainActivity;
import com.valneren.bibleapp.utils.GeneralUtils;
import com.valneren.malayalees.tn.R;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuotesTest extends AppTestCase {

	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	/**
	 * daysAgo 0 dates the quote today and daysAgo 1 dates it yesterday.
	 */
	private void storeQuote(int id, String quote, long daysAgo) {
		BibleApp.sqLiteDatabase.execSQL("insert into Quotes (QuoteId, Quotes, QuoteDate, Verse) values (?, ?, ?, ?)",
				new Object[] { id, quote, GeneralUtils.dateFormat.format(new Date(System.currentTimeMillis() - daysAgo * DAY)), "" });
	}

	private String page(MainActivity activity, int position) {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
		// instantiateItem builds the page even when it is not the one on screen.
		View page = (View) pager.getAdapter().instantiateItem(pager, position);
		return ((TextView) page.findViewById(R.id.txtQuote)).getText().toString();
	}

	@Test
	public void downloadAsksForQuotesAfterTheHighestStoredIdAndThePagerTurnsToToday() throws Exception {
		Process standIn = startStandIn();
		try {
			MainActivity activity = launch();
			// With id 3 stored, the download asks only for quotes after 3.
			storeQuote(3, "A stored quote", 1);
			Intent started = shadowOf(activity).getNextStartedService();
			// The first service the launch starts must be DownloadImage.
			assertEquals(DownloadImage.class.getName(), started.getComponent().getClassName());
			runService(started);

			Cursor cursor = BibleApp.sqLiteDatabase.rawQuery("select QuoteId, Quotes, Verse from Quotes order by QuoteId", null);
			// The table now holds 3 rows: the stored quote 3 plus two downloaded ones, the last of
			// which is id 5.
			assertEquals(3, cursor.getCount());
			cursor.moveToPosition(2);
			assertEquals(5, cursor.getInt(0));
			assertEquals("Let all your things be done with charity.", cursor.getString(1));
			assertEquals("1 Corinthians 16:14", cursor.getString(2));
			cursor.moveToFirst();
			assertEquals("A stored quote", cursor.getString(1));
			cursor.close();

			ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
			idleUntil(() -> pager.getAdapter().getCount() == 3);
			// The pager turns to the last page, today's quote, at index 2.
			assertEquals(2, pager.getCurrentItem());
			assertEquals("\u201cLet all your things be done with charity.\u201d", page(activity, 2));
		} finally {
			stop(standIn);
		}
	}

	@Test
	public void aPagerThatWasTakenDownIsNotReloadedByADownload() throws Exception {
		MainActivity activity = launch();
		FragmentManager manager = activity.getSupportFragmentManager();
		ViewPager takenDown = (ViewPager) activity.findViewById(R.id.viewPager);
		PagerAdapter placeholder = takenDown.getAdapter();
		// The pager stays referenced after its fragment is detached, so any later change to it can
		// still be seen.
		manager.beginTransaction().detach(manager.findFragmentById(R.id.realtabcontent)).commit();
		manager.executePendingTransactions();
		storeQuote(1, "Today's quote", 0);
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.malayalees.download"));
		idleFor(500);
		// The broadcast must leave the placeholder adapter in place, the very same object.
		assertSame(placeholder, takenDown.getAdapter());
	}

	@Test
	public void withNoQuoteOfTodayThePlaceholderPageComesLastAndSaysWhy() throws Exception {
		// The first launch creates the database, so that storeQuote has a table to write into.
		launch();
		storeQuote(1, "Yesterday's quote", 1);
		MainActivity activity = launch();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
		// Yesterday's quote plus a placeholder gives 2 pages, and the pager opens on the
		// placeholder at index 1.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		assertEquals("\u201cYesterday's quote\u201d", page(activity, 0));
		assertEquals("\u201cPlease wait while quotes are being downloaded\u201d", page(activity, 1));

		shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		// Offline, the placeholder asks for internet instead of asking the user to wait.
		activity = launch();
		assertEquals("\u201cPlease enable internet to download the quotes.\u201d", page(activity, 1));
	}

}
