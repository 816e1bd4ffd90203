/*
 * Builds and shows an AlertDialog from settings gathered through chained setters: title, message,
 * up to two buttons and cancelability. Nothing is created until show(context) is called. At that
 * point each part is added only if it was filled in, and the dialog is shown and returned.
 */
package com.valneren.bibleapp.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.valneren.malayalees.tn.R;

public class Alert {

	/**
	 * Fields start as empty strings because show calls length() on them. Passing null to a setter
	 * makes show throw.
	 */
	private String title = "";
	private String message = "";

	private String positiveButtonText = "";
	private DialogInterface.OnClickListener positiveBClickListener = null;

	private String negativeButtonText = "";
	private DialogInterface.OnClickListener negativeBClickListener = null;

	/**
	 * By default the dialog cannot be cancelled with back or an outside tap; setCancelable(true)
	 * allows it.
	 */
	private boolean isCancellable = false;

	public Alert() {
		title = "";
		message = "";
	}

	public Alert(String message) {
		title = "";
		this.message = message;
	}

	public Alert(String title, String message) {
		this.title = title;
		this.message = message;
	}

	public Alert setTitle(String title) {
		this.title = title;
		return this;
	}

	public Alert setMessage(String message) {
		this.message = message;
		return this;
	}

	public Alert setPositiveButton(String text, DialogInterface.OnClickListener listener) {
		positiveButtonText = text;
		positiveBClickListener = listener;
		return this;
	}

	public Alert setNegativeButton(String text, DialogInterface.OnClickListener listener) {
		negativeButtonText = text;
		negativeBClickListener = listener;
		return this;
	}

	public Alert setCancelable(boolean isCancellable) {
		this.isCancellable = isCancellable;
		return this;
	}

	public AlertDialog show(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// An empty title leaves the dialog without a title.
		if (title.length() > 0) {
			builder.setTitle(title);
		}
		// The message goes through the custom R.layout.alert view's txtMessage rather than
		// builder.setMessage. An empty message adds no view.
		if (message.length() > 0) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.alert, null);
			TextView txtMessage = (TextView) view.findViewById(R.id.txtMessage);
			txtMessage.setText(message);
			builder.setView(view);
		}
		// A button appears only when it has both non-empty text and a listener; text with a null
		// listener shows nothing.
		if (positiveButtonText.length() > 0 && positiveBClickListener != null) {
			builder.setPositiveButton(positiveButtonText, positiveBClickListener);
		}
		if (negativeButtonText.length() > 0 && negativeBClickListener != null) {
			builder.setNegativeButton(negativeButtonText, negativeBClickListener);
		}
		AlertDialog dialog = builder.setCancelable(isCancellable).create();
		dialog.show();
		// The shown dialog is returned so the caller can dismiss it later.
		return dialog;
	}

}
