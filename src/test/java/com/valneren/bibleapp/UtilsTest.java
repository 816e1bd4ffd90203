/*
 * Tests two helpers on their own without launching the app. GeneralUtils.expand must grow a view
 * from zero height to its full content height. StringUtilis.checkPhone must accept a number
 * written with hyphens.
 */
package com.valneren.bibleapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.valneren.bibleapp.utils.GeneralUtils;
import com.valneren.bibleapp.utils.StringUtilis;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void expandGrowsAViewToItsWholeContentHeightWithinTheParentsWidth() {
		Context context = RuntimeEnvironment.getApplication();
		FrameLayout parent = new FrameLayout(context);
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		for (int i = 0; i < 3; i++)
			content.addView(new View(context), new LinearLayout.LayoutParams(50, 100));
		parent.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0));
		// The parent is measured at exactly 100 wide, so the content is measured within that
		// width, starting from a height of 0.
		parent.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));

		Animation grow = GeneralUtils.expand(content, true);
		grow.setStartTime(0);
		// Samples the animation 200 ms after its start; by then the height is expected to have
		// reached the full 300.
		grow.getTransformation(200, new Transformation());
		assertEquals(300, content.getLayoutParams().height);
	}

	@Test
	public void checkPhoneTakesANumberWrittenWithHyphens() {
		assertTrue(StringUtilis.checkPhone("+1-555-123-4567"));
	}

}
