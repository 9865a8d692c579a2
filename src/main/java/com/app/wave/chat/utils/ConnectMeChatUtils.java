/*
 * Static helpers turn date strings and epoch milliseconds into formatted strings or Date objects
 * through SimpleDateFormat, and compress byte arrays with zlib. Each helper builds its own
 * formatter on every call, so no formatter state is shared between calls. The only shared state is
 * the static context, which the one-argument constructor overwrites each time it runs. Parse
 * failures are printed and returned as an empty string or null instead of being thrown.
 */
package com.app.wave.chat.utils;

import android.app.Activity;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.zip.Deflater;

public class ConnectMeChatUtils extends Activity {

    /**
     * Static, so every caller sees whichever context was passed to the most recent one-argument
     * constructor; it stays null until then.
     */
    public static Context context;

    public ConnectMeChatUtils(Context context) {
        ConnectMeChatUtils.context = context;
    }

    public ConnectMeChatUtils() {
    }

    //convert date time
    public static String convertDateTime(String inFormat, String outFormat, String inDate) {
        // Stays empty if inDate does not match inFormat, so callers get "" instead of an
        // exception; e.g. "14:30" read with "HH:mm" and written with "hh:mm" gives "02:30".
        String outDate = "";
        SimpleDateFormat originalFormat = null;
        SimpleDateFormat targetFormat = null;
        try {
            originalFormat = new SimpleDateFormat(inFormat);
            targetFormat = new SimpleDateFormat(outFormat);
            Date date = null;

            date = originalFormat.parse(inDate);

            outDate = targetFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return outDate;

    }

    //convert date time
    public static Date convertMillisToDate(long current_timestamp, String outFormat) {
        Date outDate = null;

        try {
            SimpleDateFormat sdf = new SimpleDateFormat(outFormat);
            Calendar calendar = new GregorianCalendar();
            TimeZone timeZone = calendar.getTimeZone();

            Calendar gregorian_calendar = new GregorianCalendar(timeZone);
            ((GregorianCalendar) gregorian_calendar).setTimeInMillis(current_timestamp);

            // Formatting and then reparsing with the same pattern drops every field the pattern
            // does not show; e.g. with "yyyy-MM-dd" the result is local midnight of that day. The
            // Date stays null if the reparse fails.
            String date = sdf.format(gregorian_calendar.getTime());

            SimpleDateFormat targetFormat = new SimpleDateFormat(outFormat);


            outDate = targetFormat.parse(date);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return outDate;
    }

    //convert millis to date
    public static String convertMillisToDateString(long millis, String outFormat) {
        String dateFormatted;
        Date date = new Date(millis);
        DateFormat formatter = new SimpleDateFormat(outFormat);
        dateFormatted = formatter.format(date);

        return dateFormatted;
    }

    //get current date
    public static String getCurrentDateTime(String outFormat) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                outFormat);
        Date date = new Date();
        String dateTimeFormatted = dateFormat.format(date);
        return dateTimeFormatted;
    }


    //get date format from string
    public static Date getDatefromString(String dateString, String inFormat) {
        Date date = null;
        SimpleDateFormat formatter = new SimpleDateFormat(inFormat);
        try {
            // Returns null when dateString does not match inFormat; SimpleDateFormat is lenient by
            // default, so out-of-range fields such as a 13th month roll over instead of failing.
            date = formatter.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    //compressing bytes
    public static byte[] compress(byte[] data) throws IOException {
        // Uses the default compression level with the zlib header; the output stream starts at the
        // input size and grows if the compressed form is larger.
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(data.length);

        deflater.finish();
        byte[] buffer = new byte[1024];
        // finish() was called first, so deflate keeps emitting until finished() turns true; each
        // pass copies at most 1024 bytes, and end() afterwards frees the native resources.
        while (!deflater.finished()) {
            int count = deflater.deflate(buffer); // returns the number of compressed bytes written
            outputStream.write(buffer, 0, count);
        }
        deflater.end();
        outputStream.close();
        byte[] output = outputStream.toByteArray();


        return output;
    }

}
