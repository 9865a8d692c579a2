/*
 * Both static methods read the current epoch time in milliseconds from Calendar.getInstance, print
 * it to standard output and return it widened to a double, so they give the same value.
 */
package com.app.wave.chat.utils;

import android.content.Context;

import java.util.Calendar;

public class DateTimeUtils {
    Context context;

    public DateTimeUtils(Context context) {
        this.context = context;
    }

    public static double getCurrentDate() {
        Calendar c = Calendar.getInstance();
        System.out.println("Current time => " + c.getTimeInMillis());

        return c.getTimeInMillis();
    }

    public static double getCurrentTime() {
        Calendar c = Calendar.getInstance();
        System.out.println("Current time => " + c.getTimeInMillis());

        return c.getTimeInMillis();
    }
}
