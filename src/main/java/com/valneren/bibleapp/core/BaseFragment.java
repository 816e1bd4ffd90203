package com.valneren.bibleapp.core;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * Base of the app's screens; keeps the activity it is attached to as mContext.
 */
public class BaseFragment extends Fragment {

	protected Context mContext;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// mContext stays null until the fragment is attached; from then on it is the activity.
		mContext = activity;
	}

}
