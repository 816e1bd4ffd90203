/*
 * Supplies AbstractDb with the Quotes table's name, key and columns, and converts between its rows
 * and QuoteData. loadColumns builds a list from every cursor row, and buildColumns produces
 * ContentValues for one object. The quoteData field is overwritten by both, one row or object at a
 * time.
 */
package com.valneren.bibleapp.access;

import android.content.ContentValues;
import android.database.Cursor;

import com.valneren.bibleapp.data.QuoteData;
import com.valneren.bibleapp.db.AbstractDb;
import com.valneren.bibleapp.utils.GeneralUtils;

import java.text.ParseException;
import java.util.ArrayList;

/**
 * Maps QuoteData to the Quotes table; dates round-trip as text through GeneralUtils.dateFormat.
 */
public class QuoteAccess extends AbstractDb {

	/**
	 * The table and its text column are both named "Quotes".
	 */
	private static final String TABLE_NAME = "Quotes";
	private static final String QUOTES = "Quotes";
	private static final String QUOTES_VERSE = "Verse";
	private static final String QUOTE_ID = "QuoteId";
	private static final String QUOTES_DATE = "QuoteDate";
	private QuoteData quoteData = null;

	@Override
	protected String getPrimaryKey() {
		return QUOTE_ID;
	}

	@Override
	protected String[] getColumns() {
		return new String[] { QUOTE_ID, QUOTES, QUOTES_DATE, QUOTES_VERSE };
	}

	@Override
	protected String getTablename() {
		return TABLE_NAME;
	}

	@Override
	protected Object loadColumns(Cursor c) {
		ArrayList<QuoteData> list = new ArrayList<QuoteData>();
		// A null or empty cursor yields an empty list.
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			do {
				quoteData = new QuoteData();
				quoteData.quoteId = c.getInt(c.getColumnIndex(QUOTE_ID));
				quoteData.quoteString = c.getString(c.getColumnIndex(QUOTES));
				// A date that fails to parse only prints a stack trace: quoteDate keeps what new
				// QuoteData() gave it, and the row is still added.
				try {
					quoteData.quoteDate = GeneralUtils.dateFormat.parse(c
							.getString(c.getColumnIndex(QUOTES_DATE)));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				quoteData.quoteVerse = c.getString(c
						.getColumnIndex(QUOTES_VERSE));
				list.add(quoteData);
			} while (c.moveToNext());
		}
		return list;

	}

	@Override
	protected ContentValues buildColumns(Object object) {
		quoteData = (QuoteData) object;
		ContentValues cv = new ContentValues();
		cv.put(QUOTE_ID, quoteData.quoteId);
		cv.put(QUOTES, quoteData.quoteString);
		// Values are keyed by column name, so putting the verse before the date here, unlike the
		// order in getColumns, has no effect.
		cv.put(QUOTES_VERSE, quoteData.quoteVerse);
		cv.put(QUOTES_DATE, GeneralUtils.dateFormat.format(quoteData.quoteDate));
		return cv;
	}

}
