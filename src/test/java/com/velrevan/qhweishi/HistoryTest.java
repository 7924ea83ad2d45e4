/*
 * Drives the history-video screens under Robolectric against the test server: the event detail and
 * the home screen both lead to HistoryDetailActivity, a time picked in a dialog becomes a row, and
 * each row's download button moves from loading to ready to done. Helpers search views
 * recursively, turn the picker wheels, find a row by its formatted time, and read the single
 * stored video record for a bridge and time through VideoDbLab. Each test starts with no user, no
 * event images and a fresh plain Activity that serves as context. Later tests count live threads
 * by their stack frames, and run DownloadTask directly with a proxy listener.
 */
package com.velrevan.qhweishi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ikovac.timepickerwithseconds.TimePicker;
import com.velrevan.qhweishi.base.VideoCursorWrapper;
import com.velrevan.qhweishi.entity.Bridge;
import com.velrevan.qhweishi.entity.Device;
import com.velrevan.qhweishi.entity.Video;
import com.velrevan.qhweishi.entity.lab.EventImageLab;
import com.velrevan.qhweishi.entity.lab.UserLab;
import com.velrevan.qhweishi.entity.lab.VideoDbLab;
import com.velrevan.qhweishi.event.EventDetailActivity;
import com.velrevan.qhweishi.history.DownloadListener;
import com.velrevan.qhweishi.history.DownloadTask;
import com.velrevan.qhweishi.history.HistoryActivity;
import com.velrevan.qhweishi.history.HistoryDetailActivity;
import com.velrevan.qhweishi.history.TestActivity;
import com.velrevan.qhweishi.homepage.HomePageActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONUtil;
import cn.jzvd.Jzvd;

public class HistoryTest extends AppTest {

    /**
     * Rebuilt before every test; it is only used as the Context for newIntent, getVideoDb and
     * getExternalFilesDir, never shown itself.
     */
    private Activity host;

    @Before
    public void clearUser() {
        // Static user and event-image state would otherwise carry a login or images from one test
        // into the next.
        UserLab.clearUser();
        EventImageLab.clearEventImages();
        host = Robolectric.buildActivity(Activity.class).create().get();
    }

    /** A time n days back, as the app stores it. */
    private static String daysAgo(int n, String time) {
        // LocalDate prints as yyyy-MM-dd, so daysAgo(2, "09:15:20") gives "<date two days back>
        // 09:15:20", the same text form the videos table stores and that stored() matches on.
        return LocalDate.now().minusDays(n) + " " + time;
    }

    private static <T> T find(View v, Class<T> type) {
        // Depth-first search: the view itself wins, then the first match among its children in
        // order; null when nothing matches.
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        // The instanceof test in the loop condition keeps leaf views from being cast, so they end
        // the loop at once.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Turns the picker dialog's wheels to the time and confirms. */
    private static void pick(FragmentActivity a, String tag, String time) {
        idle(0);
        // The idle before this lets the fragment transaction run; with no fragment under that tag
        // the lookup gives null and getDialog throws.
        Dialog d = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        // Swapping the space for 'T' turns the stored form into ISO-8601 text that
        // LocalDateTime.parse accepts.
        LocalDateTime t = LocalDateTime.parse(time.replace(' ', 'T'));
        // DatePicker months count from zero, so March (3) is passed as 2.
        find(d.getWindow().getDecorView(), DatePicker.class).updateDate(t.getYear(), t.getMonthValue() - 1, t.getDayOfMonth());
        // The picker's first child holds the three NumberPicker wheels in hour, minute, second
        // order, which the next three lines rely on.
        ViewGroup wheels = (ViewGroup) find(d.getWindow().getDecorView(), TimePicker.class).getChildAt(0);
        ((NumberPicker) wheels.getChildAt(0)).setValue(t.getHour());
        ((NumberPicker) wheels.getChildAt(1)).setValue(t.getMinute());
        ((NumberPicker) wheels.getChildAt(2)).setValue(t.getSecond());
        // button1 is the dialog's positive button; the idle afterwards lets the work posted by the
        // click run before the test goes on.
        d.findViewById(android.R.id.button1).performClick();
        idle(0);
    }

    /** The history row showing the stored time. */
    private static View row(Activity a, String time) {
        // A stored "… 09:15:20" shows as the year, month and day with 年, 月 and 日 after them, then
        // 09:15:20, so the comparison is made on that text.
        String shown = LocalDateTime.parse(time.replace(' ', 'T')).format(DateTimeFormatter.ofPattern("yyyy年MM月dd日 HH:mm:ss"));
        RecyclerView list = a.findViewById(R.id.history_detail_recycler_view);
        // Only rows currently attached to the RecyclerView are searched, so a row scrolled out of
        // view ends in the AssertionError below.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.progress_time).equals(shown)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row for " + time);
    }

    /**
     * Asserting exactly one record makes a duplicate bridge-and-time pair fail here;
     * try-with-resources closes the cursor even when the assertion throws.
     */
    private static Video stored(String bridge, String time) {
        try (VideoCursorWrapper c = VideoDbLab.queryVideos("bridge = ? and time = ?", new String[]{bridge, time})) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getVideo();
        }
    }

    @Test
    public void eventHistoryTimeOpensTheHistoryVideoScreen() throws Exception {
        // Logs in as admin so the event screen's server requests carry a user.
        UserLab.getUser(host, loginResponse("admin", "admin123"));
        EventDetailActivity a = Robolectric.buildActivity(EventDetailActivity.class,
                EventDetailActivity.newIntent(host, 1006L)).setup().get();
        // The event fields must be filled before the time is picked, since the history screen is
        // opened with this event's bridge.
        waitUntil(() -> field(a, R.id.event_detail_code).equals("QH-001"));
        // the bridge and camera answers follow the fields
        waitUntil(() -> ReflectionHelpers.getField(a, "mDevice") != null
                && ((Device) ReflectionHelpers.getField(a, "mDevice")).getCode() != null);
        // Opens the time dialog tagged "EventDialog" that pick() turns.
        a.findViewById(R.id.event_live_time).performClick();
        String time = daysAgo(2, "09:15:20");
        pick(a, "EventDialog", time);

        // The next started activity must be the history screen, showing the event's bridge code.
        HistoryDetailActivity h = next(a, HistoryDetailActivity.class);
        assertEquals("QH-001", text(h, R.id.history_detail_bridge_code));
        View row = row(h, time);
        // the layout already reads 下载: wait for the stored state that the poll sets with it
        waitUntil(() -> stored("QH-001", time).getCompleted());
        // The row's download button then reads 下载, ready for download.
        assertEquals("下载", text(row, R.id.history_detail_download));
    }

    @Test
    public void historyVideoPollsDownloadsToTheRecordedPathAndPlays() throws Exception {
        // Starts from the home screen with a fresh login and goes through the bridge list, the
        // normal route into history.
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class,
                HomePageActivity.newIntent(host, loginResponse("admin", "admin123"))).setup().get();
        home.findViewById(R.id.home_btn_history).performClick();
        HistoryActivity bridges = next(home, HistoryActivity.class);
        RecyclerView list = bridges.findViewById(R.id.history_recycler_view);
        // Three bridges are expected, and the second must be QH-002, whose row is opened.
        waitUntil(() -> list.getChildCount() == 3);
        assertEquals("QH-002", text(list.getChildAt(1), R.id.item_history_bridge_code));
        list.getChildAt(1).performClick();

        HistoryDetailActivity h = next(bridges, HistoryDetailActivity.class);
        h.findViewById(R.id.history_search_start).performClick();
        String time = daysAgo(3, "10:20:30");
        pick(h, "HistoryDialog", time);
        View row = row(h, time);
        TextView download = row.findViewById(R.id.history_detail_download);
        // While the row polls for the clip, the button shows 视频加载中... and is disabled; it is then
        // enabled and reads 下载.
        waitUntil(() -> download.getText().toString().equals("视频加载中...") && !download.isEnabled());
        waitUntil(download::isEnabled);
        assertEquals("下载", download.getText().toString());

        download.performClick();
        waitUntil(() -> download.getText().toString().equals("完成"));
        Video video = stored("QH-002", time);
        assertTrue(video.getDownloaded());
        // The saved file must match, byte for byte, a fresh download of the URL the record holds.
        assertArrayEquals(HttpUtil.downloadBytes(video.getUrl()), Files.readAllBytes(new File(video.getPath()).toPath()));

        // Start opens TestActivity, whose player must be preparing the local path rather than the
        // remote URL.
        row.findViewById(R.id.history_detail_start).performClick();
        Jzvd player = next(h, TestActivity.class).findViewById(R.id.history_video);
        assertEquals(video.getPath(), player.jzDataSource.getCurrentUrl());
        assertEquals(Jzvd.STATE_PREPARING, player.state);
    }

    @Test
    public void historyRowsShowTheirStoredStateAndRejectRepeatedTimes() throws Exception {
        UserLab.getUser(host, loginResponse("admin", "admin123"));
        // Two rows four days back, both completed; only done is also downloaded, so the two take
        // different button states.
        String done = daysAgo(4, "08:00:10"), ready = daysAgo(4, "08:05:00");
        for (String time : new String[]{done, ready}) {
            ContentValues values = new ContentValues();
            values.put("bridge", "QH-002");
            values.put("time", time);
            values.put("completed", true);
            values.put("downloaded", time.equals(done));
            VideoDbLab.getVideoDb(host).insert("videos", null, values);
        }
        Bridge bridge = new Bridge();
        bridge.setCode("QH-002");
        Device camera = new Device();
        camera.setCode("SSAA-100002-BCDEF");
        HistoryDetailActivity h = Robolectric.buildActivity(HistoryDetailActivity.class,
                HistoryDetailActivity.newIntent(host, bridge, camera)).setup().get();
        RecyclerView list = h.findViewById(R.id.history_detail_recycler_view);
        // The count before the range search, so the number of rows it adds can be checked.
        int before = list.getAdapter().getItemCount();
        // A downloaded row shows 完成 with its download disabled but start enabled; a completed, not
        // downloaded row shows 下载 and stays enabled.
        assertEquals("完成", text(row(h, done), R.id.history_detail_download));
        assertFalse(row(h, done).findViewById(R.id.history_detail_download).isEnabled());
        assertTrue(row(h, done).findViewById(R.id.history_detail_start).isEnabled());
        assertEquals("下载", text(row(h, ready), R.id.history_detail_download));
        assertTrue(row(h, ready).findViewById(R.id.history_detail_download).isEnabled());

        // a 9-minute range gives ten times; the one already listed is not added again
        h.findViewById(R.id.history_search_long).performClick();
        // Picking ready as the start of the range makes ready the first of the ten minutes, so the
        // toast is expected and 9 rows are added.
        pick(h, "HistoryLongDialog", ready);
        assertEquals("已存在该时间段视频", ShadowToast.getTextOfLatestToast());
        assertEquals(before + 9, list.getAdapter().getItemCount());
        // The range's last time is ready plus nine minutes, e.g. 08:05:00 becomes 08:14:00,
        // written back in the stored form.
        String last = LocalDateTime.parse(ready.replace(' ', 'T')).plusMinutes(9)
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        // New rows are stored as not yet loaded.
        assertFalse(stored("QH-002", last).getCompleted());
        // Waits until no visible row is still loading, meaning every row is either enabled or
        // already shows 完成.
        waitUntil(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (!list.getChildAt(i).findViewById(R.id.history_detail_download).isEnabled()
                        && !text(list.getChildAt(i), R.id.history_detail_download).equals("完成")) {
                    return false;
                }
            }
            return true;
        });

        // a bridge without a camera: nothing listed, no time can be picked
        Bridge bare = new Bridge();
        // A bridge passed with a null camera: the screen must say so, disable both time searches
        // and show the empty-data text.
        bare.setCode("QH-003");
        HistoryDetailActivity none = Robolectric.buildActivity(HistoryDetailActivity.class,
                HistoryDetailActivity.newIntent(host, bare, null)).setup().get();
        assertEquals("当前桥涵未绑定摄像头", ShadowToast.getTextOfLatestToast());
        assertFalse(none.findViewById(R.id.history_search_start).isEnabled());
        assertFalse(none.findViewById(R.id.history_search_long).isEnabled());
        assertEquals(View.VISIBLE, none.findViewById(R.id.history_data_text).getVisibility());
    }

    /** Stores rows of a bridge, loaded or not, and gives its history screen with QH-002's camera. */
    private Intent screen(String code, boolean completed, String... times) {
        // Rows are stored with only bridge, time and completed; url and downloaded stay unset.
        for (String time : times) {
            ContentValues values = new ContentValues();
            values.put("bridge", code);
            values.put("time", time);
            values.put("completed", completed);
            VideoDbLab.getVideoDb(host).insert("videos", null, values);
        }
        Bridge bridge = new Bridge();
        bridge.setCode(code);
        Device camera = new Device();
        // Every screen built here uses QH-002's camera code, whatever the bridge code is.
        camera.setCode("SSAA-100002-BCDEF");
        return HistoryDetailActivity.newIntent(host, bridge, camera);
    }

    /** The video server's clip address of the camera at that time, once ready. */
    private static String clip(String time) {
        // Asks the video server for the camera's clip at that time, with the space URL-encoded,
        // and returns the mp4 field of its data object.
        return JSONUtil.parseObj(HttpUtil.get("http://download.video-server.example/sdupload4.php?dt=1&u=SSAA-100002-BCDEF&t1="
                + time.replace(" ", "%20"))).getJSONObject("data").getStr("mp4");
    }

    /** Threads still running code of the history screens. */
    private static long historyThreads() {
        // A thread counts when any frame of its stack is in the history package, so the main
        // thread counts too while it runs such code.
        return Thread.getAllStackTraces().values().stream().filter(s -> Arrays.stream(s)
                .anyMatch(f -> f.getClassName().startsWith("com.velrevan.qhweishi.history."))).count();
    }

    @Test
    public void failedLoadsStopTheSpinnerToastAndEndTheirThreads() throws Exception {
        UserLab.getUser(host, loginResponse("admin", "admin123"));
        // The row is stored before the server stops, so the detail screen has one row whose load
        // must fail.
        Intent detail = screen("H-FAIL", false, daysAgo(5, "11:00:00"));
        server.stop();
        HistoryActivity bridges = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        SwipeRefreshLayout swipe = bridges.findViewById(R.id.history_swipe_refresh);
        // The bridge list's failed load gives exactly one toast and must also stop its refresh
        // spinner.
        waitUntil(() -> ShadowToast.shownToastCount() == 1 && !swipe.isRefreshing());
        assertEquals("网络异常！", ShadowToast.getTextOfLatestToast());
        Robolectric.buildActivity(HistoryDetailActivity.class, detail).setup();
        // The detail screen's failed load adds the second toast.
        waitUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("网络异常！", ShadowToast.getTextOfLatestToast());
        idle(500);
        // Half a second later, no thread of either history screen may still be running.
        assertEquals(0, historyThreads());
    }

    @Test
    public void aRowPollsOnOneThreadUntilTheScreenCloses() throws Exception {
        UserLab.getUser(host, loginResponse("admin", "admin123"));
        // before the camera's recordings: the server never has this clip ready
        ActivityController<HistoryDetailActivity> c = Robolectric.buildActivity(HistoryDetailActivity.class,
                screen("H-POLL", false, daysAgo(10, "07:00:00"))).setup();
        ((RecyclerView) c.get().findViewById(R.id.history_detail_recycler_view)).getAdapter().notifyDataSetChanged();
        idle(2500);
        assertEquals(1, historyThreads());
        // Closing the screen must end the poll, leaving no history thread after the wait.
        c.pause().stop().destroy();
        idle(1500);
        assertEquals(0, historyThreads());
    }

    @Test
    public void answersArrivingAfterTheirRowIsBoundAgainAreStoredOnTheirOwnVideos() throws Exception {
        UserLab.getUser(host, loginResponse("admin", "admin123"));
        // Thirty loaded rows, one minute apart, are stored with a and b so that scrolling rebinds
        // rows while the answers for a and b are pending.
        String a = daysAgo(6, "09:00:00"), b = daysAgo(6, "09:10:00");
        String[] loaded = new String[30];
        for (int i = 0; i < loaded.length; i++) {
            loaded[i] = daysAgo(6, String.format("10:%02d:00", i));
        }
        // The download of b can only start once the server has its clip.
        waitUntil(() -> !clip(b).isEmpty());
        screen("H-SCROLL", false, a);
        ContentValues values = new ContentValues();
        values.put("bridge", "H-SCROLL");
        values.put("time", b);
        values.put("completed", true);
        values.put("url", clip(b));
        // b is stored completed with its clip URL, so its download button is usable at once.
        VideoDbLab.getVideoDb(host).insert("videos", null, values);
        HistoryDetailActivity h = Robolectric.buildActivity(HistoryDetailActivity.class, screen("H-SCROLL", true, loaded)).setup().get();
        // Starts the download of b before any scrolling.
        row(h, b).findViewById(R.id.history_detail_download).performClick();
        // a is ready after 4 s and b downloads: both answers wait for the UI thread while their rows show loaded videos
        Thread.sleep(6000);
        ((RecyclerView) h.findViewById(R.id.history_detail_recycler_view)).scrollBy(0, 100000);
        idle(0);
        // Loaded rows have neither a URL nor a download, so a count of 2 shows that no answer was
        // stored on the video of a rebound row.
        try (VideoCursorWrapper c = VideoDbLab.queryVideos("bridge = ? and (url is not null or downloaded)", new String[]{"H-SCROLL"})) {
            assertEquals(2, c.getCount());
        }
        assertEquals(clip(a), stored("H-SCROLL", a).getUrl());
        assertTrue(new File(stored("H-SCROLL", b).getPath()).isFile());
    }

    @Test
    public void twoTimesSecondsApartDownloadToTheirOwnFiles() throws Exception {
        UserLab.getUser(host, loginResponse("admin", "admin123"));
        // Four seconds apart, so both times fall in one minute.
        String[] times = {daysAgo(5, "14:00:01"), daysAgo(5, "14:00:05")};
        waitUntil(() -> !clip(times[0]).isEmpty() && !clip(times[1]).isEmpty());
        HistoryDetailActivity h = Robolectric.buildActivity(HistoryDetailActivity.class, screen("H-SPAN", false, times)).setup().get();
        for (String t : times) {
            TextView download = row(h, t).findViewById(R.id.history_detail_download);
            waitUntil(download::isEnabled);
            download.performClick();
            waitUntil(() -> download.getText().toString().equals("完成"));
        }
        for (String t : times) {
            // Each file must equal its own clip, so neither download overwrote the other's file.
            assertArrayEquals(HttpUtil.downloadBytes(clip(t)), Files.readAllBytes(new File(stored("H-SPAN", t).getPath()).toPath()));
        }
    }

    @Test
    public void aResumedDownloadAnsweredWholeIsWrittenFromTheStart() throws Exception {
        // this server answers without ranges
        String url = "http://127.0.0.1:18082/version/check";
        // The full body, used both to build the partial file and as the expected result.
        byte[] whole = HttpUtil.downloadBytes(url);
        File file = new File(host.getExternalFilesDir("Videos"), "part.mp4");
        // A 10-byte prefix on disk makes the task resume from byte 10.
        Files.write(file.toPath(), Arrays.copyOf(whole, 10));
        String[] result = new String[1];
        // The proxy ignores onProgress and records the name of any other callback; the directory
        // is passed with a trailing separator and the file name apart.
        new DownloadTask((DownloadListener) Proxy.newProxyInstance(DownloadListener.class.getClassLoader(), new Class<?>[]{DownloadListener.class},
                (p, m, args) -> m.getName().equals("onProgress") ? null : (result[0] = m.getName())), file.getParent() + File.separator, "part.mp4").execute(url);
        waitUntil(() -> result[0] != null);
        assertEquals("onSuccess", result[0]);
        // With ranges ignored by the server, the file must hold the whole body once, not the 10
        // bytes followed by the full answer.
        assertArrayEquals(whole, Files.readAllBytes(file.toPath()));
    }
}
