/*
 * Dialog for picking a start date and a time with seconds, which builds the list of download time
 * strings from that start to nine minutes later and hands it to the host activity. onCreateDialog
 * casts the host to HistoryDatePickerFragment.HistoryDateListener, so only an activity
 * implementing that interface, such as HistoryDetailActivity, can show it. The helper methods walk
 * a view tree for NumberPicker widgets and give each one a fixed width and side margins.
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

import androidx.fragment.app.DialogFragment;

import com.ikovac.timepickerwithseconds.TimePicker;
import com.velrevan.qhweishi.R;
import com.velrevan.qhweishi.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class HistoryLongPickerFragment extends DialogFragment {

    private HistoryDatePickerFragment.HistoryDateListener mDateListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        View v = LayoutInflater.from(getActivity()).inflate(R.layout.history_dialog_date_long, null);

        //宿主 Activity 实现了 HistoryDateListener 接口
        mDateListener = (HistoryDatePickerFragment.HistoryDateListener) getActivity();
        // The cast above throws ClassCastException when the hosting activity does not implement
        // the listener.
        final DatePicker startDatePicker = v.findViewById(R.id.history_picker_start_long);
        final TimePicker startTimePicker = v.findViewById(R.id.history_time_start_long);
        // In 24-hour mode getCurrentHour returns 0–23, the same range as Calendar.HOUR_OF_DAY used
        // for the end time.
        startTimePicker.setIs24HourView(true);

        return new AlertDialog.Builder(getActivity())
                .setTitle("请选择起始时间")
                .setView(v)
                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int startYear = startDatePicker.getYear();
                        // DatePicker months are 0-based, as Calendar.set expects, so the value is
                        // passed on unchanged.
                        int startMonth = startDatePicker.getMonth();
                        int startDay = startDatePicker.getDayOfMonth();

                        int startHour = startTimePicker.getCurrentHour();
                        int startMinute = startTimePicker.getCurrentMinute();
                        int startSecond = startTimePicker.getCurrentSeconds();

                        //构造结束时间：起始时间后9分钟

                        Calendar endTime = Calendar.getInstance();
                        // Calendar carries the overflow: a start of 23:55:00 plus nine minutes
                        // gives 00:04:00 on the next day. Only the end's hour, minute and second
                        // are passed on, not its date.
                        endTime.set(startYear, startMonth, startDay, startHour, startMinute, startSecond);
                        endTime.add(Calendar.MINUTE, 9);

                        List<String> downloadTime = TimeUtils.getDownloadTime(startYear,
                                startMonth,
                                startDay,
                                startHour,
                                startMinute,
                                startSecond,
                                endTime.get(Calendar.HOUR_OF_DAY),
                                endTime.get(Calendar.MINUTE),
                                endTime.get(Calendar.SECOND));

                        System.out.println("得到的时间："+downloadTime);
                        // The host's sendContent reverses this list and inserts each time that is
                        // not already stored.
                        mDateListener.sendContent(downloadTime);
                    }})
                .setNegativeButton("取消",null)
                .create();
    }


    /**
     * 设置日期选择器样式
     */
    private void resizePicker(FrameLayout frameLayout) {

        // Gives every NumberPicker found in the layout the fixed size set by resizeNumberPicker.
        List<NumberPicker> npList = findNumberPicker(frameLayout);
        for (NumberPicker np : npList) {
            resizeNumberPicker(np);
        }
    }

    /**
     * 将NumberPickers从指定视图中取出
     */
    private List<NumberPicker> findNumberPicker(ViewGroup viewGroup) {

        // Collects NumberPicker children at this level and descends into LinearLayout children.
        // The first nested layout that yields any pickers is returned at once in place of the list
        // built so far. A null group gives an empty list.
        List<NumberPicker> npList = new ArrayList<NumberPicker>();
        View child = null;
        if (viewGroup != null) {
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                child = viewGroup.getChildAt(i);
                if (child instanceof NumberPicker) {
                    npList.add((NumberPicker) child);
                }
                else if (child instanceof LinearLayout) {
                    List<NumberPicker> result = findNumberPicker((ViewGroup) child);
                    if (result.size() > 0) {
                        return result;
                    }
                }
            }
        }
        return npList;
    }

    /**
     * 调整NumberPickers大小
     */
    private void resizeNumberPicker(NumberPicker np) {
        // LayoutParams sizes are in pixels: each picker is 100 px wide, wraps its height and has
        // 10 px margins on the left and right.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(100,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 0, 10, 0);
        np.setLayoutParams(params);
    }

    /**
     * Callback that receives the list of picked time strings.
     */
    public interface HistoryDateListener {
        void sendContent(List<String> times);
    }
}
