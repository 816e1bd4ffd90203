/*
 * Fetches new prayers in the background, following the same pattern as the quote download. On each
 * start it finds the highest prayer id stored locally and passes it to a GetPrayer request. That
 * request runs in a WebServiceTask with task id 10 and this service as listener. On completion it
 * sends the local ACTION_DOWNLOAD_PRAYER_COMPLETE broadcast and stops.
 */
package com.valneren.bibleapp.service;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.valneren.bibleapp.access.PrayerAccess;
import com.valneren.bibleapp.app.BibleApp;
import com.valneren.bibleapp.constants.Constants;
import com.valneren.bibleapp.data.PrayerData;
import com.valneren.bibleapp.parser.GetPrayer;
import com.valneren.bibleapp.requests.WebServiceClientClass;
import com.valneren.bibleapp.requests.WebServiceMethod;
import com.valneren.bibleapp.task.WebServiceTask;

import java.util.ArrayList;

public class DownloadPrayer extends IntentService implements WebServiceTask.WebServiceTaskListener{

	private static final int TASK_GET_PRAYER_ID = 10;
	public DownloadPrayer() {
		super("DownloadPrayer");
	}
	
	public DownloadPrayer(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		getPrayerList();
	}

	@Override
	public String onDisplayMessage(int taskid) {
		return "";
	}

	@Override
	public void onTaskCompleted(int taskid, WebServiceMethod method) {
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(Constants.ACTION_DOWNLOAD_PRAYER_COMPLETE));
		stopSelf();
	}

	@Override
	public void onTaskCancelled(int taskid) {
	}
	
	private void getPrayerList(){
		// The request gets the service itself as its context, and the highest stored prayer id
		// tells it where to start.
		GetPrayer method = new GetPrayer(this);
		method.setLastPrayerId(getLastPrayerId());
		
		WebServiceClientClass clientClass = new WebServiceClientClass();
		// Task id 10 identifies this request in the listener callbacks.
		WebServiceTask task = new WebServiceTask(this, clientClass, TASK_GET_PRAYER_ID, this);
		task.execute(method);
	}
	
	/**
	 * Sorts all stored prayers by PrayerId descending and takes the first; gives 0 if there are
	 * none or the lookup throws.
	 */
	private int getLastPrayerId(){
		int prayerId = 0;
		try {
			PrayerAccess prayeraccess = new PrayerAccess();
			// Makes sure the shared database is open before querying.
			if(BibleApp.sqLiteDatabase == null){
				BibleApp.getApp().openDatabase(getApplicationContext());
			}
			ArrayList<PrayerData> prayerList = (ArrayList)prayeraccess.select(null, " PrayerId desc");
			if(prayerList != null && prayerList.size() > 0){
				prayerId = prayerList.get(0).prayerId;
			}
		} catch (Exception er) {
			er.printStackTrace();
		}
		return prayerId; 
	}

}
