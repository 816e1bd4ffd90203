/*
 * Holds one static ProgressDialog. show creates an indeterminate dialog that the back key can't
 * cancel and keeps it; close dismisses whichever dialog is kept and forgets it.
 */
package com.valneren.bibleapp.ui;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The one progress message that a running web task shows.
 */
public class ProgressWindow {

	private static ProgressDialog dialog = null;

	public static boolean isShowing() {
		return dialog != null && dialog.isShowing();
	}

	public static void show(Context context, String message) {
		dialog = ProgressDialog.show(context, "", message, true, false);
	}

	public static void close() {
		if (dialog != null)
			dialog.dismiss();
		dialog = null;
	}

}
