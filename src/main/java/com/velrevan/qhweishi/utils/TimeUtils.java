package com.velrevan.qhweishi.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Times as the app sends and stores them, all in "yyyy-MM-dd HH:mm:ss" (FORMAT).
 */
public class TimeUtils {
    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";
    // 服务器返回的时间，如视频的 startTime
    private static final String SERVER_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    // 历史视频列表显示的时间
    private static final String SHOW_FORMAT = "yyyy年MM月dd日 HH:mm:ss";

    /**
     * Today at 00:00:00, the start of the default range that lists and charts load.
     */
    public static String getStartTime() {
        Calendar calendar = Calendar.getInstance();
        return getStartTime(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Today at 23:59:59, the end of the default range.
     */
    public static String getEndTime() {
        Calendar calendar = Calendar.getInstance();
        return getEndTime(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * The given day at 00:00:00. The month is zero-based, as DatePicker and Calendar give it.
     */
    public static String getStartTime(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day, 0, 0, 0);
        return format(calendar, FORMAT);
    }

    /**
     * The given day at 23:59:59, so a range that ends on it takes in the whole day. The month is
     * zero-based.
     */
    public static String getEndTime(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day, 23, 59, 59);
        return format(calendar, FORMAT);
    }

    /**
     * One time a minute from the start to the end on the given day, both ends included, so equal
     * start and end give one time. The month is zero-based. An end earlier than the start (a range
     * that runs past midnight) falls on the next day.
     */
    public static List<String> getDownloadTime(int year, int month, int day,
                                               int hour, int minute, int second,
                                               int endHour, int endMinute, int endSecond) {
        Calendar start = Calendar.getInstance();
        start.clear();
        start.set(year, month, day, hour, minute, second);
        Calendar end = (Calendar) start.clone();
        end.set(Calendar.HOUR_OF_DAY, endHour);
        end.set(Calendar.MINUTE, endMinute);
        end.set(Calendar.SECOND, endSecond);
        if (end.before(start)) {
            end.add(Calendar.DAY_OF_MONTH, 1);
        }
        List<String> times = new ArrayList<>();
        while (!start.after(end)) {
            times.add(format(start, FORMAT));
            start.add(Calendar.MINUTE, 1);
        }
        return times;
    }

    /**
     * A server time "yyyy-MM-dd'T'HH:mm:ss" in the stored form, e.g. "2024-05-01T08:30:00" gives
     * "2024-05-01 08:30:00"; the video table keys downloads by it.
     */
    public static String timeReverse(String time) {
        return convert(time, SERVER_FORMAT, FORMAT);
    }

    /**
     * A stored time as a history row shows it, e.g. "2024-05-01 08:30:00" gives
     * "2024年05月01日 08:30:00".
     */
    public static String downloadTimeTrans(String time) {
        return convert(time, FORMAT, SHOW_FORMAT);
    }

    private static String convert(String time, String from, String to) {
        try {
            return new SimpleDateFormat(to, Locale.CHINA).format(new SimpleDateFormat(from, Locale.CHINA).parse(time));
        } catch (ParseException e) {
            throw new IllegalArgumentException("时间格式错误：" + time, e);
        }
    }

    private static String format(Calendar calendar, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(calendar.getTime());
    }
}
