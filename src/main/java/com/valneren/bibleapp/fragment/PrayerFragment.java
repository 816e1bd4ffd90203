/*
 * Shows the prayers held in the local PrayerAccess store in a list, newest first, and talks to a
 * web service through WebServiceTask to fetch newer prayers or post a new one. The Refresh button
 * sends the highest stored prayer id with a GetPrayer request, and on completion the list is
 * rebuilt from the local store rather than from the response. The Post button opens a sliding form
 * whose fields are checked in turn before a SubmitPrayer request is sent, and the outcome is shown
 * in a dialog that refreshes on success. A local broadcast receiver, registered in onCreateView
 * and unregistered in onDestroyView, also rebuilds the list when a prayer download finishes
 * elsewhere.
 */
package com.valneren.bibleapp.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valneren.bibleapp.access.PrayerAccess;
import com.valneren.bibleapp.app.Alert;
import com.valneren.bibleapp.constants.Constants;
import com.valneren.bibleapp.core.BaseFragment;
import com.valneren.bibleapp.customview.PrayerListAdapter;
import com.valneren.bibleapp.customview.SlidingLayer;
import com.valneren.bibleapp.data.PrayerData;
import com.valneren.bibleapp.parser.GetPrayer;
import com.valneren.bibleapp.parser.SubmitPrayer;
import com.valneren.bibleapp.requests.WebServiceClientClass;
import com.valneren.bibleapp.requests.WebServiceMethod;
import com.valneren.bibleapp.task.WebServiceTask;
import com.valneren.bibleapp.ui.MainActivity;
import com.valneren.malayalees.tn.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PrayerFragment extends BaseFragment implements View.OnClickListener,
        SlidingLayer.OnInteractListener, WebServiceTask.WebServiceTaskListener {
    /**
     * Task ids let the shared WebServiceTask callbacks tell a list refresh from a submission.
     */
    private static final int TASK_GET_PRAYER_ID = 101;
    private static final int TASK_SUBMIT_PRAYER_ID = 102;
    private Button btnPostPrayer, btnSubmitPrayer, btnCancelPrayer;
    private Button btnRefreshPrayer;
    private EditText edtContent, edtName, edtEmail;
    private View lnButton;
    private SlidingLayer slidingLayer;
    private ListView listViewPrayer;
    private PrayerDownloadCompletedReceiver receiver;
    private TextView txtNoList;
    /**
     * Keeps the last id found, so it is returned again when the store is empty, starting at 0.
     */
    private int lastPrayerId = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_prayers, null);
        initialization(view);
        // The receiver is registered each time a view is created, and unregistered with the view.
        registerReceiver();
        return view;
    }

    private void initialization(View view) {
        this.slidingLayer = (SlidingLayer) view.findViewById(R.id.slidingLayer1);
        this.btnPostPrayer = (Button) view.findViewById(R.id.btnPostPrayer);
        btnSubmitPrayer = (Button) view.findViewById(R.id.btnSubmitPrayer);
        btnCancelPrayer = (Button) view.findViewById(R.id.btnCancel);
        btnRefreshPrayer = (Button) view.findViewById(R.id.btnRefresh);
        edtContent = (EditText) view.findViewById(R.id.editTextPrayer);
        edtName = (EditText) view.findViewById(R.id.editTextName);
        edtEmail = (EditText) view.findViewById(R.id.editTextEmail);
        lnButton = view.findViewById(R.id.lnButton);
        this.listViewPrayer = (ListView) view.findViewById(R.id.listPrayer);
        txtNoList = (TextView) view.findViewById(R.id.textViewNoResult);
        btnPostPrayer.setOnClickListener(this);
        btnSubmitPrayer.setOnClickListener(this);
        btnCancelPrayer.setOnClickListener(this);
        btnRefreshPrayer.setOnClickListener(this);
        slidingLayer.setOnInteractListener(this);
        // The list is filled from local data as soon as the views exist, with no network call.
        populatePrayerList();
    }

    /**
     * Rebuilds the list from every stored prayer, or shows a status text when there are none.
     */
    private void populatePrayerList() {
        PrayerAccess prayerAccess = new PrayerAccess();
        ArrayList<PrayerData> listPrayer = (ArrayList<PrayerData>) prayerAccess.selectAll("");
        if (listPrayer != null && listPrayer.size() > 0) {
            listViewPrayer.setVisibility(View.VISIBLE);
            txtNoList.setVisibility(View.GONE);
            // Newest prayers first
            Collections.sort(listPrayer, new Comparator<PrayerData>() {
                public int compare(PrayerData prayer1, PrayerData prayer2) {
                    return prayer1.prayerId > prayer2.prayerId ? -1 : 1;
                }
            });
            PrayerListAdapter listAdapter = new PrayerListAdapter(getActivity(), listPrayer);
            this.listViewPrayer.setAdapter(listAdapter);
        } else {
            this.listViewPrayer.setVisibility(View.GONE);
            txtNoList.setVisibility(View.VISIBLE);
            // With no stored prayers the text says either that a download is under way or that
            // internet must be enabled, depending on the activity's network check.
            String str = ((MainActivity) getActivity()).isNetworkAvailable() ? "Please wait while Prayers are being downloaded."
                    : "Please enable internet to download the Prayers.";
            txtNoList.setText(str);
        }
    }

    @Override
    public void onClick(View v) {
        // Views are matched by reference to the fields set in initialization.
        if (v == btnPostPrayer) {
            slidingLayer.openLayer(true);
        } else if (v == btnSubmitPrayer) {
            // Fields are checked in the order name, email, prayer; only the first failure is
            // reported, and the request is sent only when all three pass.
            if (edtName.getText().toString().trim().length() < 1) {
                showValidation("Enter your name.", edtName);
            } else if (!isValidEmail(edtEmail.getText()))
                showValidation("Enter a valid Email.", edtEmail);
            else if (edtContent.getText().toString().trim().length() < 1) {
                showValidation("Enter your prayer", edtContent);
            } else {
                submitPrayer();
                ((MainActivity) getActivity()).hideKeyBoard();
            }

        } else if (v == btnCancelPrayer) {
            slidingLayer.closeLayer(true);
        } else if (v == btnRefreshPrayer) {
            refreshPrayerList();
        }
    }

    /**
     * Asks the server for prayers newer than the highest id held locally; the result is shown
     * through onTaskCompleted.
     */
    private void refreshPrayerList() {
        GetPrayer method = new GetPrayer(getActivity());
        method.setLastPrayerId(getLastPrayerId());
        WebServiceClientClass client = new WebServiceClientClass();
        WebServiceTask task = new WebServiceTask(getActivity(), client,
                TASK_GET_PRAYER_ID, this);
        task.execute(method);
    }

    private void submitPrayer() {
        // The form is closed before the request starts, and its field values are read just after.
        slidingLayer.closeLayer(true);
        SubmitPrayer method = new SubmitPrayer(getActivity());
        method.setContent(edtContent.getText().toString());
        method.setName(edtName.getText().toString());
        method.setEmail(edtEmail.getText().toString());
        WebServiceClientClass client = new WebServiceClientClass();
        WebServiceTask task = new WebServiceTask(getActivity(), client,
                TASK_SUBMIT_PRAYER_ID, this);
        task.execute(method);
    }

    /**
     * Both the start and the end of opening hide the button row, so it stays hidden while the form
     * is shown.
     */
    @Override
    public void onOpen() {
        lnButton.setVisibility(View.GONE);
    }

    @Override
    public void onClose() {
        lnButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onOpened() {
        lnButton.setVisibility(View.GONE);
    }

    /**
     * Once the form is fully closed the button row returns and the keyboard is hidden.
     */
    @Override
    public void onClosed() {
        lnButton.setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).hideKeyBoard();
    }

    /**
     * Supplies the progress text WebServiceTask shows for each task id; an unknown id gets an
     * empty string.
     */
    @Override
    public String onDisplayMessage(int taskid) {
        String displayMessage = "";
        switch (taskid) {
            case TASK_GET_PRAYER_ID:
                displayMessage = "Refreshing prayer list...";
                break;
            case TASK_SUBMIT_PRAYER_ID:
                displayMessage = "Submitting prayer...";
                break;

            default:
                break;
        }
        return displayMessage;
    }

    @Override
    public void onTaskCancelled(int taskid) { }

    @Override
    public void onTaskCompleted(int taskid, WebServiceMethod method) {
        if (taskid == TASK_GET_PRAYER_ID) {
            populatePrayerList();
        } else if (taskid == TASK_SUBMIT_PRAYER_ID) {
            final SubmitPrayer prayer = (SubmitPrayer) method;
            String msg = "Failed to submit Prayer. Try after sometime.";
            // Only a successCode of exactly 1 counts as success; any other value keeps the failure
            // message.
            if (prayer.successCode == 1)
                msg = "Your prayer posted successfully. Your post will displayed shortly after verification.";
            Alert alert = new Alert(getString(R.string.app_name), msg);
            alert.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // After a successful post, pressing OK starts a refresh; a failed post only
                    // closes the dialog.
                    if (prayer.successCode == 1)
                        refreshPrayerList();
                    dialog.dismiss();
                }
            }).setCancelable(false).show(getActivity());

        }
    }

    /**
     * Null or empty input does nothing; otherwise each item is inserted one by one in list order.
     */
    private void insertPrayerTodb(ArrayList<PrayerData> listPrayer) {
        if (listPrayer == null || listPrayer.size() <= 0)
            return;
        PrayerAccess prayerAccess = new PrayerAccess();
        for (PrayerData data : listPrayer)
            prayerAccess.insert(data);
    }

    /**
     * Reads prayers ordered by PrayerId descending and takes the first, so stored ids 12, 40, 33
     * give 40.
     */
    private int getLastPrayerId() {
        PrayerAccess prayerAccess = new PrayerAccess();
        ArrayList<PrayerData> listPrayer = (ArrayList<PrayerData>) prayerAccess.select(null, " PrayerId desc");
        if (listPrayer != null && listPrayer.size() > 0)
            lastPrayerId = listPrayer.get(0).prayerId;
        return lastPrayerId;
    }

    /**
     * Plays the shake animation on the view and moves focus to it.
     */
    public void shakeAnimation(final View v) {
        Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake_anim);
        v.startAnimation(shake);
        v.requestFocus();
    }

    /**
     * Null is rejected; otherwise the whole text must match the platform email pattern.
     */
    private final boolean isValidEmail(CharSequence target) {
        if (target == null)
            return false;
        else
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * After OK is pressed, the invalid field gets focus and shakes so the user sees which field
     * failed.
     */
    private void showValidation(String msg, final View view) {
        Alert alert = new Alert(getString(R.string.app_name), msg);
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                view.requestFocus();
                dialog.dismiss();
                shakeAnimation(view);
            }
        });
        alert.show(getActivity());
    }

    /**
     * Uses LocalBroadcastManager, so only broadcasts sent within this app with the
     * download-complete action reach the receiver.
     */
    private void registerReceiver() {
        receiver = new PrayerDownloadCompletedReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.ACTION_DOWNLOAD_PRAYER_COMPLETE);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                receiver,
                intentFilter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The receiver field is null only if no view was created, so unregistering is skipped in
        // that case.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        }
    }

    class PrayerDownloadCompletedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is compared without regard to case; broadcasts with no action are
            // ignored.
            if (intent.getAction() != null
                    && intent.getAction().equalsIgnoreCase(
                            Constants.ACTION_DOWNLOAD_PRAYER_COMPLETE))
                populatePrayerList();

        }
    }

    private MainActivity getCallingActivity() {
        return (MainActivity) getActivity();
    }
}
