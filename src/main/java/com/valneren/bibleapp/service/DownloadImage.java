/*
 * Fetches new Bible quotes in the background and can also save a daily image file for each of
 * eight days. On each start intent it reads the highest quote id stored in the local database and
 * hands a GetQuotes request carrying that id to a WebServiceTask, with this service as the
 * listener. When the task completes, the service sends the local ACTION_DOWNLOAD_COMPLETE
 * broadcast and stops itself. The image routine builds two parallel lists of eight dates starting
 * today. One list names the local files and the other forms the download URLs, so both must list
 * the same days in the same order.
 */
package com.valneren.bibleapp.service;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.valneren.bibleapp.access.QuoteAccess;
import com.valneren.bibleapp.app.BibleApp;
import com.valneren.bibleapp.constants.Constants;
import com.valneren.bibleapp.data.QuoteData;
import com.valneren.bibleapp.parser.GetQuotes;
import com.valneren.bibleapp.requests.WebServiceClientClass;
import com.valneren.bibleapp.requests.WebServiceMethod;
import com.valneren.bibleapp.task.WebServiceTask;
import com.valneren.bibleapp.utils.DirectoryUtil;
import com.valneren.bibleapp.utils.GeneralUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;

public class DownloadImage extends IntentService implements WebServiceTask.WebServiceTaskListener {

	/**
	 * Connect timeout in milliseconds: 100000 is 100 seconds.
	 */
	private static final int TIMEOUT_CONNECTION = 100000;
	
	public DownloadImage() {
		super("DownloadImage");
	}

	public DownloadImage(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		// The intent's contents are ignored; every start triggers the same quote request.
		downloadVerse();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Sends the request asynchronously and returns at once; the result arrives later in
	 * onTaskCompleted.
	 */
	private void downloadVerse(){
		GetQuotes method = new GetQuotes(getApplicationContext());
		// Passes the highest quote id already stored, or 0 if none is stored.
		method.setLastQuoteId(getLastQuoteId());
		
		WebServiceClientClass client = new WebServiceClientClass();
		// Task id 1 is handed back in the listener callbacks; with an empty onDisplayMessage, no
		// progress window is shown.
		WebServiceTask task = new WebServiceTask(getApplicationContext(), client, 1, this);
		task.execute(method);
		
	}
	
	/**
	 * Downloads one jpg per day for today and the next seven days, skipping any day whose file
	 * already exists, then stops the service.
	 */
	private void startDownload() {
		int i = 0;
		// Both date strings end with a comma, and String.split drops the trailing empty entry, so
		// this gives eight names.
		final String[] daysList = getEightDaysDate().split(",");
		for (String string : daysList) {
			final String fileName = string + ".jpg";
			File file = new File(getExternalFilesDir(null), Constants.DIRECTORY_BibleApp + "/" + Constants.DIRECTORY_BIBLE_IMAGE + "/" + fileName);
			if (!file.exists()) {
				try {
					// The remote name comes from the unpadded list at the same position i, so the
					// two lists must stay aligned by index.
					URL u = new URL(Constants.DOWNLOAD_IMAGE_URL + getEightDaysDateForDownload().split(",")[i] + ".jpg");
	
					String toFile = DirectoryUtil.getImagePath(getBaseContext(), fileName);
	
					HttpURLConnection c = (HttpURLConnection) u.openConnection();
					c.setConnectTimeout(TIMEOUT_CONNECTION);
					c.connect();
	
					InputStream in = new BufferedInputStream(c.getInputStream());
					OutputStream out = new FileOutputStream(toFile);
	
					byte[] buffer = new byte[1024];
					int len = 0;
					// Copies in 1024-byte chunks until read returns -1 at end of stream.
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
	
					out.flush();
					out.close();
					in.close();
	
				} catch (final MalformedURLException e) {
					// A failure for one day is only logged; the loop moves on to the next day.
					e.printStackTrace();
				} catch (final IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
	
			}
			// i advances for every day, including skipped ones, so it stays matched to the loop's
			// position in daysList.
			i++;
		}
		stopSelf();
	}

	/**
	 * Returns eight comma-terminated date keys from today onward, each built as formatted day,
	 * then formatted month, then the four-digit year.
	 */
	private String getEightDaysDate() {
		String fulldate = "";
		Calendar calendar = Calendar.getInstance();
		// Calendar.MONTH is zero-based, so one is added to get months 1 to 12.
		fulldate = GeneralUtils.getFormatedDate(calendar.get(Calendar.DAY_OF_MONTH)) + GeneralUtils.getFormatedMonth(calendar.get(Calendar.MONTH)+1)+ calendar.get(Calendar.YEAR) + ",";
		// Adding to DAY_OF_MONTH rolls over into the next month and year as needed.
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		fulldate += GeneralUtils.getFormatedDate(calendar.get(Calendar.DAY_OF_MONTH)) + GeneralUtils.getFormatedMonth(calendar.get(Calendar.MONTH)+1)+ calendar.get(Calendar.YEAR) + ",";
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		fulldate += GeneralUtils.getFormatedDate(calendar.get(Calendar.DAY_OF_MONTH)) + GeneralUtils.getFormatedMonth(calendar.get(Calendar.MONTH)+1)+ calendar.get(Calendar.YEAR) + ",";
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		fulldate += GeneralUtils.getFormatedDate(calendar.get(Calendar.DAY_OF_MONTH)) + GeneralUtils.getFormatedMonth(calendar.get(Calendar.MONTH)+1)+ calendar.get(Calendar.YEAR) + ",";
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		fulldate += GeneralUtils.getFormatedDate(calendar.get(Calendar.DAY_OF_MONTH)) + GeneralUtils.getFormatedMonth(calendar.get(Calendar.MONTH)+1)+ calendar.get(Calendar.YEAR) + ",";
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		fulldate += GeneralUtils.getFormatedDate(calendar.get(Calendar.DAY_OF_MONTH)) + GeneralUtils.getFormatedMonth(calendar.get(Calendar.MONTH)+1)+ calendar.get(Calendar.YEAR) + ",";
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		fulldate += GeneralUtils.getFormatedDate(calendar.get(Calendar.DAY_OF_MONTH)) + GeneralUtils.getFormatedMonth(calendar.get(Calendar.MONTH)+1)+ calendar.get(Calendar.YEAR) + ",";
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		fulldate += GeneralUtils.getFormatedDate(calendar.get(Calendar.DAY_OF_MONTH)) + GeneralUtils.getFormatedMonth(calendar.get(Calendar.MONTH)+1)+ calendar.get(Calendar.YEAR) + ",";
		return fulldate;
	}
	
	/**
	 * Builds the same eight days as getEightDaysDate, but with raw numbers and no formatting
	 * helpers.
	 */
	private String getEightDaysDateForDownload() {
		String fulldate = "";
		Calendar calendar = Calendar.getInstance();
		// The leading "" makes the + signs join strings instead of adding ints; day 5 of month 3
		// gives "53" followed by the year.
		fulldate = "" + calendar.get(Calendar.DAY_OF_MONTH) + (calendar.get(Calendar.MONTH)+1)+ calendar.get(Calendar.YEAR) + ",";
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		fulldate += "" + calendar.get(Calendar.DAY_OF_MONTH) + (calendar.get(Calendar.MONTH)+1)+ calendar.get(Calendar.YEAR) + ",";
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		fulldate += "" + calendar.get(Calendar.DAY_OF_MONTH) + (calendar.get(Calendar.MONTH)+1)+ calendar.get(Calendar.YEAR) + ",";
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		fulldate += "" + calendar.get(Calendar.DAY_OF_MONTH) + (calendar.get(Calendar.MONTH)+1)+ calendar.get(Calendar.YEAR) + ",";
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		fulldate += "" + calendar.get(Calendar.DAY_OF_MONTH) + (calendar.get(Calendar.MONTH)+1)+ calendar.get(Calendar.YEAR)  + ",";
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		fulldate += "" + calendar.get(Calendar.DAY_OF_MONTH) + (calendar.get(Calendar.MONTH)+1)+ calendar.get(Calendar.YEAR)  + ",";
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		fulldate += "" + calendar.get(Calendar.DAY_OF_MONTH) + (calendar.get(Calendar.MONTH)+1)+ calendar.get(Calendar.YEAR)  + ",";
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		fulldate += "" + calendar.get(Calendar.DAY_OF_MONTH) + (calendar.get(Calendar.MONTH)+1)+ calendar.get(Calendar.YEAR)  + ",";
		return fulldate;
	}
	
	@Override
	public String onDisplayMessage(int taskid) {
		return "";
	}

	@Override
	public void onTaskCompleted(int taskid, WebServiceMethod method) {
		// Listeners receive this broadcast only inside this app's process.
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(Constants.ACTION_DOWNLOAD_COMPLETE));
		stopSelf();
		
	}

	@Override
	public void onTaskCancelled(int taskid) {
		
	}
	
	
/**
 * Returns the largest QuoteId stored locally by sorting all rows descending and taking the first;
 * returns 0 when the table is empty or any error occurs.
 */
private int getLastQuoteId(){
	int quoteid = 0;
		try {
			QuoteAccess access = new QuoteAccess();
			// Opens the shared database first if the app has not opened it yet.
			if(BibleApp.sqLiteDatabase == null){
				BibleApp.getApp().openDatabase(getApplicationContext());
			}
			ArrayList<QuoteData> list = (ArrayList)access.select(null, "QuoteId desc");
			if(list != null && list.size() > 0){
				quoteid = list.get(0).quoteId;
			}
		} catch (Exception er) {
			er.printStackTrace();
		}
		return quoteid; 
	}
	
}
