/*
 * Shows a quote screen: one random quote in fixed text views, plus a pager of quotes dated up to
 * today that opens on today's entry. When the host MainActivity was started by an alarm, it also
 * shows dismiss and snooze controls. Quotes load on a background thread, then the pager adapter is
 * attached on the UI thread; a local download-complete broadcast reloads them if only a
 * placeholder page was shown. Dismiss and snooze write flags to the Alarm table and schedule
 * AlarmReceiver broadcasts under request code 1 for the stored alarm and 2 for the snooze alarm.
 */
package com.valneren.bibleapp.fragment;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valneren.bibleapp.access.AlarmAccess;
import com.valneren.bibleapp.access.QuoteAccess;
import com.valneren.bibleapp.app.BibleApp;
import com.valneren.bibleapp.constants.Constants;
import com.valneren.bibleapp.core.BaseFragment;
import com.valneren.bibleapp.customview.SlidingLayer;
import com.valneren.bibleapp.data.AlarmData;
import com.valneren.bibleapp.data.QuoteData;
import com.valneren.bibleapp.receiver.AlarmReceiver;
import com.valneren.bibleapp.ui.MainActivity;
import com.valneren.bibleapp.utils.GeneralUtils;
import com.valneren.malayalees.tn.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class QuotesFragment extends BaseFragment implements View.OnClickListener, SlidingLayer.OnInteractListener {

	/**
	 * Page count read by the adapter's getCount; the loader thread sets it from quoteList's size
	 * just before the adapter is created.
	 */
	public static int NUM_VIEWS = 0;

	private ViewPager pager;
	private MyPagerAdapter adapter;

	private Button btnDismiss, btnSnooze;
	private ListView listViewSnooze;
	private LinearLayout lnButtons;
	private SlidingLayer slidingLayer;
	private static final int SNOOZE_TIME = 1;

	/**
	 * Entry i means i + 1 minutes; the snooze list click adds position + 1 minutes, so position 4
	 * gives 5 minutes.
	 */
	final String[] choiceList = { "1 minute", "2 minute", "3 minute", "4 minute", "5 minute",
			"6 minute", "7 minute", "8 minute", "9 minute", "10 minute", "11 minute", "12 minute",
			"13 minute", "14 minute", "15 minute" };

	private ArrayList<QuoteData> quoteList;
	/**
	 * -1 means no entry in quoteList carries today's date; loadQuotes and the download receiver
	 * both test for it.
	 */
	private int currentQuotePosition = -1;

	private AlarmManager alarmManager;
	private Typeface typeface;
	private QuotesDownloadCompletedReceiver receiver;
	/**
	 * True from onAttach until onDestroy; the download receiver reloads only while it is true.
	 */
	private boolean isActivityCreated = false;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loaded before loadQuotes starts, so pager pages built later can apply it.
		typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Rachana.ttf");
		registerReceiver();
		// Runs after onCreateView has called initialization, so pager is already set when the
		// loader thread posts the adapter.
		loadQuotes();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_quotes, null);
		initialization(view);
		return view;
	}

	private void registerReceiver() {
		receiver = new QuotesDownloadCompletedReceiver();
		IntentFilter intentFilter = new IntentFilter(Constants.ACTION_DOWNLOAD_COMPLETE);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, intentFilter);
	}

	private void initialization(View view) {
		currentQuotePosition = -1;
		btnDismiss = (Button) view.findViewById(R.id.btnDismissAlarm);
		btnSnooze = (Button) view.findViewById(R.id.btnSnoozeAlarm);
		lnButtons = (LinearLayout) view.findViewById(R.id.lnButtonContainer);
		listViewSnooze = (ListView) view.findViewById(R.id.listViewSnooze);
		slidingLayer = (SlidingLayer) view.findViewById(R.id.slidingLayer);

		listViewSnooze.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listViewSnooze.setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_single_choice, choiceList));
		listViewSnooze.setOnItemClickListener(itemClickListener);
		btnDismiss.setOnClickListener(this);
		btnSnooze.setOnClickListener(this);

		alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);

		// Dismiss/snooze buttons appear only when MainActivity was opened by an alarm.
		if (getCallingActivity().isFromAlarm) {
			lnButtons.setVisibility(View.VISIBLE);
		} else
			lnButtons.setVisibility(View.GONE);

		pager = (ViewPager) view.findViewById(R.id.viewPager);
		// Fills txtQuote and txtQuoteVerse in the fragment's own layout, apart from the pager
		// pages.
		showRandomQuote(view);
		slidingLayer.setOnInteractListener(this);
	}
	
	private void showRandomQuote(View view){
		setQuotes(getQuotesById(MainActivity.getRandomQuoteId()), view);
	}
	
	/**
	 * Returns {content, context}; both stay empty strings when no row matches, and when several
	 * rows match the last row's values are kept.
	 */
	private String [] getQuotesById(int id){
		String [] quotesDetails = {"",""};
		String sqlQuery = "select * from  Offline_Quotes where bid = '" + id + "'";
		Cursor mCursor = BibleApp.sqLiteDatabase.rawQuery(sqlQuery, null);
		if (mCursor != null && mCursor.getCount() > 0) {
			mCursor.moveToFirst();

			do {
				quotesDetails[0] = mCursor.getString(mCursor.getColumnIndex("quotes_content"));
				quotesDetails[1] = mCursor.getString(mCursor.getColumnIndex("Quotes_context"));
			} while (mCursor.moveToNext());
		}
		if (mCursor != null)
			mCursor.close();
		return quotesDetails;
	}
	
	private void setQuotes(String [] quotesDetails, View view){
		((TextView) view.findViewById(R.id.txtQuote)).setText(quotesDetails[0]);
		((TextView) view.findViewById(R.id.txtQuoteVerse)).setText(quotesDetails[1]);
	}

	private void loadQuotes() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				quoteList = getQuotes();
				getCurrentQuotePosition();
				// No quote is dated today, so a placeholder page dated today is added to show a
				// status message.
				if (currentQuotePosition < 0) {
					QuoteData quoteData = new QuoteData();
					quoteData.quoteId = -1;
					quoteData.quoteString = getCallingActivity().isNetworkAvailable() ? "Please wait while quotes are being downloaded" : "Please enable internet to download the quotes.";
					quoteData.quoteVerse = "";
					try {
						// Parsing today's formatted text gives the same value
						// getCurrentQuotePosition compares against, so the placeholder is found as
						// today's entry.
						quoteData.quoteDate = GeneralUtils.dateFormat.parse(getTodaysDate());
					} catch (ParseException e) {
						e.printStackTrace();
					}

					quoteList.add(quoteData);
					// quoteList holds only dates up to today, so sorting places the placeholder
					// after all earlier entries; with three older quotes it lands at index 3,
					// which the next search then finds.
					sortQuotes();
					getCurrentQuotePosition();
				}
				NUM_VIEWS = quoteList.size();
				// The adapter and pager are touched only on the UI thread, after NUM_VIEWS and
				// currentQuotePosition are final.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter = new MyPagerAdapter();
						pager.setAdapter(adapter);
						pager.setCurrentItem(currentQuotePosition);
					}
				});
			}

			private void sortQuotes() {
				Collections.sort(quoteList, new Comparator<QuoteData>() {

					@Override
					public int compare(QuoteData lhs, QuoteData rhs) {
						// Entries with the same date compare as equal and keep their order.
						return lhs.quoteDate.compareTo(rhs.quoteDate);
					}
				});
			}
		}).start();
	}

	/**
	 * Leaves currentQuotePosition unchanged when no entry has today's date, so it stays -1 after
	 * initialization and the caller can test for that.
	 */
	private void getCurrentQuotePosition() {
		// Stops at the first entry dated today, so with duplicate dates the earliest in list order
		// is chosen.
		int index = 0;
		for (QuoteData quoteData : quoteList) {
			try {
				if (quoteData.quoteDate.equals(GeneralUtils.dateFormat.parse(getTodaysDate()))) {
					currentQuotePosition = index;
					break;
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			index++;
		}
	}

	@Override
	public void onClick(View v) {
		if (v == btnDismiss) {
			// Marks the ringing alarm dismissed and no longer snoozed.
			BibleApp.sqLiteDatabase.execSQL("update Alarm set IsDismissed = 1 , isSnooze = 0 where AlarmId = "+ getCallingActivity().alarmId);
			// A repeating alarm is rescheduled for its stored time, tomorrow once today's has passed,
			// under id 1, replacing its pending intent; a one-off alarm is cancelled instead.
			if(getCallingActivity().isRepeatingAlarm()){
				setStoredAlarm();
			}
			else{
				cancelPendingIntent(getCallingActivity().alarmId);
			}
			// Id 2 is the snooze alarm; dismissing it also clears the snooze flag on alarm 1.
			if(getCallingActivity().alarmId == 2)
				BibleApp.sqLiteDatabase.execSQL("update Alarm set isSnooze = 0  where AlarmId = 1");
			getCallingActivity().stopAlarm();

		} else if (v == btnSnooze) {
			slidingLayer.openLayer(true);
		}
		// Hides the buttons for both dismiss and snooze; on snooze the sliding layer takes over
		// the choice.
		lnButtons.setVisibility(View.GONE);
	}

	private void showDialogButtonClick() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("Set Snooze For");
		builder.setSingleChoiceItems(choiceList, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The first snooze moves the main alarm on: repeating alarms go to their time
				// tomorrow, one-off alarms are marked dismissed and snoozed. Later snoozes skip this.
				if (!(getCallingActivity().isSnooze)) {
					if (getCallingActivity().isRepeatingAlarm()) {
						setStoredAlarm();
					}  else
						BibleApp.sqLiteDatabase.execSQL("update Alarm set IsDismissed = 1 ,isSnooze = 1  where AlarmId = " + getCallingActivity().alarmId);
				}
				Calendar targetCal = Calendar.getInstance();
				targetCal.add(Calendar.MINUTE, (which + 1));
				targetCal.set(Calendar.SECOND, 0);
				targetCal.set(Calendar.MILLISECOND, 0);
				insertSnoozeAlarmToDb(targetCal);
				setAlarm(targetCal, 2);
				dialog.dismiss();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	// cancel the pending broadcast registered for the given alarm
	private void cancelPendingIntent(int id) {
		// Built like the intent in setAlarm with the same request code; PendingIntent matching
		// ignores extras, so this finds the broadcast scheduled for that id.
		Intent intent = new Intent(getActivity(), AlarmReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), id, intent, 0);
		alarmManager.cancel(pendingIntent);
	}

	private MainActivity getCallingActivity() {
		// Assumes the host activity is a MainActivity; any other host would make this cast throw.
		return (MainActivity) getActivity();
	}

	// store snooze alarm time in database
	private void insertSnoozeAlarmToDb(Calendar targetCal) {

		// Writes the snooze time as hour and minute into row 2, not dismissed or removed, then
		// flags alarm 1 as snoozed.
		AlarmAccess alarmAccess = new AlarmAccess();
		AlarmData alarmData = new AlarmData();
		String where = "AlarmId = 2";
		alarmData.alarmId = 2;
		alarmData.alarmHour = targetCal.get(Calendar.HOUR_OF_DAY);
		alarmData.alarmMinute = targetCal.get(Calendar.MINUTE);
		alarmData.isDismissed = false;
		alarmData.isRemoved = false;
		alarmAccess.update(alarmData, where, null);
		BibleApp.sqLiteDatabase.execSQL("update Alarm set isSnooze = 1  where AlarmId = 1");
	}

	// schedule alarm 1 at its stored time, on the next day once that time has passed
	private void setStoredAlarm() {
		// Uses the first row for AlarmId 1. With a stored 07:30 and now 08:00 the target becomes
		// tomorrow 07:30; a time equal to now is also pushed a day.
		AlarmData alarmData = ((ArrayList<AlarmData>) new AlarmAccess().select("AlarmId = 1", null)).get(0);
		Calendar calNow = Calendar.getInstance();
		Calendar targetCal = (Calendar) calNow.clone();
		targetCal.set(Calendar.HOUR_OF_DAY, alarmData.alarmHour);
		targetCal.set(Calendar.MINUTE, alarmData.alarmMinute);
		targetCal.set(Calendar.SECOND, 0);
		targetCal.set(Calendar.MILLISECOND, 0);
		if (targetCal.compareTo(calNow) <= 0)
			targetCal.add(Calendar.DATE, 1);
		setAlarm(targetCal, 1);
	}

	// schedule alarm broadcast; id 2 is the snooze alarm
	private void setAlarm(Calendar targetCal, int id) {
		// The request code is the id, so each id maps to one PendingIntent; AlarmManager.set
		// replaces an earlier alarm for a matching PendingIntent, and RTC_WAKEUP wakes the device
		// at the wall-clock time.
		Intent intent = new Intent(getActivity(), AlarmReceiver.class);
		intent.putExtra("id", id);
		if (id == 2)
			intent.putExtra("isSnooze", true);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), id, intent, 0);
		alarmManager.set(AlarmManager.RTC_WAKEUP, targetCal.getTimeInMillis(), pendingIntent);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The receiver is registered each time the view is created, so it goes with the view.
		if (receiver != null)
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isActivityCreated = false;
	}

	// snooze list item click listener
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
			// The database writes and scheduling run off the UI thread.
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					// Only the first snooze moves alarm 1: a repeating one is rescheduled for its
					// stored time, a one-off is marked dismissed and snoozed.
					if (!(getCallingActivity().isSnooze)){
						if (getCallingActivity().isRepeatingAlarm()) {
							setStoredAlarm();
						} else
							BibleApp.sqLiteDatabase.execSQL("update Alarm set IsDismissed = 1 ,isSnooze = 1  where AlarmId = " + getCallingActivity().alarmId);
					}
					Calendar targetCal = Calendar.getInstance();
					// Seconds and milliseconds are zeroed after adding, so position 2 chosen at
					// 10:15:40 fires at 10:18:00.
					targetCal.add(Calendar.MINUTE, (position + 1));
					targetCal.set(Calendar.SECOND, 0);
					targetCal.set(Calendar.MILLISECOND, 0);
					insertSnoozeAlarmToDb(targetCal);
					setAlarm(targetCal, 2);
				}
			});
			thread.start();
			// The UI is updated and the ringing stopped right away, without waiting for the
			// background thread to finish; the buttons are hidden after the layer's close shows them.
			slidingLayer.closeLayer(true);
			lnButtons.setVisibility(View.GONE);
			getCallingActivity().stopAlarm();
		}
	};

	@Override
	public void onOpen() {
		// The buttons stay hidden while the snooze list layer is open.
		lnButtons.setVisibility(View.GONE);
	}

	@Override
	public void onClose() {

	}

	@Override
	public void onOpened() {

	}

	@Override
	public void onClosed() {
		// Closing the layer without a choice brings the dismiss/snooze buttons back.
		lnButtons.setVisibility(View.VISIBLE);
	}

	// get quotes dated up to today, ordered by date
	private ArrayList<QuoteData> getQuotes() {
		// SQLite compares QuoteDate against today's text from GeneralUtils.dateFormat, and the
		// rows come back in ascending QuoteDate order.
		QuoteAccess quoteAccess = new QuoteAccess();
		String where = "<=";
		String currentDate = getTodaysDate();
		return (ArrayList<QuoteData>) quoteAccess.select(" QuoteDate " + where + " '" + currentDate + "'", "QuoteDate asc");

	}

	private String getTodaysDate() {
		// Both the query and the date comparisons use this same formatted text for today.
		return GeneralUtils.dateFormat.format(new Date());
	}

	// gallery adapter
	private class MyPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return NUM_VIEWS;
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			View view = getActivity().getLayoutInflater().inflate(R.layout.layout_quote, null);
			TextView txtQuote = (TextView) view.findViewById(R.id.txtQuote);
			TextView txtQuoteVerse = (TextView) view.findViewById(R.id.txtQuoteVerse);

			txtQuote.setTypeface(typeface, Typeface.BOLD);
			txtQuoteVerse.setTypeface(typeface, Typeface.BOLD);

			// Wraps the quote in typographic opening and closing double quotes.
			txtQuote.setText("\u201c"+quoteList.get(position).quoteString+"\u201d");
			txtQuoteVerse.setText(quoteList.get(position).quoteVerse);
			((ViewPager) collection).addView(view, 0);
			return view;
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((RelativeLayout) view);

		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((RelativeLayout) object);
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			// Returning null means the pager keeps no adapter state across recreation.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}
	}

	/**
	 * Reloads quotes when a download completes, but only if the page in view is the placeholder
	 * (quoteId -1), the fragment is attached and the database now returns at least one quote dated
	 * up to today.
	 */
	class QuotesDownloadCompletedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction() != null && intent.getAction().equalsIgnoreCase(Constants.ACTION_DOWNLOAD_COMPLETE)) {
				if (quoteList != null && quoteList.size() > 0) {
					if (currentQuotePosition >= 0 && quoteList.get(currentQuotePosition).quoteId == -1 && isActivityCreated) {
						if (getQuotes().size() > 0)
							loadQuotes();
					}
				}
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Lets the download receiver know the fragment is attached; onDestroy clears it.
		isActivityCreated = true;
	}

}
