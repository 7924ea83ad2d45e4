/*
 * Robolectric tests that open the home screen from a login answer and check its greeting, its
 * totals, its push registration and its back-key exit. They then follow its buttons to the user
 * and event screens, and resolve the push service from the manifest. The helpers read expected
 * values from the shared server's data while holding its lock, so the asserted counts match
 * whatever that data holds when the test runs.
 */
package com.velrevan.qhweishi.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velrevan.qhweishi.AppTest;
import com.velrevan.qhweishi.R;
import com.velrevan.qhweishi.entity.lab.UserLab;
import com.velrevan.qhweishi.event.EventActivity;
import com.velrevan.qhweishi.message.HmsMesService;
import com.velrevan.qhweishi.user.UserActivity;
import com.velrevan.qhweishi.utils.TimeUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import cn.hutool.json.JSONObject;

/** The classic home, its user and event list screens, and the push service. */
public class ClassicHomeTest extends AppTest {

    /** The classic home of admin, opened with the login answer. */
    private Activity home(String manufacturer) throws Exception {
        // Clears any user kept by an earlier test, so that only the login answer passed in the
        // intent supplies the user.
        UserLab.clearUser();
        // Build.MANUFACTURER is a static final field, so it is overwritten by reflection before
        // the activity is built and reads it.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
        return Robolectric.buildActivity(HomePageActivity.class,
                HomePageActivity.newIntent(RuntimeEnvironment.getApplication(), loginResponse("admin", "admin123"))).setup().get();
    }

    /**
     * Keeps the events whose alarmTime starts with the first ten characters of
     * TimeUtils.getStartTime(), which are the events the screen counts as today's.
     */
    private List<JSONObject> todaysEvents() {
        List<JSONObject> l = new ArrayList<>();
        // Holds the server's lock while walking the array, because the data() accessor asks
        // callers to lock the server before changing it.
        synchronized (server) {
            for (Object o : server.data().getJSONArray("events")) {
                if (((JSONObject) o).getStr("alarmTime").startsWith(TimeUtils.getStartTime().substring(0, 10))) {
                    l.add((JSONObject) o);
                }
            }
        }
        return l;
    }

    /**
     * Counts devices whose modelId equals any given id. Each id is tested separately, so
     * devices(70, 70) counts a model-70 device twice. Two model-70 devices and one model-73 device
     * give devices(66, 70, 76) == 2.
     */
    private int devices(int... models) {
        int n = 0;
        synchronized (server) {
            for (Object o : server.data().getJSONArray("devices")) {
                for (int m : models) {
                    n += ((JSONObject) o).getInt("modelId") == m ? 1 : 0;
                }
            }
        }
        return n;
    }

    private static boolean press(Activity a) {
        // Sends only an ACTION_DOWN back key and returns whether the activity consumed it.
        return a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void classicHomeShowsTotalsRegistersPushAndExitsOnSecondPress() throws Exception {
        // Takes the registration count before the screen opens, so this screen's registration is
        // found at that index even after earlier tests registered.
        int notices = server.noticeDevices().size();
        Activity a = home("HUAWEI");
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The expected greeting follows the hour: 6 to 12 inclusive gives the first one, 13 to 18
        // the second, and anything else the third. So hour 12 gives the first, and hours 5 and 19
        // both give the third.
        assertEquals("admin," + (hour >= 6 && hour <= 12 ? "上午好" : hour > 12 && hour <= 18 ? "下午好" : "晚上好"),
                text(a, R.id.home_title_user));
        assertEquals("西宁工务段", text(a, R.id.home_title_address));
        // The totals arrive after setup, so the test waits for the alarm total to be filled before
        // comparing all three.
        waitUntil(() -> !text(a, R.id.alarm_sum).isEmpty());
        // The sensor total counts devices of models 66, 70 and 76. The camera total counts models
        // 73 and 81.
        assertEquals(String.valueOf(devices(66, 70, 76)), text(a, R.id.sensor_sum));
        assertEquals(String.valueOf(devices(73, 81)), text(a, R.id.camera_sum));
        assertEquals(String.valueOf(todaysEvents().size()), text(a, R.id.alarm_sum));

        waitUntil(() -> server.noticeDevices().size() > notices);
        // The first registration after the recorded count is taken as the one this HUAWEI screen
        // sent.
        JSONObject device = server.noticeDevices().get(notices);
        assertEquals("admin", device.getStr("username"));
        assertEquals("HUAWEI", device.getStr("manufacturer"));
        assertFalse(device.getStr("token").isEmpty());

        // The first back press is consumed and only shows the toast. The second press, made
        // straight after, finishes the activity.
        assertTrue(press(a));
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertTrue(press(a));
        assertTrue(a.isFinishing());
    }

    @Test
    public void otherKeysKeepTheirUseAndNeverExit() throws Exception {
        Activity a = home("unknown");
        // Two volume-down presses, the same number that exits with the back key, must not finish
        // the activity.
        for (int i = 0; i < 2; i++) {
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        }
        assertFalse(a.isFinishing());
    }

    @Test
    public void pushRegistrationFollowsTheManufacturer() throws Exception {
        int notices = server.noticeDevices().size();
        home("Xiaomi").finish();
        // For Xiaomi the test asserts only that some log message starts with "registerPush".
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("registerPush")));
        home("samsung").finish();
        idle(500);
        // The count is compared with the value taken before the Xiaomi screen, so neither the
        // Xiaomi nor the samsung screen may post a registration within the 500 ms idle.
        assertEquals(notices, server.noticeDevices().size());
    }

    @Test
    public void userScreenShowsTheSignedInUser() throws Exception {
        Activity a = home("unknown");
        a.findViewById(R.id.home_btn_user).performClick();
        // getNextStartedActivity removes the started intent. Building UserActivity from that
        // intent passes on whatever extras the home put in it.
        Intent next = shadowOf(a).getNextStartedActivity();
        Activity user = Robolectric.buildActivity(UserActivity.class, next).setup().get();
        assertEquals("用户名：admin", text(user, R.id.user_name));
        assertEquals("昵称：管理员", text(user, R.id.user_nick_name));
        assertEquals("手机号：13800000001", text(user, R.id.user_phone));
        assertEquals("邮箱：admin@example.com", text(user, R.id.user_email));
        assertEquals("部门：西宁工务段", text(user, R.id.user_dept));
    }

    @Test
    public void eventScreenListsTodaysEvents() throws Exception {
        Activity a = home("unknown");
        a.findViewById(R.id.home_btn_evnet).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(EventActivity.class.getName(), next.getComponent().getClassName());
        Activity events = Robolectric.buildActivity(EventActivity.class, next).setup().get();
        RecyclerView list = events.findViewById(R.id.alarm_recycler);
        List<JSONObject> today = todaysEvents();
        // Waits until the adapter holds exactly today's events and at least one row is laid out,
        // so that getChildAt(0) exists.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == today.size() && list.getChildCount() > 0);
        // The newest event is picked by comparing alarmTime strings, and the first row must show
        // its code.
        JSONObject newest = today.stream().max((x, y) -> x.getStr("alarmTime").compareTo(y.getStr("alarmTime"))).get();
        assertEquals("编号:" + newest.getStr("code"), ((TextView) list.getChildAt(0).findViewById(R.id.item_alarm_code)).getText().toString());
    }

    @Test
    public void pushMessageServiceStartsFromTheManifest() {
        // Limiting the action to the app's package makes resolveService find only a service this
        // app's manifest declares.
        Intent intent = new Intent("com.huawei.push.action.MESSAGING_EVENT").setPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(HmsMesService.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0).serviceInfo.name);
        // A non-null result shows the service can be created and started with that intent.
        assertNotNull(Robolectric.buildService(HmsMesService.class, intent).create().startCommand(0, 1).get());
    }
}
