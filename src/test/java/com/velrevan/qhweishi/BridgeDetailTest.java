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
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.DataSet;
import com.velrevan.qhweishi.bridge.CameraFragment;
import com.velrevan.qhweishi.homepage.VHomePageActivity;
import com.velrevan.qhweishi.monitor.MonitorDetailActivity;
import com.velrevan.qhweishi.monitor.MonitorFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import cn.hutool.json.JSONObject;

/** J7: a monitor row opens the bridge detail; each of its four tabs shows the server's data. */
public class BridgeDetailTest extends AppTest {

    @Test
    public void detailTabsShowTheBridge() throws Exception {
        VHomePageActivity home = HomeTabsTest.home(loginResponse("admin", "admin123"));
        home.findViewById(R.id.v_home_radio_monitor).performClick();
        RecyclerView monitor = home.findViewById(R.id.monitor_recycler);
        waitUntil(() -> monitor.getAdapter() != null && monitor.getAdapter().getItemCount() == 3);
        HomeTabsTest.layout(monitor);
        monitor.getChildAt(0).performClick();
        Activity detail = next(home, MonitorDetailActivity.class);
        RadioGroup tabs = detail.findViewById(R.id.monitor_radio_group);

        // Live: the camera connects, the battery's charge is charted.
        assertEquals("名称：SSAA-100001-ABCDE", text(detail, R.id.monitor_camera_name));
        waitUntil(() -> "在线".equals(text(detail, R.id.monitor_camera_status)));
        assertEquals("名称：1号桥蓄电池", text(detail, R.id.monitor_battery_name));
        LineChart battery = detail.findViewById(R.id.monitor_battery_chart);
        waitUntil(() -> battery.getData() != null);
        assertEquals(Arrays.asList("剩余电量"), labels(battery));
        int points = battery.getData().getDataSets().get(0).getEntries().size();
        assertTrue(points > 1 && points <= 20);

        tabs.getChildAt(1).performClick();
        idle(0);
        assertEquals("QH-001", field(detail, R.id.my_monitor_detail_code));
        assertEquals("湟水河大桥", field(detail, R.id.my_monitor_detail_name));
        assertEquals("布防", field(detail, R.id.my_monitor_detail_status));
        assertEquals(Arrays.asList("序列号：CAM0001"), HomeTabsTest.column(detail.findViewById(R.id.monitor_camera_recycler), R.id.item_code));
        assertEquals(Arrays.asList("序列号：S760001", "序列号：S660001"), HomeTabsTest.column(detail.findViewById(R.id.monitor_sensor_recycler), R.id.item_code));
        assertEquals(Arrays.asList("状态：在线"), HomeTabsTest.column(detail.findViewById(R.id.monitor_battery_recycler), R.id.item_status));
        RecyclerView photos = detail.findViewById(R.id.monitor_picture_recycler);
        waitUntil(() -> photos.getAdapter() != null && photos.getAdapter().getItemCount() == 2);
        HomeTabsTest.layout(photos);
        for (int i = 0; i < 2; i++) {
            assertNotNull(((ImageView) photos.getChildAt(i).findViewById(R.id.item_monitor_image)).getDrawable());
        }

        tabs.getChildAt(2).performClick();
        RecyclerView events = detail.findViewById(R.id.alarm_recycler);
        String today = LocalDate.now().toString();
        List<String> expected;
        synchronized (server) {
            expected = server.data().getJSONArray("events").stream().map(o -> (JSONObject) o)
                    .filter(e -> e.getInt("bridgeId") == 1 && e.getStr("alarmTime").startsWith(today))
                    .map(e -> "编号:" + e.getStr("code")).sorted().collect(Collectors.toList());
        }
        waitUntil(() -> events.getAdapter() != null
                && HomeTabsTest.column(events, R.id.item_alarm_code).stream().sorted().collect(Collectors.toList()).equals(expected));

        // Sensors: the 76 device's nine points in three charts, the 66 device's two points in each of its charts.
        tabs.getChildAt(3).performClick();
        ExpandableListView sensors = detail.findViewById(R.id.monitor_sensor_expand);
        waitUntil(() -> sensors.getExpandableListAdapter() != null);
        idle(0);
        HomeTabsTest.layout(sensors);
        List<Object> shown = new ArrayList<>();
        for (int i = 0; i < sensors.getChildCount(); i++) {
            View v = sensors.getChildAt(i);
            LineChart chart = v.findViewById(R.id.item_monitor_battery_child_chart);
            shown.add(chart == null ? ((TextView) v.findViewById(R.id.item_monitor_parent_text)).getText().toString() : labels(chart));
        }
        List<String> collision = Arrays.asList("碰撞加速度", "温度");
        assertEquals(Arrays.asList("1号桥三轴传感器", Arrays.asList("X轴加速度", "Y轴加速度", "Z轴加速度"),
                Arrays.asList("X轴倾角", "Y轴倾角", "Z轴倾角"), Arrays.asList("X轴位移", "Y轴位移", "Z轴位移"),
                "1号桥防撞传感器", collision, collision), shown);
    }

    /** The system recreates the live tab (a turn of the device): it comes back with its camera and battery. */
    @Test
    public void liveTabComesBackWhenRecreated() throws Exception {
        VHomePageActivity home = HomeTabsTest.home(loginResponse("admin", "admin123"));
        home.findViewById(R.id.v_home_radio_monitor).performClick();
        RecyclerView monitor = home.findViewById(R.id.monitor_recycler);
        waitUntil(() -> monitor.getAdapter() != null && monitor.getAdapter().getItemCount() == 3);
        HomeTabsTest.layout(monitor);
        monitor.getChildAt(0).performClick();
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        host.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new CameraFragment(MonitorFragment.sBridge.getDevices())).commitNow();
        host.recreate();
        assertEquals("名称：SSAA-100001-ABCDE", text(host.get(), R.id.monitor_camera_name));
        assertEquals("名称：1号桥蓄电池", text(host.get(), R.id.monitor_battery_name));
    }

    private static List<String> labels(LineChart chart) {
        return chart.getData().getDataSets().stream().map(DataSet::getLabel).collect(Collectors.toList());
    }
}
