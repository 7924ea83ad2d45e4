// Stand-in for TimePicker with seconds (com.ikovac.timepickerwithseconds): hour, minute and second wheels
// (plus AM/PM outside 24-hour view), starting at the current time.
package com.ikovac.timepickerwithseconds;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;
import java.util.Locale;

/**
 * Unlike the library's picker, this one has no setters for hour, minute or second and no
 * time-change listener, so the wheels start at the current time and can only be read back through
 * the getters.
 */
public class TimePicker extends FrameLayout {
    private final NumberPicker mHour, mMinute, mSecond, mAmPm;
    private boolean mIs24HourView = true;

    public TimePicker(Context context) {
        this(context, null);
    }

    public TimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout row = new LinearLayout(context);
        Calendar now = Calendar.getInstance();
        mHour = wheel(row, 23, now.get(Calendar.HOUR_OF_DAY));
        mMinute = wheel(row, 59, now.get(Calendar.MINUTE));
        mSecond = wheel(row, 59, now.get(Calendar.SECOND));
        mAmPm = wheel(row, 1, 0);
        mAmPm.setDisplayedValues(new String[]{"AM", "PM"});
        addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setIs24HourView(false);
    }

    private NumberPicker wheel(LinearLayout row, int max, int value) {
        NumberPicker picker = new NumberPicker(getContext());
        picker.setMinValue(0);
        picker.setMaxValue(max);
        picker.setValue(value);
        picker.setFormatter(v -> String.format(Locale.US, "%02d", v));
        row.addView(picker);
        return picker;
    }

    /** Switches between 0-23 hours and 1-12 with AM/PM, keeping the time. */
    public void setIs24HourView(Boolean is24HourView) {
        int hour = getCurrentHour();
        mIs24HourView = is24HourView;
        mAmPm.setVisibility(is24HourView ? GONE : VISIBLE);
        mHour.setMinValue(is24HourView ? 0 : 1);
        mHour.setMaxValue(is24HourView ? 23 : 12);
        mHour.setValue(is24HourView ? hour : (hour + 11) % 12 + 1);
        mAmPm.setValue(hour / 12);
    }

    /** Hour of day, 0 to 23. */
    public Integer getCurrentHour() {
        int hour = mHour.getValue();
        return mIs24HourView ? hour : hour % 12 + 12 * mAmPm.getValue();
    }

    public Integer getCurrentMinute() {
        return mMinute.getValue();
    }

    public Integer getCurrentSeconds() {
        return mSecond.getValue();
    }
}
