/*
 * Shows two date pickers in an alert dialog. On confirm, TimeUtils turns the start day into the
 * start of that day and the end day into the end of that day, and both strings go to the listener
 * given at construction. Cancel just closes the dialog without calling the listener.
 */
package com.velrevan.qhweishi.event;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.velrevan.qhweishi.R;
import com.velrevan.qhweishi.utils.TimeUtils;

/**
 * Dialog that picks a start day and an end day and hands back the range from the start of the
 * first day to the end of the last.
 */
public class DatePickerFragment extends DialogFragment {

    /**
     * Receives the chosen range; it is never null-checked, so the constructor must get a real
     * listener.
     */
    private EventDateListener mDateListener;

    public DatePickerFragment(EventDateListener listener) {
        mDateListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Inflated with no parent because AlertDialog.Builder.setView attaches the view itself.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_event_date, null);
        final DatePicker startPicker = view.findViewById(R.id.event_date_start);
        final DatePicker endPicker = view.findViewById(R.id.event_date_end);
        return new AlertDialog.Builder(getActivity())
                .setTitle("请选择日期范围")
                .setView(view)
                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // DatePicker months are zero-based.
                        String startTime = TimeUtils.getStartTime(startPicker.getYear(), startPicker.getMonth(), startPicker.getDayOfMonth());
                        // The end is not checked against the start, so an end day before the start
                        // day is passed on as it is.
                        String endTime = TimeUtils.getEndTime(endPicker.getYear(), endPicker.getMonth(), endPicker.getDayOfMonth());
                        // Called only from the confirm button, once per confirm.
                        mDateListener.sendContent(startTime, endTime);
                    }
                })
                .setNegativeButton("取消", null)
                .create();
    }

    public interface EventDateListener {
        void sendContent(String startTime, String endTime);
    }
}
