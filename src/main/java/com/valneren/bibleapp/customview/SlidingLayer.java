/*
 * Tracks open and closed by visibility alone, VISIBLE meaning open, so no separate flag can
 * disagree with the screen. openLayer and closeLayer return at once when the state would not
 * change. Otherwise the listener hears the before-callback, then the visibility change, then the
 * after-callback.
 */
package com.valneren.bibleapp.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

/**
 * A layer laid over a screen, closed until it is opened; it slides in from below when opened
 * smoothly, closes at once, and tells its listener as it opens and closes.
 */
public class SlidingLayer extends FrameLayout {

	private static final int DURATION = 250;

	private OnInteractListener listener;

	public SlidingLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVisibility(View.GONE);
		// Clickable so touches on the open layer stop here instead of reaching the screen beneath.
		setClickable(true);
	}

	public void setOnInteractListener(OnInteractListener listener) {
		this.listener = listener;
	}

	private boolean isOpened() {
		return getVisibility() == View.VISIBLE;
	}

	public void openLayer(boolean smoothAnim) {
		if (isOpened())
			return;
		if (listener != null)
			listener.onOpen();
		setVisibility(View.VISIBLE);
		// The slide is only started, so onOpened below runs right away, not when the 250 ms run
		// ends.
		if (smoothAnim)
			startAnimation(slideIn());
		if (listener != null)
			listener.onOpened();
	}

	public void closeLayer(boolean smoothAnim) {
		if (!isOpened())
			return;
		if (listener != null)
			listener.onClose();
		setVisibility(View.GONE);
		if (listener != null)
			listener.onClosed();
	}

	private TranslateAnimation slideIn() {
		// Moves from one full own height below (y from 1 to 0, relative to itself) into place.
		TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 1,
				TranslateAnimation.RELATIVE_TO_SELF, 0);
		animation.setDuration(DURATION);
		return animation;
	}

	public interface OnInteractListener {
		void onOpen();

		void onOpened();

		void onClose();

		void onClosed();
	}

}
