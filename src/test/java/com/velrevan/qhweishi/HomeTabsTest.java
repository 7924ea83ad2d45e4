/*
 * Checks the home screen's three tabs, the dashboard counts with its month chart, the monitor list
 * and the alarm list, against the test server's data, computing most expected values from that
 * data rather than fixing them. Helpers pick labels in filter popups and date ranges in the range
 * dialog, start pull-to-refresh through SwipeRefreshLayout's private listener field, lay a
 * RecyclerView out tall enough to bind every row and read one text column from it. Tests that
 * change the server's events do so inside synchronized (server) and restore them in finally.
 * Several helpers are package-visible and static, so other tests can use them.
 */
package com.velrevan.qhweishi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.data.Entry;
import com.velrevan.qhweishi.base.ConfigFile;
import com.velrevan.qhweishi.entity.lab.HiManageLab;
import com.velrevan.qhweishi.entity.lab.UserLab;
import com.velrevan.qhweishi.homepage.VHomePageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import cn.hutool.json.JSONObject;

/** The home's dashboard, monitor list and alarm list, with the list filters. */
public class HomeTabsTest extends AppTest {

    @Test
    public void homeTabsShowServerData() throws Exception {
        // Drops the cached camera managers so camera connections begin afresh for this home
        // screen.
        HiManageLab.clearInstance();
        VHomePageActivity home = home(loginResponse("admin", "admin123"));
        String today = LocalDate.now() + " ";
        // Today's events bound the dashboard counts and the alarm list's default range.
        List<JSONObject> todays = events(today + "00:00:00", today + "23:59:59", e -> true);

        TextView sum = home.findViewById(R.id.home_sum);
        waitUntil(() -> sum.length() > 0);
        assertEquals(String.valueOf(todays.size()), sum.getText().toString());
        // The unchecked count is the number of today's events with status 0.
        assertEquals(String.valueOf(todays.stream().filter(e -> e.getInt("status") == 0).count()), text(home, R.id.home_uncheck));
        assertEquals(String.valueOf(server.data().getJSONArray("bridges").size()), text(home, R.id.home_sensor_total));
        assertEquals(String.valueOf(server.data().getJSONArray("devices").size()), text(home, R.id.home_sensor_wrong));
        HorizontalBarChart chart = home.findViewById(R.id.home_chart);
        // bars() gives null until the chart is drawn in ascending order, so this waits for the
        // current month's top five.
        waitUntil(() -> monthTop(YearMonth.now()).equals(bars(chart)));
        assertTrue(bars(chart).size() > 0);
        home.findViewById(R.id.home_spinner).performClick();
        AlertDialog months = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The month picker lists January through the current month, so its length equals the month
        // number.
        assertEquals(LocalDate.now().getMonthValue(), months.getListView().getCount());
        // Item 0 is January; the chart must then show January's top five.
        shadowOf(months).clickOnItem(0);
        waitUntil(() -> monthTop(YearMonth.of(LocalDate.now().getYear(), 1)).equals(bars(chart)));

        home.findViewById(R.id.v_home_radio_monitor).performClick();
        RecyclerView monitor = home.findViewById(R.id.monitor_recycler);
        waitUntil(() -> monitor.getAdapter() != null && monitor.getAdapter().getItemCount() == 3);
        assertEquals(Arrays.asList("湟水河大桥", "北川河桥", "格尔木立交桥"), column(monitor, R.id.item_monitor_bridge));
        assertEquals(Arrays.asList("布防", "离线", "撤防"), column(monitor, R.id.monitor_bridge_status));
        for (String camera : new String[]{"SSAA-100001-ABCDE", "SSAA-100002-BCDEF", "SSAA-100003-CDEFG"}) {
            waitUntil(() -> HiManageLab.getInstance(camera).getHiCamera().getConnectState() == 4);
        }
        // Picking 格库线 as the railway leaves only 格尔木立交桥.
        pick(home.findViewById(R.id.monitor_railway_text), "格库线");
        assertEquals(Collections.singletonList("格尔木立交桥"), column(monitor, R.id.item_monitor_bridge));

        home.findViewById(R.id.v_home_radio_alarm).performClick();
        RecyclerView alarms = home.findViewById(R.id.alarm_recycler);
        // The alarm list opens on today's events, compared as sorted codes.
        waitUntil(() -> alarms.getAdapter() != null && codes(alarms).equals(codes(todays)));
        home.findViewById(R.id.alarm_time_text).performClick();
        idle(0);
        AlertDialog range = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Forty-five days back, so the range is wider than today alone, which the next assertion
        // checks.
        LocalDate now = LocalDate.now(), from = now.minusDays(45);
        ((DatePicker) range.findViewById(R.id.event_date_start)).updateDate(from.getYear(), from.getMonthValue() - 1, from.getDayOfMonth());
        // The host's clock starts at 1970, so the end picker is set to today as a device shows it.
        ((DatePicker) range.findViewById(R.id.event_date_end)).updateDate(now.getYear(), now.getMonthValue() - 1, now.getDayOfMonth());
        range.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        List<JSONObject> ranged = events(from + " 00:00:00", today + "23:59:59", e -> true);
        assertTrue(ranged.size() > todays.size());
        waitUntil(() -> codes(alarms).equals(codes(ranged)));
        pick(home.findViewById(R.id.alarm_code_text), "QH-003");
        // Picking QH-003 keeps only events whose bridgeId is 3, within the picked range.
        assertEquals(codes(events(from + " 00:00:00", today + "23:59:59", e -> e.getInt("bridgeId") == 3)), codes(alarms));

        // Pull to refresh reloads the picked range: a status changed on the server shows.
        JSONObject first = ranged.get(0);
        // Flips status: 99 becomes 1, anything else becomes 99; the row must then read 已查看 for 1
        // or 已完成 for 99.
        int status = first.getInt("status");
        try {
            // The change is made under the server's lock, so it is not seen halfway through an
            // answer.
            synchronized (server) {
                first.set("status", status == 99 ? 1 : 99);
            }
            SwipeRefreshLayout swipe = home.findViewById(R.id.alarm_swipe_refresh);
            // Calls the private refresh listener directly, as pull() does but without showing the
            // spinner first.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
            waitUntil(() -> codes(alarms).equals(codes(ranged)) && column(alarms, R.id.item_alarm_status)
                    .get(column(alarms, R.id.item_alarm_code).indexOf("编号:" + first.getStr("code"))).equals(status == 99 ? "已查看" : "已完成"));
        } finally {
            // The original status goes back even when the wait fails, so later tests see the same
            // data.
            synchronized (server) {
                first.set("status", status);
            }
        }
    }

    /** Bridge status comes from its last model 66/76 device, overruled by a lifted defence; each label picks its code. */
    @Test
    public void monitorStatusFiltersPickTheBridgesOfTheirCode() throws Exception {
        VHomePageActivity home = home(loginResponse("admin", "admin123"));
        home.findViewById(R.id.v_home_radio_monitor).performClick();
        RecyclerView monitor = home.findViewById(R.id.monitor_recycler);
        waitUntil(() -> monitor.getAdapter() != null && monitor.getAdapter().getItemCount() == 3);
        // Each status label must leave exactly one bridge, named beside it.
        String[][] picks = {{"布防", "湟水河大桥"}, {"撤防", "格尔木立交桥"}, {"离线", "北川河桥"}};
        for (String[] p : picks) {
            pick(home.findViewById(R.id.monitor_status_text), p[0]);
            assertEquals(p[0], Collections.singletonList(p[1]), column(monitor, R.id.item_monitor_bridge));
        }
        pick(home.findViewById(R.id.monitor_alarm_text), "报警");
        // 报警 leaves no bridge; 正常 leaves only 湟水河大桥.
        assertEquals(Collections.emptyList(), column(monitor, R.id.item_monitor_bridge));
        pick(home.findViewById(R.id.monitor_alarm_text), "正常");
        assertEquals(Collections.singletonList("湟水河大桥"), column(monitor, R.id.item_monitor_bridge));
        pick(home.findViewById(R.id.monitor_code_text), "QH-002");
        assertEquals(Collections.singletonList("北川河桥"), column(monitor, R.id.item_monitor_bridge));
    }

    /** Alarm status labels pick status codes 0, 1 and 99; the handler filter also picks events nobody handled. */
    @Test
    public void alarmFiltersPickStatusAndHandler() throws Exception {
        VHomePageActivity home = home(loginResponse("admin", "admin123"));
        home.findViewById(R.id.v_home_radio_alarm).performClick();
        RecyclerView alarms = home.findViewById(R.id.alarm_recycler);
        String today = LocalDate.now() + " ";
        List<JSONObject> todays = events(today + "00:00:00", today + "23:59:59", e -> true);
        waitUntil(() -> alarms.getAdapter() != null && codes(alarms).equals(codes(todays)));
        // Waits for the second load so it cannot replace the list after a filter has been applied.
        idle(500); // the start's second load (onResume's) lands too
        Object[][] picks = {{"未查看", 0}, {"已查看", 1}, {"已完成", 99}};
        for (Object[] p : picks) {
            pick(home.findViewById(R.id.alarm_status_text), (String) p[0]);
            // getInt gives an Integer, and equals compares it with the boxed code from the table.
            List<String> expected = codes(events(today + "00:00:00", today + "23:59:59", e -> e.getInt("status").equals(p[1])));
            assertEquals((String) p[0], expected, codes(alarms));
        }
        // The handler label "null" must pick the events whose handledBy is absent.
        pick(home.findViewById(R.id.alarm_user_text), "null");
        assertEquals(codes(events(today + "00:00:00", today + "23:59:59", e -> e.getStr("handledBy") == null)), codes(alarms));
    }

    /** An alarm at noon on a month's last day counts in that month's chart. */
    @Test
    public void monthChartCountsItsLastDay() throws Exception {
        // The previous month, or the current one in January, so the month is always in the
        // picker's January-to-now list.
        YearMonth month = YearMonth.now().getMonthValue() > 1 ? YearMonth.now().minusMonths(1) : YearMonth.now();
        JSONObject late;
        synchronized (server) {
            // Copies the first event with a new id and code and an alarm time of noon on the
            // month's last day.
            late = new JSONObject(server.data().getJSONArray("events").getJSONObject(0)).set("id", 99001).set("code", "LAST-DAY")
                    .set("alarmTime", month.atEndOfMonth() + " 12:00:00");
            server.data().getJSONArray("events").add(late);
        }
        try {
            VHomePageActivity home = home(loginResponse("admin", "admin123"));
            HorizontalBarChart chart = home.findViewById(R.id.home_chart);
            waitUntil(() -> monthTop(YearMonth.now()).equals(bars(chart)));
            home.findViewById(R.id.home_spinner).performClick();
            // Picker items start at January, so a month's item index is its number minus one.
            shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(month.getMonthValue() - 1);
            waitUntil(() -> monthTop(month).equals(bars(chart)));
        } finally {
            synchronized (server) {
                // Removes the added event even when the wait fails.
                server.data().getJSONArray("events").remove(late);
            }
        }
    }

    /** The counts show even when the month's chart cannot be loaded. */
    @Test
    public void dashboardCountsShowWithoutTheChart() throws Exception {
        // Points the chart's request at port 1 on localhost, where nothing answers, so only the
        // chart load fails.
        ConfigFile.BRIDGE_STAT = "https://127.0.0.1:1/api/event/stat/dept/bridge";
        VHomePageActivity home = home(loginResponse("admin", "admin123"));
        waitUntil(() -> text(home, R.id.home_sensor_total).equals(String.valueOf(server.data().getJSONArray("bridges").size())));
    }

    /** The false-report label picks status 10; a picked range stays when the screen comes back from an event. */
    @Test
    public void alarmFalseReportsAndRangeAfterReturn() throws Exception {
        UserLab.clearUser();
        ActivityController<VHomePageActivity> c = Robolectric.buildActivity(VHomePageActivity.class,
                VHomePageActivity.newIntent(RuntimeEnvironment.getApplication(), loginResponse("admin", "admin123"))).setup();
        VHomePageActivity home = c.get();
        home.findViewById(R.id.v_home_radio_alarm).performClick();
        RecyclerView alarms = home.findViewById(R.id.alarm_recycler);
        String today = LocalDate.now() + " ";
        waitUntil(() -> alarms.getAdapter() != null && codes(alarms).equals(codes(events(today + "00:00:00", today + "23:59:59", e -> true))));
        idle(500); // the start's second load (onResume's) lands too
        // 误报 must leave only EV-1004, the one event with status 10.
        pick(home.findViewById(R.id.alarm_status_text), "误报");
        assertEquals(Collections.singletonList("EV-1004"), codes(alarms));

        LocalDate from = LocalDate.now().minusDays(45);
        pickRange(home, from);
        List<String> ranged = codes(events(from + " 00:00:00", today + "23:59:59", e -> true));
        waitUntil(() -> codes(alarms).equals(ranged));
        // Cycles the activity as when coming back from another screen; after the refresh ends, the
        // list must still hold the picked range.
        c.pause().stop().restart().start().resume();
        SwipeRefreshLayout swipe = home.findViewById(R.id.alarm_swipe_refresh);
        waitUntil(() -> !swipe.isRefreshing());
        assertEquals(ranged, codes(alarms));
    }

    /** With the server gone, a pull on the monitor or alarm list stops its spinner and says so. */
    @Test
    public void refreshWithoutServerStopsAndSaysSo() throws Exception {
        VHomePageActivity home = home(loginResponse("admin", "admin123"));
        home.findViewById(R.id.v_home_radio_alarm).performClick();
        RecyclerView monitor = home.findViewById(R.id.monitor_recycler), alarms = home.findViewById(R.id.alarm_recycler);
        waitUntil(() -> monitor.getAdapter() != null && alarms.getAdapter() != null);
        // Stops the server only after both lists have adapters, so each pull is the request that
        // fails.
        server.stop();
        for (int id : new int[]{R.id.monitor_swipe_refresh, R.id.alarm_swipe_refresh}) {
            // Resetting the toasts makes the check below read only this pull's message.
            ShadowToast.reset();
            SwipeRefreshLayout swipe = home.findViewById(id);
            pull(swipe);
            waitUntil(() -> !swipe.isRefreshing());
            assertEquals("网络异常！", ShadowToast.getTextOfLatestToast());
        }
    }

    /** Leaving the home while the monitor list still reloads ends its load without a crash. */
    @Test
    public void leavingWhileTheMonitorListLoads() throws Exception {
        // A Vector, because the handler may add from any thread.
        List<Throwable> crashes = new Vector<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Background-thread crashes reach the default handler and are collected, so the test can
        // assert there were none.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            UserLab.clearUser();
            ActivityController<VHomePageActivity> c = Robolectric.buildActivity(VHomePageActivity.class,
                    VHomePageActivity.newIntent(RuntimeEnvironment.getApplication(), loginResponse("admin", "admin123"))).setup();
            RecyclerView monitor = c.get().findViewById(R.id.monitor_recycler);
            waitUntil(() -> monitor.getAdapter() != null);
            SwipeRefreshLayout swipe = c.get().findViewById(R.id.monitor_swipe_refresh);
            synchronized (server) {
                // The server answers nothing while it is held, so the home is left before the list arrives.
                pull(swipe);
                // The activity is destroyed while the server's lock is still held, before the list
                // can arrive.
                c.pause().stop().destroy();
            }
            // Waits until no thread has a MonitorFragment frame, meaning the load has ended.
            waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t ->
                    Arrays.toString(t.getStackTrace()).contains("MonitorFragment")));
            assertEquals(Collections.emptyList(), crashes);
        } finally {
            // Puts back the earlier handler so other tests keep their crash reporting.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    /** Picks the range from the day given to today in the date dialog of the screen's event list. */
    static void pickRange(Activity screen, LocalDate from) {
        // Opens the range dialog; the idle lets it show before it is read.
        screen.findViewById(R.id.alarm_time_text).performClick();
        idle(0);
        AlertDialog range = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        LocalDate now = LocalDate.now();
        ((DatePicker) range.findViewById(R.id.event_date_start)).updateDate(from.getYear(), from.getMonthValue() - 1, from.getDayOfMonth());
        ((DatePicker) range.findViewById(R.id.event_date_end)).updateDate(now.getYear(), now.getMonthValue() - 1, now.getDayOfMonth());
        // Confirms with the positive button; the list reloads for the new range after this
        // returns.
        range.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Pulls the list to refresh as a finger does: the spinner shows, then its listener runs. */
    static void pull(SwipeRefreshLayout swipe) throws Exception {
        // setRefreshing(true) shows the spinner but does not call the listener, so the listener is
        // fetched from the private mListener field and called.
        swipe.setRefreshing(true);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    static VHomePageActivity home(String login) {
        // Clears the stored user first so the login passed in is used.
        UserLab.clearUser();
        return Robolectric.buildActivity(VHomePageActivity.class,
                VHomePageActivity.newIntent(RuntimeEnvironment.getApplication(), login)).setup().get();
    }

    /** Taps the filter, checks the label in its popup and confirms. */
    static void pick(View filter, String label) {
        filter.performClick();
        // The latest popup must be the filter's; its content's first child is a panel whose second
        // child is the list and whose third confirms.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ViewGroup panel = (ViewGroup) ((ViewGroup) popup.getContentView()).getChildAt(0);
        ListView list = (ListView) panel.getChildAt(1);
        int at = -1;
        // Keeps the last index whose item equals the label; -1 fails the assertion, which is
        // labelled with the label.
        for (int i = 0; i < list.getCount(); i++) {
            at = label.equals(list.getItemAtPosition(i)) ? i : at;
        }
        assertTrue(label, at >= 0);
        list.setItemChecked(at, true);
        panel.getChildAt(2).performClick();
        idle(0);
    }

    /** The text of the view with the id in every row of the list, laid out whole. */
    static List<String> column(RecyclerView list, int id) {
        // Laying out first makes the RecyclerView bind every row before the texts are read.
        layout(list);
        List<String> l = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            l.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return l;
    }

    /** Lays the list out tall enough to hold all its rows. */
    static void layout(View list) {
        // Exact 1000 by 40000 px, tall enough that no row stays unbound.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 40000);
    }

    private static List<String> codes(RecyclerView alarms) {
        // Cuts off the 编号: prefix (three characters) and sorts, so row order does not matter.
        return column(alarms, R.id.item_alarm_code).stream().map(s -> s.substring(3)).sorted().collect(Collectors.toList());
    }

    private static List<String> codes(List<JSONObject> events) {
        return events.stream().map(e -> e.getStr("code")).sorted().collect(Collectors.toList());
    }

    /** The server's events with an alarm time in [from, to] that pass the test. */
    private List<JSONObject> events(String from, String to, Predicate<JSONObject> test) {
        // The yyyy-MM-dd HH:mm:ss form has a fixed width, so string comparison orders times
        // correctly; both ends are included.
        synchronized (server) {
            return server.data().getJSONArray("events").stream().map(o -> (JSONObject) o)
                    .filter(e -> e.getStr("alarmTime").compareTo(from) >= 0 && e.getStr("alarmTime").compareTo(to) <= 0 && test.test(e))
                    .collect(Collectors.toList());
        }
    }

    /** Alarms a bridge (by name) for the month, counted from its first day to the end of its last, the five highest. */
    private Map<String, Integer> monthTop(YearMonth month) {
        Map<String, Integer> counts = new TreeMap<>();
        for (JSONObject e : events(month.atDay(1) + " 00:00:00", month.atEndOfMonth() + " 23:59:59", e -> true)) {
            // Bridge names come from the bridges array; an event whose bridgeId has no bridge
            // makes get() throw.
            String name = server.data().getJSONArray("bridges").stream().map(o -> (JSONObject) o)
                    .filter(b -> b.getInt("id").equals(e.getInt("bridgeId"))).findFirst().get().getStr("name");
            counts.merge(name, 1, Integer::sum);
        }
        // Sorting by count descending keeps the name order for ties, since the sort is stable:
        // {A:3, B:1, C:3} gives A, C, B, and with limit 5 the alphabetically later names drop out
        // of a tie first.
        return counts.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed()).limit(5)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> a, TreeMap::new));
    }

    /** The bars as label -> value; null unless drawn bottom-up in ascending order. */
    private static Map<String, Integer> bars(HorizontalBarChart chart) {
        try {
            Map<String, Integer> bars = new TreeMap<>();
            float last = -1;
            // Entries must arrive with non-decreasing values; a smaller value than the one before
            // gives null.
            for (Entry e : chart.getData().getDataSets().get(0).getEntries()) {
                if (e.getY() < last) {
                    return null;
                }
                last = e.getY();
                // Keys are the axis labels as the chart formats them; values are cast to int.
                bars.put(chart.getXAxis().getValueFormatter().getFormattedValue(e.getX()), (int) e.getY());
            }
            return bars;
        } catch (RuntimeException e) {
            // Any runtime failure, for example before the chart has data, gives null so the caller
            // keeps waiting.
            return null;
        }
    }
}
