/*
 * Fetches quotes from the remote web service and stores them in the local database.
 * getMethodParameters sends the device id and the last known quote id. The SAX callbacks build one
 * QuoteData per row: onStartElement creates it, and onEndElement fills id, date, text and verse.
 * When the result element closes, the database is opened if needed and each quote is upserted
 * through QuoteAccess. Call setLastQuoteId before the parameters are built, or 0 is sent.
 */
package com.valneren.bibleapp.parser;

import android.content.Context;

import com.valneren.bibleapp.access.QuoteAccess;
import com.valneren.bibleapp.app.BibleApp;
import com.valneren.bibleapp.data.QuoteData;
import com.valneren.bibleapp.requests.SimpleWebServiceMethod;
import com.valneren.bibleapp.utils.GeneralUtils;
import com.valneren.bibleapp.utils.MathUtil;

import java.text.ParseException;
import java.util.ArrayList;

import org.xml.sax.Attributes;

/**
 * 
 * 
 * Web service that gets new quotes from server, and updates local database
 * 
 */
public class GetQuotes extends SimpleWebServiceMethod {
	private static final String ROOT_TAG = "row";

	private static final String TAG_END = "GetquotesResult";

	private static final String TAG_ID = "bid";

	private static final String TAG_QUOTE = "quotes";

	private static final String TAG_VERSE = "verse";

	private static final String TAG_DATE = "qdate";

	/**
	 * Sent as the bid element; stays 0 unless setLastQuoteId is called first.
	 */
	private int lastQuoteId = 0;

	/**
	 * Quote under construction: replaced at each row start and added to quoteList at the row end.
	 */
	private QuoteData data;

	/**
	 * Kept so the result handler can open the database when the shared handle is still null.
	 */
	private Context context;

	public ArrayList<QuoteData> quoteList = new ArrayList<QuoteData>();

	public GetQuotes(Context _context) {
		super(_context, "http://www.prayer-service.example/ajaxservice.asmx", "Getquotes");
		context = _context;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.valneren.bibleapp.requests.SimpleWebServiceMethod#
	 * getMethodParameters()
	 */
	@Override
	public String getMethodParameters() {
		String result = "";

		// Create web request content
		String deviceId = "<mobileid>" + BibleApp.deviceId + "</mobileid>";
		result = result + deviceId;

		// Example: with lastQuoteId 7 the body is the mobileid element followed by <bid>7</bid>.
		String bid = "<bid>" + lastQuoteId + "</bid>";
		result = result + bid;

		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.valneren.bibleapp.requests.SimpleWebServiceMethod#onEndElement(java.
	 * lang.String, java.lang.String)
	 */
	@Override
	public void onEndElement(String localName, String content) {
		if (localName.equalsIgnoreCase(TAG_ID)) {
			data.quoteId = MathUtil.parseInt(content);
		} else if (localName.equalsIgnoreCase(TAG_DATE)) {
			try {
				// Parsed with the shared GeneralUtils date format. On a ParseException the trace
				// is printed and quoteDate keeps its previous value, but the row is still
				// collected.
				data.quoteDate = GeneralUtils.dateFormat.parse(content);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		} else if (localName.equalsIgnoreCase(TAG_QUOTE)) {
			data.quoteString = content;
		} else if (localName.equalsIgnoreCase(TAG_VERSE)) {
			data.quoteVerse = content;
		} else if (localName.equalsIgnoreCase(ROOT_TAG)) {
			// Row end adds the filled object; the next row start creates a new one.
			quoteList.add(data);
		} else if (localName.equalsIgnoreCase(TAG_END) && quoteList != null && quoteList.size() > 0) {
			QuoteAccess qAccess = new QuoteAccess();
			// If cached db not initialized then initialize
			if (BibleApp.sqLiteDatabase == null) {
				BibleApp.getApp().openDatabase(context);
			}
			for (QuoteData quote : quoteList) {
				// Upsert by id: if a select on this id finds a row it is updated, otherwise the
				// quote is inserted.
				String whereClause = " QuoteId = " + quote.quoteId;
				ArrayList<QuoteData> res = (ArrayList) qAccess.select(whereClause, "");
				if (res != null && res.size() > 0) {
					qAccess.update(quote, whereClause, null);
				} else {
					qAccess.insert(quote);
				}
			}

		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.valneren.bibleapp.requests.SimpleWebServiceMethod#onStartElement(java
	 * .lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void onStartElement(String localName, Attributes attributes) {
		// Other start tags are ignored.
		if (localName.equalsIgnoreCase(ROOT_TAG)) {
			data = new QuoteData();
		}

	}

	public void setLastQuoteId(int id) {
		lastQuoteId = id;
	}

}
