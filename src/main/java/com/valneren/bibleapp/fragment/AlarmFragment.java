/*
 * Lets the user schedule, repeat and remove one daily alarm and choose its tone. A time from the
 * TimePicker in a sliding layer is rolled forward to tomorrow if it has already passed. It is then
 * registered with AlarmManager as an RTC_WAKEUP broadcast to AlarmReceiver and saved through
 * AlarmAccess under AlarmId 1. On view creation the stored row is read back to restore the prompt
 * text and re-register the alarm. Tone titles are loaded by a background AsyncTask from
 * RingtoneManager and previewed through the host activity, and the chosen Uri goes to
 * SharedPreferences.
 */
package com.valneren.bibleapp.fragment;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.valneren.bibleapp.access.AlarmAccess;
import com.valneren.bibleapp.appstate.AppState;
import com.valneren.bibleapp.core.BaseFragment;
import com.valneren.bibleapp.customview.SlidingLayer;
import com.valneren.bibleapp.data.AlarmData;
import com.valneren.bibleapp.receiver.AlarmReceiver;
import com.valneren.bibleapp.service.NotifyService;
import com.valneren.bibleapp.ui.MainActivity;
import com.valneren.malayalees.tn.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Casts its host to MainActivity for sound playback and notification calls, so it only works when
 * attached to that activity.
 */
public class AlarmFragment extends BaseFragment implements View.OnClickListener,
		SlidingLayer.OnInteractListener {

	/**
	 * Request code of the alarm's PendingIntent and the AlarmId of its database row; scheduling
	 * and cancelling match on it.
	 */
	private static final int ALARM_REQ = 1;
	private TimePicker timePicker;
	private Button btnSetAlarm, btnRemoveAlarm, btnSet, btnCancel,
			btnCancelTone, btnSetTone;
	private Calendar calSet;
	private AlarmManager alarmManager;
	private TextView txtPromptText, txtSetTone;
	private CheckBox checkBoxRepeat;
	private SlidingLayer slidingLayerAlarm, slidingLayerTones;
	private View lnButton;
	private RingToneTask ringToneTask;
	private ListView listViewTones;
	private RingtoneManager ringtoneMgr;
	private String[] alarmTones;
	/**
	 * Static, so the Uris filled beside the titles cached in AppState outlive this fragment
	 * instance; list positions index into it.
	 */
	private static Uri[] alarms;
	private Uri alarmUri;
	private TimePickerDialog timePickerDialog;
	private ProgressBar progressBarTones;

	/**
	 * Dialog path to the same scheduling steps as setAlarm(); openTimePickerDialog attaches it.
	 */
	TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			Calendar calNow = Calendar.getInstance();
			calSet = (Calendar) calNow.clone();
			calSet.set(Calendar.HOUR_OF_DAY, hourOfDay);
			calSet.set(Calendar.MINUTE, minute);
			calSet.set(Calendar.SECOND, 0);
			calSet.set(Calendar.MILLISECOND, 0);

			// compareTo returning 0 also rolls over: picking 09:00 at exactly 09:00:00.000
			// schedules tomorrow, and picking 07:30 at 09:00 gives tomorrow 07:30.
			if (calSet.compareTo(calNow) <= 0) {
				// Today Set time passed, count to tomorrow
				calSet.add(Calendar.DATE, 1);
			}
			setAlarm(calSet, ALARM_REQ);
			insertAlarmToDb(calSet);
		}

	};
	/**
	 * Tapping a tone stops any preview, remembers its Uri for btnSetTone and plays it; position
	 * matches alarms because both arrays were filled by cursor position.
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {

			getCallingActivity().stopAlarm();
			alarmUri = alarms[position];
			getCallingActivity().playSound(getActivity(), alarmUri);
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflates with a null parent, so root layout params from the XML are not applied against
		// the container.
		View view = inflater.inflate(R.layout.fragment_alarm, null);
		initialization(view);
		return view;
	}

	private void initialization(View view) {
		this.btnSetAlarm = (Button) view.findViewById(R.id.btnSetAlarm);
		this.btnRemoveAlarm = (Button) view.findViewById(R.id.btnRemoveAlarm);
		this.txtPromptText = (TextView) view.findViewById(R.id.txtAlarmPrompt);
		this.checkBoxRepeat = (CheckBox) view.findViewById(R.id.checkBox1);
		this.slidingLayerAlarm = (SlidingLayer) view
				.findViewById(R.id.slidingLayerAlarm);
		this.slidingLayerTones = (SlidingLayer) view
				.findViewById(R.id.slidingLayerTones);
		this.btnSet = (Button) view.findViewById(R.id.btnSe);
		this.btnCancel = (Button) view.findViewById(R.id.btnCancel);
		this.timePicker = (TimePicker) view.findViewById(R.id.timePicker);
		this.lnButton = view.findViewById(R.id.lnButtonAlarm);
		this.btnCancelTone = (Button) view.findViewById(R.id.btnCancelTone);
		this.btnSetTone = (Button) view.findViewById(R.id.btnSetTone);

		this.btnSetAlarm.setOnClickListener(this);
		this.btnRemoveAlarm.setOnClickListener(this);
		this.slidingLayerAlarm.setOnInteractListener(this);
		this.btnSet.setOnClickListener(this);
		this.btnCancel.setOnClickListener(this);
		this.btnCancelTone.setOnClickListener(this);
		this.btnSetTone.setOnClickListener(this);
		view.findViewById(R.id.imgSetTone).setOnClickListener(this);
		view.findViewById(R.id.lnSetTone).setOnClickListener(this);
		checkBoxRepeat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

			}
		});
		this.alarmManager = (AlarmManager) getActivity().getSystemService(
				Context.ALARM_SERVICE);
		// Must run after alarmManager is set, because restoring a stored alarm calls
		// setAlarm(Calendar, int), which uses it.
		setAlarmTextFromDb();
		this.listViewTones = (ListView) view.findViewById(R.id.listViewTones);
		this.listViewTones.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		this.listViewTones.setOnItemClickListener(onItemClickListener);
		this.txtSetTone = (TextView) view.findViewById(R.id.txtSetTone);
		SpannableString content = new SpannableString(
				getString(R.string.set_tone));
		// Underlines the whole string, from index 0 to its length, so the label reads as a link.
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		this.txtSetTone.setText(content);
		this.txtSetTone.setOnClickListener(this);
		this.progressBarTones = (ProgressBar) view
				.findViewById(R.id.progressBarTones);
		// Must run after txtSetTone is assigned above, since it writes into that view.
		setCurrentAlarmToneText();

	}

	private void setSystemAlarmTone() {

		// A fresh task is created each time because an AsyncTask instance can execute only once.
		ringToneTask = new RingToneTask();
		ringToneTask.execute();
	}

	private void setAlarmTextFromDb() {

		AlarmAccess access = new AlarmAccess();
		String where = "AlarmId = " + ALARM_REQ;
		// Selects only rows with AlarmId 1, so the switch below in practice reaches case 1.
		ArrayList<AlarmData> list = (ArrayList) access.select(where, null);

		for (AlarmData alarmData : list) {

			switch (alarmData.alarmId) {
			case 1:

				// A snoozed row shows its stored hour and minute as today's date with a
				// "(Snoozed)" marker. If the branch below then calls setAlarm, that call rewrites
				// the prompt without the marker.
				if (alarmData.isSnoozed) {
					Calendar calNow = Calendar.getInstance();
					calSet = (Calendar) calNow.clone();
					calSet.set(Calendar.HOUR_OF_DAY, alarmData.alarmHour);
					calSet.set(Calendar.MINUTE, alarmData.alarmMinute);
					calSet.set(Calendar.SECOND, 0);
					calSet.set(Calendar.MILLISECOND, 0);
					txtPromptText.setText("\n\n***\nAlarm is set "
							+ calSet.getTime().toLocaleString() + "\n"
							+ "(Snoozed)" + "\n***\n");
				}

				if (!alarmData.isRemoved) {

					// Re-registers when the alarm repeats or has not been dismissed yet; removed
					// rows are never re-registered.
					if (alarmData.isRepeat || !alarmData.isDismissed) {

						Calendar calNow = Calendar.getInstance();
						calSet = (Calendar) calNow.clone();
						calSet.set(Calendar.HOUR_OF_DAY, alarmData.alarmHour);
						calSet.set(Calendar.MINUTE, alarmData.alarmMinute);
						calSet.set(Calendar.SECOND, 0);
						calSet.set(Calendar.MILLISECOND, 0);
						// Repeating alarms always get a future time, for example stored 06:00
						// opened at 08:00 becomes tomorrow 06:00.
						if (alarmData.isRepeat) {
							checkBoxRepeat.setChecked(true);
							if (calSet.compareTo(calNow) <= 0) {
								// Today Set time passed, count to tomorrow
								calSet.add(Calendar.DATE, 1);
							}

							setAlarm(calSet, ALARM_REQ);
						} else {
							// A one-shot alarm is re-registered only if its time is still ahead
							// today; stored 06:00 opened at 08:00 is left unscheduled.
							if (calSet.compareTo(calNow) > 0) {
								setAlarm(calSet, ALARM_REQ);
							}
						}
					}

				}

				break;

			case 2:
				if (alarmData.isRemoved) {

				}

			}
		}

	}

	@Override
	public void onClick(View view) {

		// Buttons are matched by identity; the tone row and its icon have no field, so they are
		// matched by id.
		if (view == btnSetAlarm) {

			slidingLayerAlarm.openLayer(true);

			timePicker.setIs24HourView(false);
		} else if (view == btnRemoveAlarm) {

			removeAlarm();
		} else if (view == btnSet) {

			setAlarm();
			slidingLayerAlarm.closeLayer(true);
		} else if (view == btnCancel) {

			slidingLayerAlarm.closeLayer(true);
		}

		else if ((view.getId() == R.id.lnSetTone || view.getId() == R.id.imgSetTone)) {

			try {
				progressBarTones.setVisibility(View.VISIBLE);
				// The layer opens at once while the progress bar shows until RingToneTask's
				// onPostExecute hides it.
				setSystemAlarmTone();
				slidingLayerTones.openLayer(true);
			} catch (final Exception er) {
				er.printStackTrace();
			}

		} else if (view == this.btnSetTone) {

			setAlarmTone();
		}

		else if (view == this.btnCancelTone) {

			if (this.ringToneTask != null) {

				// cancel(true) may interrupt the background load; a cancelled AsyncTask skips
				// onPostExecute.
				this.ringToneTask.cancel(true);
			}
			this.ringToneTask = null;
			slidingLayerTones.closeLayer(true);
			// Stops any tone still previewing from the list.
			getCallingActivity().stopAlarm();
		}
	}

	private void setAlarm() {

		// Calling run() rather than start() executes the body on the current thread, here the UI
		// thread that delivered the click. That is the thread that reads timePicker and updates
		// txtPromptText.
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {

				Calendar calNow = Calendar.getInstance();
				calSet = (Calendar) calNow.clone();
				calSet.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
				calSet.set(Calendar.MINUTE, timePicker.getCurrentMinute());
				calSet.set(Calendar.SECOND, 0);
				calSet.set(Calendar.MILLISECOND, 0);

				if (calSet.compareTo(calNow) <= 0) {
					// Today Set time passed, count to tomorrow
					calSet.add(Calendar.DATE, 1);
				}
				// Schedules before saving, so the prompt and AlarmManager are updated even if the
				// database write fails.
				setAlarm(calSet, ALARM_REQ);
				insertAlarmToDb(calSet);
			}
		});
		thread.run();

	}

	private void openTimePickerDialog(boolean is24Hour) {
		Calendar calendar = Calendar.getInstance();
		timePickerDialog = new TimePickerDialog(getActivity(),
				onTimeSetListener, calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE), is24Hour);
		timePickerDialog.setTitle("Set Alarm Time");
		timePickerDialog.show();
	}

	/**
	 * The extra "id" is always ALARM_REQ, while alarmReq is the request code. Extras are ignored
	 * when PendingIntents are matched, so equal request codes reuse one PendingIntent, and
	 * AlarmManager.set replaces the earlier alarm rather than adding a second.
	 */
	private void setAlarm(Calendar targetCal, int alarmReq) {
		txtPromptText.setText("\n\n***\nAlarm is set "
				+ targetCal.getTime().toLocaleString() + "\n***\n");
		Intent intent = new Intent(getActivity(), AlarmReceiver.class);
		intent.putExtra("id", ALARM_REQ);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(),
				alarmReq, intent, 0);
		alarmManager.set(AlarmManager.RTC_WAKEUP,
				targetCal.getTimeInMillis(), pendingIntent);
	}

	private void insertAlarmToDb(Calendar targetCal) {
		AlarmAccess access = new AlarmAccess();
		AlarmData data = new AlarmData();
		// Writes through update filtered on AlarmId 1, so the stored row keeps one alarm that each
		// new time overwrites.
		String where = "AlarmId = " + ALARM_REQ;
		data.alarmId = ALARM_REQ;
		data.alarmHour = targetCal.get(Calendar.HOUR_OF_DAY);
		data.alarmMinute = targetCal.get(Calendar.MINUTE);
		// Clears dismissed and removed so setAlarmTextFromDb treats the saved alarm as active
		// again.
		data.isDismissed = false;
		data.isRemoved = false;
		// isRepeat is assigned only when the box is checked. Repeating alarms cancel the
		// NotifyService notification, and one-shot alarms ask MainActivity to restore its default.
		if (checkBoxRepeat.isChecked()) {
			data.isRepeat = true;
			cancelNotification();
		} else
			getCallingActivity().setDefaultNotification();

		access.update(data, where, null);
	}

	/**
	 * Matches the PendingIntent with request code 3 that starts NotifyService.
	 */
	private void cancelNotification() {
		Intent intent = new Intent(getActivity(), NotifyService.class);
		// Cancelling only works if this intent and MainActivity.NOTIFICATION_REQ match the
		// PendingIntent that scheduled NotifyService.
		PendingIntent pendingIntent = PendingIntent.getService(getActivity(),
				MainActivity.NOTIFICATION_REQ, intent, 0);
		pendingIntent.cancel();
	}

	private void removeAlarm() {
		AlarmAccess access = new AlarmAccess();
		String where = "AlarmId = " + ALARM_REQ;
		ArrayList<AlarmData> list = (ArrayList) access.select(where, null);

		// Assumes the row exists; get(0) on an empty result throws IndexOutOfBoundsException.
		AlarmData alarmData = list.get(0);
		// Marks the row dismissed, non-repeating and removed, so no later restore re-registers it.
		alarmData.isDismissed = true;
		alarmData.isRepeat = false;
		alarmData.isRemoved = true;
		cancelPendingIntent(alarmData);
		getCallingActivity().setDefaultNotification();

		access.update(alarmData, where, null);
	}

	private void cancelPendingIntent(AlarmData alarmData) {

		Intent intent = new Intent(getActivity(), AlarmReceiver.class);

		// Rebuilds an intent equal to the one in setAlarm(Calendar, int), ignoring extras, so with
		// alarmId 1 it finds and cancels the registered alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(),
				alarmData.alarmId, intent, 0);

		alarmManager.cancel(pendingIntent);

		txtPromptText.setText("No Alarm Set.");
		checkBoxRepeat.setChecked(false);

	}

	@Override
	public void onOpen() {
		// Only slidingLayerAlarm reports here; the main button row hides while the time layer is
		// open and returns on close.
		lnButton.setVisibility(View.GONE);

	}

	@Override
	public void onClose() {

		lnButton.setVisibility(View.VISIBLE);
	}

	@Override
	public void onOpened() {

	}

	@Override
	public void onClosed() {

	}

	private String[] getAlarmTones() {
		String[] str = null;
		// A cached title list is reused together with the alarms Uri array filled beside it.
		if (AppState.getInstance().getAlarmTones() != null
				&& AppState.getInstance().getAlarmTones().length > 0) {
			str = AppState.getInstance().getAlarmTones();
		} else {

			try {

				ringtoneMgr = new RingtoneManager(getActivity()
						.getApplicationContext());
				// TYPE_ALL lists ringtone, notification and alarm sounds together.
				ringtoneMgr.setType(RingtoneManager.TYPE_ALL);
				Cursor alarmsCursor = ringtoneMgr.getCursor();

				int alarmsCount = alarmsCursor.getCount();
				// When the count is nonzero, moveToFirst is never evaluated, so the cursor stays
				// before the first row and the first moveToNext lands on position 0.
				if (alarmsCount == 0 && !alarmsCursor.moveToFirst()) {
					str = null;

				} else {
					alarms = new Uri[alarmsCount];
					str = new String[alarmsCount];
					// Each position fills the same index in both arrays, for example position 2
					// gives alarms[2] and str[2].
					while (!alarmsCursor.isClosed()
							&& !alarmsCursor.isAfterLast()
							&& alarmsCursor.moveToNext()) {
						int currentPosition = alarmsCursor.getPosition();
						alarms[currentPosition] = ringtoneMgr
								.getRingtoneUri(currentPosition);
						str[currentPosition] = ringtoneMgr.getRingtone(
								currentPosition).getTitle(getCallingActivity());
					}
					alarmsCursor.close();
					// Only a non-empty successful load is cached; on an exception nothing is
					// cached and the partly filled array is still returned.
					AppState.getInstance().setAlarmTones(str);
				}
			} catch (final Exception er) {

				er.printStackTrace();
			}
		}

		return str;
	}

	class RingToneTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread; the result reaches the list only through alarmTones in
			// onPostExecute.
			alarmTones = getAlarmTones();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// A null or empty result leaves any earlier adapter in place, but the spinner is still
			// hidden.
			if (alarmTones != null && alarmTones.length > 0) {
				listViewTones.setAdapter(new ArrayAdapter<String>(
						getActivity(),
						android.R.layout.simple_list_item_single_choice,
						alarmTones));
			}
			progressBarTones.setVisibility(View.GONE);
		}

	}

	private void setAlarmTone() {

		// Does nothing until a tone has been tapped in the list, since alarmUri starts null.
		if (alarmUri != null) {
			slidingLayerTones.closeLayer(true);
			getCallingActivity().stopAlarm();
			SharedPreferences preferences = getActivity()
					.getApplicationContext().getSharedPreferences(
							"tone", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("tone", alarmUri.toString());
			// commit writes synchronously, so the stored Uri is in place before the label is
			// refreshed.
			editor.commit();
			setCurrentAlarmToneText();
		}
	}

	/***
	 * Get Calling Activity
	 */
	private MainActivity getCallingActivity() {
		return (MainActivity) getActivity();
	}

	private void setCurrentAlarmToneText() {

		try {
			String str = "(Current Tone: ";
			ringtoneMgr = new RingtoneManager(getActivity()
					.getApplicationContext());
			ringtoneMgr.setType(RingtoneManager.TYPE_ALL);

			// The title comes from MainActivity.getAlarmUri, not directly from the preference
			// written in setAlarmTone. Any exception, including no host activity, leaves the label
			// unchanged.
			if (getActivity() != null)
				str = str
						+ RingtoneManager
								.getRingtone(getActivity(),
										getCallingActivity().getAlarmUri())
								.getTitle(getActivity()) + ")";
			txtSetTone.setText(str);
		} catch (Exception er) {

		}

	}

}
