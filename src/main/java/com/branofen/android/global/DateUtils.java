/*
 * Static helpers that turn Firebase Timestamps, epoch milliseconds and yyyy-MM-dd strings into
 * Date, Calendar or display text, build short "time ago" labels, and compare a Timestamp with the
 * current clock. The class keeps no state: each call makes its own SimpleDateFormat, so no
 * formatter is shared between calls. Missing input gives an empty string, null or false rather
 * than an exception, and a parse or format failure is caught and printed, except that a birthday
 * that cannot be read falls back to the current moment.
 */
package com.branofen.android.global;

import android.content.Context;
import android.text.TextUtils;

import com.branofen.android.R;
import com.google.firebase.Timestamp;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    public static Date getDateFromBirthday(String birthday) {
        // Starts as the current moment, so an empty, null or unparseable birthday returns now
        // rather than null.
        Date date = new Date();
        if (!TextUtils.isEmpty(birthday)) {
            try {
                // The parse uses the default time zone, and since SimpleDateFormat is lenient by
                // default an out-of-range month or day rolls over into the next one instead of
                // failing.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                date = sdf.parse(birthday);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return date;
    }

    public static Date getDateFromTimestamp(Timestamp datetime) {

        if (datetime == null) return null;
        return datetime.toDate();
    }

    public static String convertDateTime(Timestamp datetime, String... kind) {
        if (datetime == null) return "";
        try {
            SimpleDateFormat sdf;

            // Only the first extra argument is read, as a pattern in the device locale; with none,
            // the fixed English pattern gives day.month.year and a 24-hour time such as 14:07.
            if (kind.length > 0) {
                sdf = new SimpleDateFormat(kind[0], Locale.getDefault());
            } else {
                sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ENGLISH);
            }

            return sdf.format(datetime.toDate());
        }

        catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String convertDateTime(long date, String... kind) {
        // The value is read as epoch milliseconds by new Date(long), and zero is treated as no
        // value.
        if (date == 0) return "";
        try {
            SimpleDateFormat sdf;

            if (kind.length > 0) {
                sdf = new SimpleDateFormat(kind[0], Locale.getDefault());
            } else {
                sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ENGLISH);
            }

            return sdf.format(new Date(date));
        }

        catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static Calendar convertCalendarFromTimestamp(Timestamp timestamp) {
        if (timestamp == null) return null;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(timestamp.toDate());
        return calendar;
    }

    public static String calculateBefore(Context context, Timestamp datetime, boolean bTimeStamp) {

        if (datetime == null) return "";

        Calendar calendar = Calendar.getInstance();
        Date currentDate = calendar.getTime();

        // elapsed seconds since the given timestamp
        long time = (currentDate.getTime() - datetime.toDate().getTime()) / 1000;

        // A timestamp later than now would give a negative count, so it is shown as 0 seconds.
        if (time < 0) {
            time = 0;
        }

        String before;
        // Upper bounds are 60, 3600, 86400 and 604800 seconds; each later branch divides and
        // truncates, so 5400 s gives 1 hour and anything from a week on counts whole weeks.
        if (time < 60) {
            if (bTimeStamp) {
                before = time + "s";
            } else {
                // The singular resource is picked only for exactly 1, so 0 uses the plural string;
                // the count fills the resource's format argument.
                before = String.format(context.getString(time == 1 ? R.string._second_ago : R.string._seconds_ago), time);
            }
        } else if (time < 60 * 60)
        {
            time /= 60;
            if (bTimeStamp) {
                before = time + "m";
            } else {
                before = String.format(context.getString(time == 1 ? R.string._minute_ago : R.string._minutes_ago), time);
            }
        } else if (time < 60 * 60 * 24)
        {
            time /= 60 * 60;
            if (bTimeStamp) {
                before = time + "h";
            } else {
                before = String.format(context.getString(time == 1 ? R.string._hour_ago : R.string._hours_ago), time);
            }
        } else if (time < 60 * 60 * 24 * 7)
        {
            time /= 60 * 60 * 24;
            if (bTimeStamp) {
                before = time + "d";
            } else {
                before = String.format(context.getString(time == 1 ? R.string._day_ago : R.string._days_ago), time);
            }
        } else
        {
            time /= 60 * 60 * 24 * 7;
            if (bTimeStamp) {
                before = time + "w";
            } else {
                before = String.format(context.getString(time == 1 ? R.string._week_ago : R.string._weeks_ago), time);
            }
        }

        return before;
    }

    public static boolean isPastDate(Timestamp datetime, long... offset) {
        if(datetime == null) return false;

        Timestamp currentStamp = Timestamp.now();

        if (offset.length > 0) {
            // The offset in milliseconds moves the reference: with -60000 the check asks whether
            // the time is more than a minute ago.
            currentStamp = new Timestamp(new Date(new Date().getTime() + offset[0]));
        }

        // The comparison is strict, so a time equal to the reference is neither past nor future.
        if(datetime.compareTo(currentStamp) < 0) {
            return true;
        }

        return false;
    }

    public static boolean isFutureDate(Timestamp datetime, long... offset) {
        if(datetime == null) return false;

        Timestamp currentDate = Timestamp.now();

        if (offset.length > 0) {
            currentDate = new Timestamp(new Date(new Date().getTime() + offset[0]));
        }

        if(datetime.compareTo(currentDate) > 0) {
            return true;
        }

        return false;
    }

    public static String getCurDate() {
        // Fixed-width digit fields joined by an underscore, so strings made at different times
        // sort in time order.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH);
        return df.format(new Date());
    }
}
