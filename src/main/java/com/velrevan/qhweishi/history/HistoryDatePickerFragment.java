/*
 * Shows a dialog with a date picker and a time picker that includes seconds. When the user
 * confirms, it turns the picked moment into a list of strings through TimeUtils.getDownloadTime
 * and hands the list to the host activity through HistoryDateListener. The host activity must
 * implement that interface, because the dialog casts getActivity() to it. Cancel only dismisses
 * the dialog.
 */
package com.velrevan.qhweishi.history;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.ikovac.timepickerwithseconds.TimePicker;
import com.velrevan.qhweishi.R;
import com.velrevan.qhweishi.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class HistoryDatePickerFragment extends DialogFragment {

    private HistoryDateListener mDateListener;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity())
                .inflate(R.layout.history_dialog_date, null);
        // The cast throws ClassCastException if the host activity does not implement
        // HistoryDateListener. Doing it here re-reads the activity each time the dialog is built.
        mDateListener = (HistoryDateListener) getActivity();
        final DatePicker startDatePicker = view.findViewById(R.id.history_picker_start);
        final TimePicker startTimePicker = view.findViewById(R.id.history_time_start);
        // In 24-hour view getCurrentHour returns 0 to 23, so no AM/PM handling is needed before
        // the hour goes to getDownloadTime.
        startTimePicker.setIs24HourView(true);
        return new AlertDialog.Builder(getActivity())
                .setTitle("请选择起始时间")
                .setView(view)
                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int startYear = startDatePicker.getYear();
                        // DatePicker months are zero-based (0 is January) and are passed on
                        // unchanged, so getDownloadTime receives the zero-based month.
                        int startMonth = startDatePicker.getMonth();
                        int startDay = startDatePicker.getDayOfMonth();
                        int startHour = startTimePicker.getCurrentHour();
                        int startMinute = startTimePicker.getCurrentMinute();
                        int startSeconds = startTimePicker.getCurrentSeconds();
                        // The end time simply copies the start time, so both ends get the same
                        // clock value: picking 14:05:30 sends 14:05:30 as the end as well.
                        int endHour = startHour;
                        int endMinute = startMinute;
                        int endSeconds = startSeconds;
                        List<String> sendTime = TimeUtils.getDownloadTime(startYear, startMonth, startDay,
                                startHour, startMinute, startSeconds,
                                endHour, endMinute, endSeconds);
                        mDateListener.sendContent(sendTime);
                    }
                })
                .setNegativeButton("取消", null)
                .create();
    }

    private void resizePicker(FrameLayout tp) {
        List<NumberPicker> npList = findNumberPicker(tp);
        for(NumberPicker np : npList){
            resizeNumberPicker(np);
        }
    }

    /**
     * 得到viewGroup里面的numberpicker组件
     * @param viewGroup
     */
    private List<NumberPicker> findNumberPicker(ViewGroup viewGroup){
        List<NumberPicker> npList = new ArrayList<>();
        View child = null;
        if(null != viewGroup){
            for(int i= 0; i<viewGroup.getChildCount(); i++){
                child = viewGroup.getChildAt(i);
                if(child instanceof NumberPicker){
                    npList.add((NumberPicker)child);
                }
                else if(child instanceof LinearLayout){
                    List<NumberPicker> result = findNumberPicker((ViewGroup)child);
                    if(result.size()>0){
                        return result;
                    }
                }
            }
        }
        return npList;
    }

    /**
     * 调整numberpicker大小
     */
    private void resizeNumberPicker(NumberPicker np){
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(100, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 0, 10, 0);
        np.setLayoutParams(params);
    }

    /**
     * Lets the dialog return the built strings to any host activity without knowing its class;
     * sendContent is called once per confirm.
     */
    public interface HistoryDateListener {
        void sendContent(List<String> content);
    }
}
