/*
 * Fetches prayers from the remote web service and stores them in the local database. The
 * constructor fixes the endpoint and method name. getMethodParameters sends the device id and the
 * last known prayer id. The SAX callbacks then build one PrayerData per row: onStartElement
 * creates it, and onEndElement fills it and collects it. When the result element closes, every
 * collected prayer is upserted through PrayerAccess. Call setLastPrayerId before the parameters
 * are built, or 0 is sent.
 */
package com.valneren.bibleapp.parser;

import android.content.Context;

import com.valneren.bibleapp.access.PrayerAccess;
import com.valneren.bibleapp.app.BibleApp;
import com.valneren.bibleapp.data.PrayerData;
import com.valneren.bibleapp.requests.SimpleWebServiceMethod;
import com.valneren.bibleapp.utils.MathUtil;

import java.util.ArrayList;

import org.xml.sax.Attributes;

/**
 * Web service that gets new prayer chain from server, and updates local database
 * 
 */
public class GetPrayer extends SimpleWebServiceMethod {

	private static final String ROOT_TAG = "row";

	private static final String TAG_END = "GetprayertnResult";

	private static final String TAG_ID = "pid";

	private static final String TAG_CONTENT = "content";

	private static final String TAG_NAME = "name";

	/**
	 * Sent as the pid element; stays 0 unless setLastPrayerId is called before
	 * getMethodParameters.
	 */
	private int lastPrayerId = 0;

	/**
	 * Row being filled: replaced at each row start tag and added to prayerList at its end tag.
	 */
	private PrayerData data;

	/**
	 * Holds every parsed row in document order; callers can read it after parsing.
	 */
	public ArrayList<PrayerData> prayerList = new ArrayList<PrayerData>();

	public GetPrayer(Context _context) {
		super(_context, "http://www.prayer-service.example/ajaxservice.asmx", "Getprayertn");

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

		// Example: with lastPrayerId 42 the body ends with <pid>42</pid>, right after the mobileid
		// element.
		String pid = "<pid>" + lastPrayerId + "</pid>";
		result = result + pid;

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

		// Tags match ignoring case, and content is the text of the element just closed.
		if (localName.equalsIgnoreCase(TAG_ID)) {
			data.prayerId = MathUtil.parseInt(content);
		} else if (localName.equalsIgnoreCase(TAG_CONTENT)) {
			data.prayerString = content;
		} else if (localName.equalsIgnoreCase(TAG_NAME)) {
			data.prayerPostedBy = content;
		} else if (localName.equalsIgnoreCase(ROOT_TAG)) {
			// A fresh object is created at the next row start, so each list entry stays distinct.
			prayerList.add(data);
		} else if (localName.equalsIgnoreCase(TAG_END) && prayerList != null && prayerList.size() > 0) {
			PrayerAccess pAccess = new PrayerAccess();
			for (PrayerData prayer : prayerList) {
				// Each prayer is upserted by id: the select decides between update and insert, so
				// a prayer already stored is overwritten rather than added again.
				String whereClause = " PrayerId = " + prayer.prayerId;
				ArrayList<PrayerData> res = (ArrayList) pAccess.select(whereClause, "");
				if (res != null && res.size() > 0) {
					pAccess.update(prayer, whereClause, null);
				} else {
					pAccess.insert(prayer);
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
		// Only the row tag starts a new object; all other start tags are ignored.
		if (localName.equalsIgnoreCase(ROOT_TAG)) {
			data = new PrayerData();
		}
	}

	public void setLastPrayerId(int id) {
		lastPrayerId = id;
	}

}
