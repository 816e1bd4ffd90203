/*
 * Launches the app and checks the first screen: three tabs named Quotes, Prayers and Alarm in that
 * order, and a quote whose verse matches its Offline_Quotes row.
 */
package com.valneren.bibleapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valneren.bibleapp.app.BibleApp;
import com.valneren.bibleapp.ui.MainActivity;
import com.valneren.malayalees.tn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestCase {

	@Test
	public void launcherShowsThreeTabsAndABundledQuoteWithItsVerse() throws Exception {
		MainActivity activity = launch();

		ViewGroup tabs = (ViewGroup) activity.findViewById(android.R.id.tabs);
		assertEquals(3, tabs.getChildCount());
		String[] names = { "Quotes", "Prayers", "Alarm" };
		for (int i = 0; i < 3; i++)
			assertEquals(names[i], ((TextView) tabs.getChildAt(i).findViewById(R.id.tvTab)).getText().toString());

		String quote = ((TextView) activity.findViewById(R.id.txtQuote)).getText().toString();
		String verse = ((TextView) activity.findViewById(R.id.txtQuoteVerse)).getText().toString();
		assertTrue(quote.length() > 0);
		// Finding the shown text in Offline_Quotes ties the quote to its source row. That row's
		// Quotes_context must equal the verse shown.
		Cursor cursor = BibleApp.sqLiteDatabase.rawQuery(
				"select Quotes_context from Offline_Quotes where quotes_content = ?", new String[] { quote });
		assertTrue(cursor.moveToFirst());
		assertEquals(cursor.getString(0), verse);
		cursor.close();
	}

}
