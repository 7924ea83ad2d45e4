/*
 * Drives the monitor screen under Robolectric into a bridge's detail activity and checks its live,
 * detail, event and sensor tabs against the data the test server holds. Every test logs in as
 * admin, opens the monitor tab, waits for the three bridge rows, lays the list out so a row can be
 * clicked, and picks a tab by clicking a child of the radio group. The detail helper does this and
 * keeps the controller in a field so later steps can drive the lifecycle. Expected event codes are
 * computed from the server's own JSON under a lock on the server. One test edits a device's point
 * list and restores it in a finally block, and another hosts the four tab fragments in a bare
 * activity and recreates it.
 */
package com.velrevan.qhweishi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.velrevan.qhweishi.bridge.CameraFragment;
import com.velrevan.qhweishi.entity.Bridge;
import com.velrevan.qhweishi.entity.DeviceValue;
import com.velrevan.qhweishi.homepage.VHomePageActivity;
import com.velrevan.qhweishi.monitor.MonitorDetailActivity;
import com.velrevan.qhweishi.monitor.MonitorDetailFragment;
import com.velrevan.qhweishi.monitor.MonitorEventFragment;
import com.velrevan.qhweishi.monitor.MonitorFragment;
import com.velrevan.qhweishi.monitor.MonitorSensorFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import cn.hutool.json.JSONObject;

/** A monitor row opens the bridge detail; each of its four tabs shows the server's data. */
public class BridgeDetailTest extends AppTest {

    /**
     * Tabs are reached by clicking the radio group's children 0 to 3, which the assertions after
     * each click show to be live, detail, events and sensors.
     */
    @Test
    public void detailTabsShowTheBridge() throws Exception {
        VHomePageActivity home = HomeTabsTest.home(loginResponse("admin", "admin123"));
        home.findViewById(R.id.v_home_radio_monitor).performClick();
        RecyclerView monitor = home.findViewById(R.id.monitor_recycler);
        // The monitor list fills asynchronously, so the test waits for all three bridges before
        // touching a row.
        waitUntil(() -> monitor.getAdapter() != null && monitor.getAdapter().getItemCount() == 3);
        // A RecyclerView has no child views until it is laid out, so getChildAt needs this layout
        // pass first.
        HomeTabsTest.layout(monitor);
        // Row 0 is the bridge whose code QH-001 and id 1 the rest of this test expects.
        monitor.getChildAt(0).performClick();
        Activity detail = next(home, MonitorDetailActivity.class);
        RadioGroup tabs = detail.findViewById(R.id.monitor_radio_group);

        // Live: the camera connects, the battery's charge is charted.
        assertEquals("名称：SSAA-100001-ABCDE", text(detail, R.id.monitor_camera_name));
        // The camera status is set after a connection completes, so it is waited for rather than
        // read at once.
        waitUntil(() -> "在线".equals(text(detail, R.id.monitor_camera_status)));
        assertEquals("名称：1号桥蓄电池", text(detail, R.id.monitor_battery_name));
        LineChart battery = detail.findViewById(R.id.monitor_battery_chart);
        // The chart gets its data later than the name text, and labels() throws on a chart without
        // data.
        waitUntil(() -> battery.getData() != null);
        assertEquals(Arrays.asList("剩余电量"), labels(battery));
        // Only a range is asserted because the count depends on how many readings the server
        // returns: 2 or 20 passes, while 1 or 21 fails.
        int points = battery.getData().getDataSets().get(0).getEntries().size();
        assertTrue(points > 1 && points <= 20);

        tabs.getChildAt(1).performClick();
        // The detail fields are read right after idle(0) with no wait, unlike the photo list,
        // which loads later.
        idle(0);
        assertEquals("QH-001", field(detail, R.id.my_monitor_detail_code));
        assertEquals("湟水河大桥", field(detail, R.id.my_monitor_detail_name));
        assertEquals("布防", field(detail, R.id.my_monitor_detail_status));
        // column collects one text view's text from each row, so each list is checked by serial
        // numbers or status in row order.
        assertEquals(Arrays.asList("序列号：CAM0001"), HomeTabsTest.column(detail.findViewById(R.id.monitor_camera_recycler), R.id.item_code));
        assertEquals(Arrays.asList("序列号：S760001", "序列号：S660001"), HomeTabsTest.column(detail.findViewById(R.id.monitor_sensor_recycler), R.id.item_code));
        assertEquals(Arrays.asList("状态：在线"), HomeTabsTest.column(detail.findViewById(R.id.monitor_battery_recycler), R.id.item_status));
        RecyclerView photos = detail.findViewById(R.id.monitor_picture_recycler);
        // Photos arrive after the tab's fields, so the wait is for both rows before they are laid
        // out and inspected.
        waitUntil(() -> photos.getAdapter() != null && photos.getAdapter().getItemCount() == 2);
        HomeTabsTest.layout(photos);
        for (int i = 0; i < 2; i++) {
            // A null drawable would mean that row's image never loaded.
            assertNotNull(((ImageView) photos.getChildAt(i).findViewById(R.id.item_monitor_image)).getDrawable());
        }

        tabs.getChildAt(2).performClick();
        RecyclerView events = detail.findViewById(R.id.alarm_recycler);
        // The events tab shows only today's events by default, so the expectation keeps bridge 1's
        // events whose alarmTime starts with today's ISO date.
        String today = LocalDate.now().toString();
        List<String> expected;
        // The server's data is read under the same lock the test holds elsewhere while editing it.
        synchronized (server) {
            // Codes get the prefix the rows display, and both sides are sorted, so row order does
            // not matter.
            expected = server.data().getJSONArray("events").stream().map(o -> (JSONObject) o)
                    .filter(e -> e.getInt("bridgeId") == 1 && e.getStr("alarmTime").startsWith(today))
                    .map(e -> "编号:" + e.getStr("code")).sorted().collect(Collectors.toList());
        }
        // Rows come from an asynchronous load, so the sorted codes are polled until they equal the
        // server's.
        waitUntil(() -> events.getAdapter() != null
                && HomeTabsTest.column(events, R.id.item_alarm_code).stream().sorted().collect(Collectors.toList()).equals(expected));

        // Sensors: the 76 device's nine points in three charts, the 66 device's two points in one chart.
        tabs.getChildAt(3).performClick();
        ExpandableListView sensors = detail.findViewById(R.id.monitor_sensor_expand);
        // The sensor adapter is set only after the devices load; layout then makes the visible
        // group and child rows countable.
        waitUntil(() -> sensors.getExpandableListAdapter() != null);
        idle(0);
        HomeTabsTest.layout(sensors);
        List<Object> shown = new ArrayList<>();
        for (int i = 0; i < sensors.getChildCount(); i++) {
            View v = sensors.getChildAt(i);
            LineChart chart = v.findViewById(R.id.item_monitor_battery_child_chart);
            // A row without a chart is a group header and is recorded by its text; a chart row is
            // recorded by its data-set labels, so the list interleaves headers and label lists.
            shown.add(chart == null ? ((TextView) v.findViewById(R.id.item_monitor_parent_text)).getText().toString() : labels(chart));
        }
        List<String> collision = Arrays.asList("碰撞加速度", "温度");
        // Order matters: each device's charts must follow its own header.
        assertEquals(Arrays.asList("1号桥三轴传感器", Arrays.asList("X轴加速度", "Y轴加速度", "Z轴加速度"),
                Arrays.asList("X轴倾角", "Y轴倾角", "Z轴倾角"), Arrays.asList("X轴位移", "Y轴位移", "Z轴位移"),
                "1号桥防撞传感器", collision), shown);
    }

    /** Bridge 2's events: false reports by their label, the picked range after a return, a word when the server is gone. */
    @Test
    public void bridgeEventsKeepRangeAndSayFailure() throws Exception {
        // Opens the second monitor row on the events tab; the detail field now holds its
        // controller for the lifecycle steps below.
        RecyclerView events = detail(1, 2).get().findViewById(R.id.alarm_recycler);
        waitUntil(() -> events.getAdapter() != null && events.getAdapter().getItemCount() > 0);
        idle(500); // the start's second load (onResume's) lands too
        // pick chooses this label in the status selector, after which only EV-1004 may remain.
        HomeTabsTest.pick(detail.get().findViewById(R.id.alarm_status_text), "误报");
        assertEquals(Arrays.asList("编号:EV-1004"), HomeTabsTest.column(events, R.id.item_alarm_code));

        // Starting the range 45 days back widens the list from today's events to these three,
        // compared sorted since the row order is not fixed.
        HomeTabsTest.pickRange(detail.get(), LocalDate.now().minusDays(45));
        List<String> ranged = Arrays.asList("编号:EV-1003", "编号:EV-1004", "编号:EV-1008");
        waitUntil(() -> sorted(HomeTabsTest.column(events, R.id.item_alarm_code)).equals(ranged));
        // The activity is walked from pause back to resume; once the refresh ends, the assertion
        // checks that the picked range survived instead of falling back to the default.
        detail.pause().stop().restart().start().resume();
        SwipeRefreshLayout swipe = detail.get().findViewById(R.id.alarm_swipe_refresh);
        waitUntil(() -> !swipe.isRefreshing());
        assertEquals(ranged, sorted(HomeTabsTest.column(events, R.id.item_alarm_code)));

        // With the server stopped, the next pull cannot be answered, and the failure toast is the
        // expected outcome.
        server.stop();
        HomeTabsTest.pull(swipe);
        waitUntil(() -> !swipe.isRefreshing());
        assertEquals("网络异常！", ShadowToast.getTextOfLatestToast());
    }

    /** A model 76 device with seven points: three to a chart, the last alone; each chart ends at the newest reading. */
    @Test
    public void sensorChartsTakeAnyPointCount() throws Exception {
        JSONObject device;
        synchronized (server) {
            // Device index 3 gets only the first seven of model 76's points, so the third chart
            // receives a single point.
            device = server.data().getJSONArray("devices").getJSONObject(3);
            device.set("points", server.data().getJSONObject("models").getJSONObject("76").getJSONArray("points").subList(0, 7));
        }
        // The finally block removes the override so later tests see the device's usual points.
        try {
            ExpandableListView sensors = detail(0, 3).get().findViewById(R.id.monitor_sensor_expand);
            waitUntil(() -> sensors.getExpandableListAdapter() != null);
            idle(0);
            HomeTabsTest.layout(sensors);
            List<Object> shown = new ArrayList<>();
            // Child 0 is the group header, so children 1 to 3 are the three charts under it.
            for (int i = 1; i < 4; i++) {
                shown.add(labels(sensors.getChildAt(i).findViewById(R.id.item_monitor_battery_child_chart)));
            }
            // Seven points split 3, 3 and 1: three accelerations, three tilts, then X displacement
            // alone.
            assertEquals(Arrays.asList(Arrays.asList("X轴加速度", "Y轴加速度", "Z轴加速度"), Arrays.asList("X轴倾角", "Y轴倾角", "Z轴倾角"),
                    Arrays.asList("X轴位移")), shown);
            LineChart first = sensors.getChildAt(1).findViewById(R.id.item_monitor_battery_child_chart);
            // sBridge is the static bridge held by MonitorFragment; the first log list of its
            // first model 76 device is the series the first chart's first data set draws.
            List<DeviceValue> accX = MonitorFragment.sBridge.getDevices().stream().filter(d -> d.getModelId() == 76)
                    .findFirst().get().getDeviceLogLists().get(0).getSensorValues();
            List<Entry> drawn = first.getData().getDataSets().get(0).getEntries();
            // The last sensor value, parsed as a float, must equal the last drawn entry's y with
            // zero tolerance.
            assertEquals(Float.parseFloat(accX.get(accX.size() - 1).getValue()), drawn.get(drawn.size() - 1).getY(), 0);
        } finally {
            synchronized (server) {
                // Removing the key under the lock puts the device back on its model's default
                // points.
                device.remove("points");
            }
        }
    }

    /** The four tabs come back with their bridge, camera and battery when their screen is recreated (a turn of the device). */
    @Test
    public void detailTabsComeBackAfterRecreation() throws Exception {
        // Run only so that MonitorFragment.sBridge holds the first bridge with its devices.
        detail(0, 1);
        Bridge bridge = MonitorFragment.sBridge;
        // A bare AppCompatActivity hosts the fragments, so what comes back after recreate depends
        // on the fragments alone.
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        // The tags are how the recreated fragments are found, since the instances built here are
        // replaced when the activity is recreated.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MonitorDetailFragment(bridge), "detail")
                .add(android.R.id.content, new MonitorEventFragment(bridge), "event")
                .add(android.R.id.content, new MonitorSensorFragment(bridge.getDevices()), "sensor")
                .add(android.R.id.content, new CameraFragment(bridge.getDevices()), "live").commitNow();
        host.recreate();
        FragmentManager tabs = host.get().getSupportFragmentManager();
        assertEquals("名称：SSAA-100001-ABCDE", text(tabs.findFragmentByTag("live").getView(), R.id.monitor_camera_name));
        assertEquals("名称：1号桥蓄电池", text(tabs.findFragmentByTag("live").getView(), R.id.monitor_battery_name));
        // The code is read from the status text inside the code field's container view.
        assertEquals("QH-001", text(tabs.findFragmentByTag("detail").getView().findViewById(R.id.my_monitor_detail_code), R.id.my_monitor_status));
        RecyclerView events = tabs.findFragmentByTag("event").getView().findViewById(R.id.alarm_recycler);
        waitUntil(() -> events.getAdapter() != null && events.getAdapter().getItemCount() > 0);
        ExpandableListView sensors = tabs.findFragmentByTag("sensor").getView().findViewById(R.id.monitor_sensor_expand);
        // Two groups are expected, one per sensor device of the first bridge, as in the first
        // test.
        waitUntil(() -> sensors.getExpandableListAdapter() != null && sensors.getExpandableListAdapter().getGroupCount() == 2);
    }

    /**
     * Controller of the most recently opened detail screen; detail() sets it and the events test
     * drives its lifecycle through it.
     */
    private ActivityController<MonitorDetailActivity> detail;

    /** Opens the bridge of the monitor row on the tab given. */
    private ActivityController<MonitorDetailActivity> detail(int row, int tab) throws Exception {
        VHomePageActivity home = HomeTabsTest.home(loginResponse("admin", "admin123"));
        home.findViewById(R.id.v_home_radio_monitor).performClick();
        RecyclerView monitor = home.findViewById(R.id.monitor_recycler);
        waitUntil(() -> monitor.getAdapter() != null && monitor.getAdapter().getItemCount() == 3);
        HomeTabsTest.layout(monitor);
        monitor.getChildAt(row).performClick();
        // nextScreen yields a controller rather than an activity, which lets callers pause, stop
        // and resume the screen.
        detail = nextScreen(home, MonitorDetailActivity.class);
        ((RadioGroup) detail.get().findViewById(R.id.monitor_radio_group)).getChildAt(tab).performClick();
        // Lets the tab click take effect before the caller reads the tab's views.
        idle(0);
        return detail;
    }

    /**
     * Returns a sorted copy and leaves the given list unchanged.
     */
    private static List<String> sorted(List<String> l) {
        return l.stream().sorted().collect(Collectors.toList());
    }

    /**
     * One label per data set in drawing order; it throws if the chart has no data yet, which is
     * why callers wait first.
     */
    private static List<String> labels(LineChart chart) {
        return chart.getData().getDataSets().stream().map(DataSet::getLabel).collect(Collectors.toList());
    }
}
