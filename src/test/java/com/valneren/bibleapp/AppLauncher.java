package com.valneren.bibleapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: the host's part in starting the app. It starts BibleApp and MainActivity from the
 * launcher intent, runs the services the app starts, prints the texts on the screen and writes
 * target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AppLauncher extends AppTestCase {

	@Test
	public void start() throws Exception {
		Activity activity = launch();
		Intent service;
		// Each started service runs to its done broadcast, one after another, until none is left.
		while ((service = shadowOf(activity).getNextStartedService()) != null)
			runService(service);
		idleFor(1000);
		View screen = activity.getWindow().getDecorView();
		// At mdpi one dp is one pixel, so the decor view and the image are 360 by 640.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		// Scrolls, such as the pager's turn to today's quote, move on as frames are drawn.
		screen.draw(new Canvas(bitmap));
		idleFor(500);
		// The second drawing, made after the scroll has moved on, is the one saved.
		screen.draw(new Canvas(bitmap));
		printTexts(screen);
		// target must already exist; the file is replaced on each run.
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screenshot.png");
	}

	private void printTexts(View view) {
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()))
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}

}
