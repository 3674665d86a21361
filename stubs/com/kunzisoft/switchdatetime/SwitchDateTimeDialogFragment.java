// Stand-in for the SwitchDateTime library (not served here): a dialog with the platform
// DatePicker and TimePicker; tapping the header switches between them. Reports the chosen date.
package com.kunzisoft.switchdatetime;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Builds an AlertDialog whose view stacks a header, a platform DatePicker and a TimePicker, with
 * only one picker visible at a time. The header shows the picked month-day and time and refreshes
 * on each picker change. The pickers start at the default date, or now, clamped to the minimum and
 * maximum. readDate rebuilds the date from both pickers with seconds zeroed and clamps it again,
 * so both buttons report a date inside the bounds. Listeners and bounds are plain fields, so they
 * must be set before the dialog is created.
 */
public class SwitchDateTimeDialogFragment extends DialogFragment {
    private static final String ARG_TITLE = "title", ARG_POSITIVE = "positive", ARG_NEGATIVE = "negative";

    public interface OnButtonClickListener {
        void onPositiveButtonClick(Date date);

        void onNegativeButtonClick(Date date);
    }

    /** Thrown when the month-and-day format holds more than day and month fields. */
    public static class SimpleDateMonthAndDayFormatException extends Exception {
        SimpleDateMonthAndDayFormatException(String message) {
            super(message);
        }
    }

    private Date mMinDate, mMaxDate, mDefaultDate;
    private boolean mStartAtCalendar, mIs24Hours;
    private SimpleDateFormat mMonthDayFormat = new SimpleDateFormat("MMMM dd", Locale.getDefault());
    private OnButtonClickListener mListener;

    public static SwitchDateTimeDialogFragment newInstance(String title, String positiveButton, String negativeButton) {
        SwitchDateTimeDialogFragment fragment = new SwitchDateTimeDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_POSITIVE, positiveButton);
        args.putString(ARG_NEGATIVE, negativeButton);
        fragment.setArguments(args);
        return fragment;
    }

    /** Opens on the date picker instead of the time picker. */
    public void startAtCalendarView() {
        mStartAtCalendar = true;
    }

    public void set24HoursMode(boolean is24Hours) {
        mIs24Hours = is24Hours;
    }

    public void setMinimumDateTime(Date date) {
        mMinDate = date;
    }

    public void setMaximumDateTime(Date date) {
        mMaxDate = date;
    }

    public void setDefaultDateTime(Date date) {
        mDefaultDate = date;
    }

    /** Format of the date in the header; only day and month fields are allowed. */
    public void setSimpleDateMonthAndDayFormat(SimpleDateFormat format) throws SimpleDateMonthAndDayFormatException {
        if (!format.toPattern().replaceAll("'[^']*'", "").matches("[dM\\s.,/-]*")) {
            throw new SimpleDateMonthAndDayFormatException("Only day and month fields are allowed: " + format.toPattern());
        }
        mMonthDayFormat = format;
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        mListener = listener;
    }

    @SuppressWarnings("deprecation")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(clamp(mDefaultDate != null ? mDefaultDate : new Date()));

        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView header = new TextView(requireContext());
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        header.setPadding(pad, pad, pad, pad);
        header.setTextSize(20);
        DatePicker datePicker = new DatePicker(requireContext());
        if (mMinDate != null) {
            datePicker.setMinDate(mMinDate.getTime());
        }
        if (mMaxDate != null && (mMinDate == null || !mMaxDate.before(mMinDate))) {
            datePicker.setMaxDate(mMaxDate.getTime());
        }
        TimePicker timePicker = new TimePicker(requireContext());
        timePicker.setIs24HourView(mIs24Hours);
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        layout.addView(header);
        layout.addView(datePicker);
        layout.addView(timePicker);
        datePicker.setVisibility(mStartAtCalendar ? View.VISIBLE : View.GONE);
        timePicker.setVisibility(mStartAtCalendar ? View.GONE : View.VISIBLE);

        Runnable updateHeader = () -> header.setText(String.format(Locale.getDefault(), "%s  %s",
                mMonthDayFormat.format(readDate(datePicker, timePicker)),
                new SimpleDateFormat(mIs24Hours ? "HH:mm" : "hh:mm a", Locale.getDefault())
                        .format(readDate(datePicker, timePicker))));
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), (view, y, m, d) -> updateHeader.run());
        timePicker.setOnTimeChangedListener((view, h, m) -> updateHeader.run());
        updateHeader.run();
        // The header switches between the date and the time picker.
        header.setOnClickListener(v -> {
            boolean showDate = datePicker.getVisibility() != View.VISIBLE;
            datePicker.setVisibility(showDate ? View.VISIBLE : View.GONE);
            timePicker.setVisibility(showDate ? View.GONE : View.VISIBLE);
        });

        return new AlertDialog.Builder(requireContext())
                .setTitle(args.getString(ARG_TITLE))
                .setView(layout)
                .setPositiveButton(args.getString(ARG_POSITIVE), (d, w) -> {
                    if (mListener != null) {
                        mListener.onPositiveButtonClick(readDate(datePicker, timePicker));
                    }
                })
                .setNegativeButton(args.getString(ARG_NEGATIVE), (d, w) -> {
                    if (mListener != null) {
                        mListener.onNegativeButtonClick(readDate(datePicker, timePicker));
                    }
                })
                .create();
    }

    @SuppressWarnings("deprecation")
    private Date readDate(DatePicker datePicker, TimePicker timePicker) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                timePicker.getCurrentHour(), timePicker.getCurrentMinute());
        return clamp(calendar.getTime());
    }

    private Date clamp(Date date) {
        if (mMinDate != null && date.before(mMinDate)) {
            return mMinDate;
        }
        if (mMaxDate != null && date.after(mMaxDate)) {
            return mMaxDate;
        }
        return date;
    }
}
