/*
 * Drives the bridge inspection screens under Robolectric against the shared test server from
 * AppTest, and checks how BridgeLab and DeviceLab parse and rank what the server returns. Each
 * test first sets the signed-in user in UserLab, because that static user and its token are what
 * the screens and devicesAnswer send. Tests that change server data do so inside synchronized
 * (server) and undo the change in finally. They then reload the static labs through devicesAnswer,
 * so later tests start from the usual data. The helpers open and rows read the expandable bridge
 * list through its child views, which exist only after layout.
 */
package com.velrevan.qhweishi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.mikephil.charting.charts.LineChart;
import com.hichip.control.HiCamera;
import com.velrevan.qhweishi.base.ConfigFile;
import com.velrevan.qhweishi.bridge.BatteryFragment;
import com.velrevan.qhweishi.bridge.BridgeActivity;
import com.velrevan.qhweishi.bridge.DeviceActivity;
import com.velrevan.qhweishi.bridge.FullScreenFragment;
import com.velrevan.qhweishi.bridge.MainBridgeActivity;
import com.velrevan.qhweishi.bridge.SensorFragment;
import com.velrevan.qhweishi.entity.Bridge;
import com.velrevan.qhweishi.entity.Device;
import com.velrevan.qhweishi.entity.lab.BridgeLab;
import com.velrevan.qhweishi.entity.lab.DeviceLab;
import com.velrevan.qhweishi.entity.lab.HiManageLab;
import com.velrevan.qhweishi.entity.lab.UserLab;
import com.velrevan.qhweishi.homepage.HomePageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import cn.hutool.http.HttpRequest;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;

/** Online inspection, the bridge status list, and the bridge and device lists they rest on. */
public class InspectionTest extends AppTest {

    /**
     * Walks from the home button to the bridge list and opens a camera, a battery and a sensor
     * from the first bridge's group, checking each device screen's fragment type and content.
     */
    @Test
    public void onlineInspectionOpensEachKindOfDevice() throws Exception {
        // Both static holders are cleared so the home screen parses this login reply afresh
        // instead of reusing a user or manager left behind by another test.
        HiManageLab.clearInstance();
        UserLab.clearUser();
        Activity classic = Robolectric.buildActivity(HomePageActivity.class,
                HomePageActivity.newIntent(RuntimeEnvironment.getApplication(), loginResponse("admin", "admin123"))).setup().get();
        classic.findViewById(R.id.home_btn_online).performClick();
        // The click is expected to start BridgeActivity; next hands back that started screen so
        // the test can drive it.
        Activity bridges = next(classic, BridgeActivity.class);
        ExpandableListView list = bridges.findViewById(R.id.bridge_expandable);
        // The list fills in the background, so the test waits; three groups means all three
        // bridges of the test data have loaded.
        waitUntil(() -> list.getExpandableListAdapter().getGroupCount() == 3);
        // rows expands the first group on every poll, so this waits until the camera's row shows
        // its status text.
        waitUntil(() -> rows(list).contains("SSAA-100001-ABCDE 在线"));

        Fragment camera = open(bridges, list, "SSAA-100001-ABCDE");
        assertTrue(camera instanceof FullScreenFragment);
        // The test takes the full_text view turning GONE as the sign that the camera screen has
        // finished starting.
        waitUntil(() -> camera.getView().findViewById(R.id.full_text).getVisibility() == View.GONE);

        Fragment battery = open(bridges, list, "BAT-0001");
        assertTrue(battery instanceof BatteryFragment);
        // The battery screen must show the code of the row that was tapped.
        assertEquals("BAT-0001", ((TextView) battery.getView().findViewById(R.id.battery_code)).getText().toString());
        RecyclerView charts = battery.getView().findViewById(R.id.battery_recyclerview);
        waitUntil(() -> charts.getAdapter() != null && charts.getAdapter().getItemCount() == 2);
        // The RecyclerView is laid out so it creates its row views; before layout getChildCount is
        // zero and the loop below would collect nothing.
        HomeTabsTest.layout(charts);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < charts.getChildCount(); i++) {
            labels.add(((LineChart) charts.getChildAt(i).findViewById(R.id.item_battery_chart)).getData().getDataSets().get(0).getLabel());
        }
        // Each chart carries one data set, and the two labels must come in this order, which is
        // the adapter's row order.
        assertEquals(Arrays.asList("电压", "剩余电量"), labels);

        Fragment sensor = open(bridges, list, "S66-0001");
        assertTrue(sensor instanceof SensorFragment);
        LineChart chart = sensor.getView().findViewById(R.id.sensor_chart);
        waitUntil(() -> chart.getData() != null);
        assertEquals("碰撞加速度", chart.getData().getDataSets().get(0).getLabel());
        int points = chart.getData().getEntryCount();
        // The chart must hold more than one point and at most 20, so any count from 2 to 20
        // passes.
        assertTrue(points > 1 && points <= 20);
        // The sensor's view is made again: its chart holds the same points, not twice as many.
        sensor.getParentFragmentManager().beginTransaction().detach(sensor).commitNow();
        sensor.getParentFragmentManager().beginTransaction().attach(sensor).commitNow();
        LineChart again = sensor.getView().findViewById(R.id.sensor_chart);
        waitUntil(() -> again.getData() != null);
        // Equal counts show the data went into a fresh chart and was not appended to the points
        // the fragment loaded before.
        assertEquals(points, again.getData().getEntryCount());
    }

    /** Closing the full-screen camera ends its connection; a battery with no readings today still lists its points. */
    @Test
    public void deviceScreensCloseTheCameraAndListAnEmptyBattery() throws Exception {
        // The device screen is built directly here, with no home screen to set a user, so UserLab
        // is given one; devicesAnswer needs its token.
        UserLab.clearUser();
        UserLab.getUser(Robolectric.buildActivity(Activity.class).get(), loginResponse("admin", "admin123"));
        // Both labs are filled from the same devices reply because DeviceActivity is opened
        // without the bridge list that would normally load them.
        BridgeLab.setBridgeList(devicesAnswer());
        DeviceLab.setDeviceList(devicesAnswer());
        // Under the usual ranking, group 0 index 3 is the first bridge's camera; index 2, used
        // further down, is its battery.
        ActivityController<DeviceActivity> device = Robolectric.buildActivity(DeviceActivity.class,
                DeviceActivity.newIntent(RuntimeEnvironment.getApplication(), 0, 3)).setup();
        Fragment camera = device.get().getSupportFragmentManager().findFragmentById(R.id.device_container);
        waitUntil(() -> camera.getView().findViewById(R.id.full_text).getVisibility() == View.GONE);
        // The camera object is a private field, so it is read by reflection; this keeps its state
        // checkable after the activity is destroyed.
        Field field = FullScreenFragment.class.getDeclaredField("mHiCamera");
        field.setAccessible(true);
        HiCamera hiCamera = (HiCamera) field.get(camera);
        // Taking the activity through pause, stop and destroy is what should close the camera, so
        // the wait needs its connect state to fall to 0.
        device.pause().stop().destroy();
        waitUntil(() -> hiCamera.getConnectState() == 0);

        // The model 74 entry lives in the server's data, which the server's request thread reads,
        // so it is changed under the server's lock. finally resets it to 10 for the tests that
        // follow.
        JSONObject model = server.data().getJSONObject("models").getJSONObject("74");
        synchronized (server) {
            model.set("interval", 100000);
        }
        try {
            Fragment battery = Robolectric.buildActivity(DeviceActivity.class, DeviceActivity.newIntent(RuntimeEnvironment.getApplication(), 0, 2))
                    .setup().get().getSupportFragmentManager().findFragmentById(R.id.device_container);
            RecyclerView charts = battery.getView().findViewById(R.id.battery_recyclerview);
            // Even with the much wider interval, the battery screen must still build both chart
            // rows.
            waitUntil(() -> charts.getAdapter() != null && charts.getAdapter().getItemCount() == 2);
        } finally {
            synchronized (server) {
                model.set("interval", 10);
            }
        }
    }

    /** Offline, both bridge lists say so and their loading threads end. */
    @Test
    public void bridgeListsOfflineShowTheToastAndEnd() throws Exception {
        UserLab.clearUser();
        UserLab.getUser(Robolectric.buildActivity(Activity.class).get(), loginResponse("admin", "admin123"));
        // With the server stopped, every request from the two list screens fails.
        server.stop();
        Robolectric.buildActivity(BridgeActivity.class).setup();
        // The two screens show different failure texts: BridgeActivity's ends with a full-width
        // exclamation mark and MainBridgeActivity's has none.
        waitUntil(() -> "网络异常！".equals(ShadowToast.getTextOfLatestToast()));
        Robolectric.buildActivity(MainBridgeActivity.class).setup();
        waitUntil(() -> "网络异常".equals(ShadowToast.getTextOfLatestToast()));
        // This passes once no live thread has a stack frame in either activity class. The prefix
        // match also covers their nested and anonymous classes, whose names start with the outer
        // name followed by a dollar sign.
        waitUntil(() -> Thread.getAllStackTraces().keySet().stream().flatMap(t -> Arrays.stream(t.getStackTrace()))
                .noneMatch(f -> f.getClassName().startsWith(BridgeActivity.class.getName()) || f.getClassName().startsWith(MainBridgeActivity.class.getName())));
    }

    /** Two devices swap, the last of three moves to the front, four keep their order; status follows model and camera state. */
    @Test
    public void inspectionReordersDevicesAndShowsTheirStatus() throws Exception {
        UserLab.clearUser();
        // The home screen is built only to give BridgeActivity.newIntent the context it needs.
        Activity classic = Robolectric.buildActivity(HomePageActivity.class,
                HomePageActivity.newIntent(RuntimeEnvironment.getApplication(), loginResponse("admin", "admin123"))).setup().get();
        JSONArray devices = server.data().getJSONArray("devices");
        Object strain;
        synchronized (server) {
            // Entry 7 of the server's device list is taken out under the lock, and finally puts
            // the same object back at index 7 so the original order returns.
            strain = devices.remove(7);
        }
        try {
            Activity bridges = Robolectric.buildActivity(BridgeActivity.class, BridgeActivity.newIntent(classic)).setup().get();
            ExpandableListView list = bridges.findViewById(R.id.bridge_expandable);
            waitUntil(() -> list.getExpandableListAdapter().getGroupCount() == 3);
            // Every group is expanded so that its device rows appear; rows itself opens only group
            // 0.
            for (int g = 0; g < 3; g++) {
                list.expandGroup(g);
            }
            // Group rows read "code address" and device rows read "code status". A device with no
            // status text leaves a trailing space, as in the S76 rows.
            List<String> expected = Arrays.asList("QH-001 西宁工务段", "S76-0001 ", "S66-0001 在线", "BAT-0001 在线", "SSAA-100001-ABCDE 在线",
                    "QH-002 西宁工务段", "SSAA-100002-BCDEF 在线", "S66-0002 离线", "BAT-0002 在线",
                    "QH-003 格尔木工务段", "SSAA-100003-CDEFG 在线", "S76-0003 ");
            waitUntil(() -> rows(list).equals(expected));
        } finally {
            synchronized (server) {
                devices.add(7, strain);
            }
            // DeviceLab is reloaded from the restored server data so later tests do not see the
            // shortened list.
            DeviceLab.setDeviceList(devicesAnswer());
        }
    }

    /**
     * Checks the bridge status list: each bridge's row shows its sensor's state and an alarm icon,
     * and a refresh reloads them.
     */
    @Test
    public void bridgeStatusListShowsTheLastSensorsState() throws Exception {
        UserLab.clearUser();
        UserLab.getUser(Robolectric.buildActivity(Activity.class).get(), loginResponse("admin", "admin123"));
        Activity main = Robolectric.buildActivity(MainBridgeActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.main_bridge_recycler_view);
        // Three rows means every bridge has loaded.
        waitUntil(() -> list.getAdapter().getItemCount() == 3);
        assertEquals(Arrays.asList("湟水河大桥", "北川河桥", "格尔木立交桥"), HomeTabsTest.column(list, R.id.item_main_bridge));
        assertEquals(Arrays.asList("正常", "故障", ""), HomeTabsTest.column(list, R.id.item_main_status));
        List<Integer> alarms = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            alarms.add(list.getChildAt(i).findViewById(R.id.item_main_alarm).getVisibility());
        }
        // Only the second row shows its alarm icon; the other two keep theirs INVISIBLE, not GONE,
        // so the row layout holds its space.
        assertEquals(Arrays.asList(View.INVISIBLE, View.VISIBLE, View.INVISIBLE), alarms);

        // The first bridge's sensor reports neither 1 nor 0: a pull clears its row.
        JSONObject sensor = server.data().getJSONArray("devices").getJSONObject(2);
        synchronized (server) {
            sensor.set("status", 2);
        }
        try {
            // SwipeRefreshLayout keeps its refresh listener in a private field; calling onRefresh
            // on it directly does what a pull gesture would.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.main_bridge_swipe_refresh))).onRefresh();
            // Only the first bridge's row changes; the other two keep their earlier text.
            waitUntil(() -> HomeTabsTest.column(list, R.id.item_main_status).equals(Arrays.asList("", "故障", "")));
        } finally {
            synchronized (server) {
                // The sensor's status goes back to 1 and DeviceLab is reloaded, so later tests see
                // the usual states.
                sensor.set("status", 1);
            }
            DeviceLab.setDeviceList(devicesAnswer());
        }
    }

    /** Devices rank other models, then 66, 74 and 73 last; a bridge with no device array gets an empty group. */
    @Test
    public void labsParseBridgesAndRankDevices() throws Exception {
        // One bridge object is reused for all three entries, so every parsed Bridge should carry
        // these same fields.
        JSONObject b = new JSONObject().set("id", 9).set("code", "X-9").set("name", "试验桥").set("status", 1).set("defence", false).set("railway", "兰青线");
        JSONArray ds = new JSONArray();
        // The devices are added in model order 73, 74, 66, 80, which the ranking must reorder;
        // each device's id equals its model number.
        for (int model : new int[]{73, 74, 66, 80}) {
            ds.add(new JSONObject().set("id", model).set("code", "D" + model).set("status", 1)
                    .set("model", new JSONObject().set("id", model)).set("bridge", new JSONObject().set("id", 9).set("code", "X-9")));
        }
        // The three entries differ only in their devices: an array, an explicit null, and no key
        // at all.
        String message = new JSONObject().set("data", new JSONArray()
                .set(new JSONObject().set("bridge", b).set("devices", ds))
                .set(new JSONObject().set("bridge", b).set("devices", null))
                .set(new JSONObject().set("bridge", b))).toString();
        try {
            List<Bridge> parsed = BridgeLab.setBridgeList(message);
            assertEquals(3, parsed.size());
            Bridge bridge = parsed.get(0);
            assertEquals(Arrays.asList(9L, "X-9", "试验桥", 1, false, "兰青线"), Arrays.asList(bridge.getId(), bridge.getCode(),
                    bridge.getName(), bridge.getStatus(), bridge.getDefence(), bridge.getRailway()));
            // While a list is set, getBridgeList on a reply with no data still returns that list.
            // setBridgeList on the same reply, at the end, yields no bridges.
            assertEquals(parsed, BridgeLab.getBridgeList("{}"));
            List<List<Device>> groups = DeviceLab.setDeviceList(message);
            assertEquals(Arrays.asList("D80", "D66", "D74", "D73"), groups.get(0).stream().map(Device::getCode).collect(Collectors.toList()));
            // The first ranked device, model 80, keeps its model id and its status of 1.
            assertEquals(Arrays.asList(80, 1), Arrays.asList(groups.get(0).get(0).getModelId(), groups.get(0).get(0).getStatus()));
            // A null array and a missing key both give an empty device group rather than no group,
            // so groups stay in step with bridges.
            assertEquals(Arrays.asList(0, 0), Arrays.asList(groups.get(1).size(), groups.get(2).size()));
            assertEquals(0, BridgeLab.setBridgeList("{}").size());
        } finally {
            // Both labs are restored from the server so later tests see the usual bridges and
            // devices.
            BridgeLab.setBridgeList(devicesAnswer());
            DeviceLab.setDeviceList(devicesAnswer());
        }
    }

    /** Taps the device's row and returns the fragment the opened device screen shows. */
    private static Fragment open(Activity bridges, ExpandableListView list, String code) {
        // Only child views that are laid out are searched, so the row must sit in an expanded,
        // laid-out group. A code that is not found fails the test with that code in the message.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.item_bridge_device_code);
            if (title != null && title.getText().toString().equals(code)) {
                list.getChildAt(i).performClick();
                // The row click should start DeviceActivity, whose fragment in device_container is
                // the device screen.
                DeviceActivity device = next(bridges, DeviceActivity.class);
                return device.getSupportFragmentManager().findFragmentById(R.id.device_container);
            }
        }
        throw new AssertionError("no row " + code);
    }

    /** Every shown row, with the first group open: "bridge address" or "device status". */
    private static List<String> rows(ExpandableListView list) {
        // Group 0 is expanded and the list laid out on every call, so the first bridge's device
        // rows exist as children when they are read.
        list.expandGroup(0);
        HomeTabsTest.layout(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            TextView code = v.findViewById(R.id.item_bridge_device_code);
            // Only device rows have item_bridge_device_code, so a null lookup marks a bridge
            // header row.
            rows.add(code == null ? text(v, R.id.item_bridge_bridge_code) + " " + text(v, R.id.item_bridge_bridge_address)
                    : code.getText() + " " + text(v, R.id.item_bridge_device_status));
        }
        return rows;
    }

    /**
     * No activity or reply is passed, so this relies on a user UserLab already holds. That user's
     * token authorises the request, and the returned body is the devices reply both labs parse.
     */
    private static String devicesAnswer() {
        return HttpRequest.get(ConfigFile.DEVICES_URL).header("Authorization", UserLab.getUser(null, null).getToken()).execute().body();
    }
}
