/*
 * Shared static helpers for the UI layer: modal OK dialogs built on Alert, a UTC timestamp string,
 * a height expand/collapse animation, and number and day/month padding for display. The methods do
 * not call one another, and the public static MM/dd/yyyy formatter is the one piece of state they
 * expose to callers.
 */
package com.valneren.bibleapp.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.EditText;

import com.valneren.bibleapp.app.Alert;
import com.valneren.malayalees.tn.R;

import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class GeneralUtils {

    /**
     * SimpleDateFormat keeps mutable state while formatting and parsing, so sharing this single
     * instance across threads needs outside synchronization.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat(
            "MM/dd/yyyy");

    /**
     * Shows the message in an Alert titled with the app name, with a single OK button that
     * dismisses it and cancelling turned off.
     */
    public static void displayMessage(Context context, String msg) {
        Alert alert = new Alert(context.getString(R.string.app_name), msg);
        alert.setPositiveButton(context.getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setCancelable(false).show(context);
    }

    /**
     * Same dialog, but OK first moves focus to the given field so the user lands on the input the
     * message refers to; editText is final because the anonymous listener captures it.
     */
    public static void displayMessage(Context context, String msg, final EditText editText) {
        Alert alert = new Alert(context.getString(R.string.app_name), msg);
        alert.setPositiveButton(context.getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        editText.requestFocus();
                        dialog.dismiss();
                    }
                }).setCancelable(false).show(context);
    }

    /*
        Method to convert current time to utc time
     */
    public static String getUtcTime() throws ParseException {
        // Stays null, and is returned as null, if any step below throws, since the catch swallows
        // the exception.
        String parsed = null;
        try {
            Calendar cal = Calendar.getInstance();
            // Copying the epoch millis into a UTC calendar reads the same instant's fields in UTC
            // rather than in the device's zone.
            Calendar utcCal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            utcCal.setTimeInMillis(cal.getTimeInMillis());
            // Calendar months are zero-based, so January's 0 becomes 1 here.
            int month = utcCal.get(Calendar.MONTH) + 1;
            int day = utcCal.get(Calendar.DATE);
            int minute = utcCal.get(Calendar.MINUTE);
            int second = utcCal.get(Calendar.SECOND);
            int hour = utcCal.get(Calendar.HOUR_OF_DAY);

            String Month, Day, Minute, Second, Hour;
            // Each field is padded to two digits: hour 7 becomes 07, while 12 stays 12.
            Month = month < 10 ? "0" + month : month + "";
            Day = day < 10 ? "0" + day : day + "";
            Minute = minute < 10 ? "0" + minute : minute + "";
            Second = second < 10 ? "0" + second : second + "";
            Hour = hour < 10 ? "0" + hour : hour + "";

            // The result has the form yyyy-MM-ddTHH:mm:ssZ, the trailing Z marking UTC.
            parsed = utcCal.get(Calendar.YEAR) + "-" + Month + "-" + Day + "T" + Hour + ":" + Minute +
                    ":" + Second + "Z";
        } catch (Exception ex) {
        }

        return parsed;
    }

    /**
     * Measures the view's natural height, then returns a 200 ms linear Animation that grows its
     * layout height from 0 to that height, or shrinks it to 0 and sets it GONE; the caller must
     * start the returned animation.
     */
    public static Animation expand(final View view, final boolean expand) {
        try {
            // getDeclaredMethod looks only in the view's exact class; if onMeasure is not declared
            // there, the exception is printed and the view's previous measured height is used
            // instead.
            Method m = view.getClass().getDeclaredMethod("onMeasure",
                    int.class, int.class);
            m.setAccessible(true);
            m.invoke(
                    view,
                    View.MeasureSpec.makeMeasureSpec(
                            ((View) view.getParent()).getMeasuredWidth(),
                            View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0,
                            View.MeasureSpec.UNSPECIFIED));
        } catch (Exception e) {
            e.printStackTrace();
        }

        final int initialHeight = view.getMeasuredHeight();

        if (expand) {
            // Setting height 0 before the view becomes visible keeps an expanding view from
            // showing one frame at full height.
            view.getLayoutParams().height = 0;
        } else {
            view.getLayoutParams().height = initialHeight;
        }

        view.setVisibility(View.VISIBLE);

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime,
                                               Transformation t) {
                if (expand) {
                    // interpolatedTime runs from 0 to 1; with an initial height of 200, time 0.5
                    // gives 100 whether expanding or collapsing.
                    view.getLayoutParams().height = (int) (initialHeight * interpolatedTime);
                } else {
                    int height = (int) (initialHeight * (1 - interpolatedTime));
                    view.getLayoutParams().height = height;
                }
                view.requestLayout();

                // A collapsed view is taken out of layout only on the final frame, so it does not
                // stay VISIBLE in a zero-height slot.
                if (interpolatedTime == 1 && !expand) {
                    view.setVisibility(View.GONE);
                }
            }

            @Override
            public boolean willChangeBounds() {
                // Tells the framework that the view's bounds change during the animation, so the
                // parent lays out again on each frame.
                return true;
            }
        };

        a.setDuration(200);
        a.setInterpolator(new LinearInterpolator());

        return a;
    }

    /**
     * Formats with pattern 0.00 in the default locale: 3 becomes 3.00 and 0.5 becomes 0.50, with
     * extra digits rounded half-even.
     */
    public static String formatTwoDecimals(double val) {
        final String input = val + "";
        DecimalFormat sf = new DecimalFormat("0.00");

        if (input.contains(".")) {
            final String[] valueArray = input.split(".");

            if (valueArray.length == 2) {
                MathUtil.parseInt(valueArray[0]);
            }
        }

        String newAmount;

        try {
            newAmount = sf.format(val);
        } catch (Exception e) {
            // If formatting throws, the plain Double.toString text is returned instead.
            newAmount = input;
        }

        return newAmount;

    }

    /**
     * Pads one-digit values with a leading zero: 3 gives 03, while 11 stays 11.
     */
    public static String getFormatedMonth(int month) {
        String monthformated;
        if (month < 10) {
            monthformated = "0" + month;
        } else
            monthformated = month + "";
        return monthformated;
    }

    /**
     * Same padding as getFormatedMonth, applied to a day of the month: 9 gives 09.
     */
    public static String getFormatedDate(int date) {
        String dateformated;
        if (date < 10) {
            dateformated = "0" + date;
        } else
            dateformated = date + "";
        return dateformated;
    }

}
