/*
 * UserLab parses a login reply once and returns the same user until clearUser, storing its token
 * in the account preferences. Malformed replies either throw or are not kept, and getVersion reads
 * the new version from the version check reply. EventLab.getEventList is then called from two
 * threads at once to show that each call returns its own list.
 */
package com.velrevan.qhweishi.entity.lab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Activity;

import com.velrevan.qhweishi.AppTest;
import com.velrevan.qhweishi.base.ConfigFile;
import com.velrevan.qhweishi.entity.Event;
import com.velrevan.qhweishi.entity.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

/** The parsing the login and list screens rest on: the signed-in user and event pages. */
public class LabTest extends AppTest {

    @Test
    public void loginAnswerIsParsedOnceUntilCleared() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        String admin = loginResponse("admin", "admin123");
        UserLab.clearUser();
        User user = UserLab.getUser(activity, admin);
        assertEquals("admin", user.getUsername());
        assertEquals("西宁工务段", user.getDeptName());
        assertEquals(JSONUtil.parseObj(admin).getStr("token"), user.getToken());
        // The token is saved under "token" in the account preferences file, opened in mode 0
        // (private).
        assertEquals(user.getToken(), activity.getSharedPreferences("account", 0).getString("token", null));

        String other = loginResponse("zhangsan", "zs123456");
        // The held admin user is returned even though a different reply is passed.
        assertEquals("admin", UserLab.getUser(activity, other).getUsername());
        UserLab.clearUser();
        assertEquals("zhangsan", UserLab.getUser(activity, other).getUsername());
        UserLab.clearUser();

        // a reply that fails to parse is not kept: the next one is parsed
        assertNull(UserLab.getUser(activity, "{}").getToken());
        assertEquals("admin", UserLab.getUser(activity, admin).getUsername());
        UserLab.clearUser();
        // User text that is not JSON makes getTokenUser throw.
        assertThrows(RuntimeException.class, () -> UserLab.getTokenUser(activity, "not json", "t"));
        // This passes the user object from the login reply together with the token "t".
        assertEquals("admin", UserLab.getTokenUser(activity, JSONUtil.parseObj(admin).getStr("user"), "t").getUsername());
        UserLab.clearUser();
        // The held version is reset by reflection so that getVersion parses the next reply; "{}"
        // lacks the data it needs, so that call throws.
        ReflectionHelpers.setStaticField(UserLab.class, "version", null);
        assertThrows(RuntimeException.class, () -> UserLab.getVersion("1.0", "{}"));
        assertEquals("1.2.5", UserLab.getVersion("1.0", HttpUtil.get(ConfigFile.VERSION_CHECK_URL)).getNewVersion());
    }

    /** Two screens load their event pages at once (a fragment's first show and resume). */
    @Test
    public void eventPagesLoadedTogetherStayApart() throws Exception {
        String[] pages = new String[2];
        for (int p = 0; p < 2; p++) {
            JSONArray records = new JSONArray();
            for (int i = 0; i < 50; i++) {
                // Each page has 50 records whose code names the page, EV-0 or EV-1, and whose ids
                // differ between pages (0 to 49 and 1000 to 1049).
                records.add(new JSONObject().set("id", p * 1000 + i).set("code", "EV-" + p).set("bridgeId", 1).set("deviceId", 1)
                        .set("status", 0).set("ignored", false).set("handled", false));
            }
            pages[p] = new JSONObject().set("data", new JSONObject().set("records", records)).toString();
        }
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try {
            // Five rounds give the two calls several chances to overlap. Each result must hold
            // exactly its own page's 50 events and none from the other.
            for (int round = 0; round < 5; round++) {
                Future<List<Event>> a = pool.submit(() -> EventLab.getEventList(null, pages[0]));
                Future<List<Event>> b = pool.submit(() -> EventLab.getEventList(null, pages[1]));
                for (String code : new String[]{"EV-0", "EV-1"}) {
                    List<Event> events = (code.equals("EV-0") ? a : b).get();
                    assertEquals(50, events.size());
                    assertEquals(50, events.stream().filter(e -> e.getCode().equals(code)).count());
                }
            }
        } finally {
            pool.shutdown();
        }
    }
}
