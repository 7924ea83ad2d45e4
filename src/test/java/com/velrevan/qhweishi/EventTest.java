/*
 * Exercises the event screens against the test server: the detail view with its images, videos and
 * a download, the live camera view, the deal screen with its plate keyboard, photos and status
 * changes, and EventLab's parsing of an event page. Before each test the user and event-image
 * stores are cleared and the admin's login response is given to UserLab with a bare host activity,
 * which also serves as the context for intents; images are cleared again afterwards. Server rows
 * are found by id under the server's lock and edited in place by some tests, and the deal test
 * restores its event in a finally block. One test points ConfigFile URLs at an unreachable port
 * and resets them with initConfig.
 */
package com.velrevan.qhweishi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.velrevan.qhweishi.base.CircularProgressView;
import com.velrevan.qhweishi.base.ConfigFile;
import com.velrevan.qhweishi.base.VideoCursorWrapper;
import com.velrevan.qhweishi.entity.Event;
import com.velrevan.qhweishi.entity.Video;
import com.velrevan.qhweishi.entity.lab.EventImageLab;
import com.velrevan.qhweishi.entity.lab.EventLab;
import com.velrevan.qhweishi.entity.lab.UserLab;
import com.velrevan.qhweishi.entity.lab.VideoDbLab;
import com.velrevan.qhweishi.event.EventDealActivity;
import com.velrevan.qhweishi.event.EventDetailActivity;
import com.velrevan.qhweishi.event.EventImageActivity;
import com.velrevan.qhweishi.event.EventLiveActivity;
import com.velrevan.qhweishi.event.MyJzVideo;
import com.velrevan.qhweishi.utils.TimeUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cn.hutool.http.HttpRequest;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import cn.jzvd.JzvdStd;

/**
 * The parser test below takes its request token from the user that login() stores.
 */
public class EventTest extends AppTest {

    /**
     * Created but never started, this activity serves only as a Context for intents and UserLab.
     */
    private Activity host;

    @Before
    public void login() throws Exception {
        // Static stores are cleared so nothing from an earlier test carries over.
        UserLab.clearUser();
        EventImageLab.clearEventImages();
        host = Robolectric.buildActivity(Activity.class).create().get();
        UserLab.getUser(host, loginResponse("admin", "admin123"));
    }

    @After
    public void clearImages() {
        EventImageLab.clearEventImages();
    }

    /**
     * Waits until the event field reads EV- plus the id, for example EV-1001 for 1001, so callers
     * see a loaded screen.
     */
    private EventDetailActivity detail(long id) {
        EventDetailActivity a = Robolectric.buildActivity(EventDetailActivity.class,
                EventDetailActivity.newIntent(host, id)).setup().get();
        waitUntil(() -> field(a, R.id.event_detail_event).equals("EV-" + id));
        return a;
    }

    /**
     * Linear search by id under the server lock; it returns the live JSON object, so set and
     * remove change the server's data, and null when no row matches, which is how a deletion is
     * proved.
     */
    private JSONObject row(String table, long id) {
        synchronized (server) {
            for (Object o : server.data().getJSONArray(table)) {
                if (((JSONObject) o).getLong("id") == id) {
                    return (JSONObject) o;
                }
            }
        }
        return null;
    }

    @Test
    public void eventDetailShowsFieldsImagesVideosAndRecordsADownload() throws Exception {
        // The rows are edited before the screen opens so the first load already sees them.
        synchronized (server) {
            row("videos", 701).remove("started");
            row("videos", 702).set("failed", true).remove("started");
        }
        EventDetailActivity a = detail(1001);
        assertEquals("QH-001", field(a, R.id.event_detail_code));
        assertEquals("西宁工务段", field(a, R.id.event_detail_dept));

        // image grid -> full-screen pager at the tapped image
        RecyclerView images = a.findViewById(R.id.event_detail_image_recyclerview);
        // Waits for both image rows and for the second image's bitmap in EventImageLab before
        // anything is tapped.
        waitUntil(() -> images.getChildCount() == 2 && EventImageLab.getEventImages().get(1).getBitmap() != null);
        // a volume key is left to the system and keeps the images
        assertFalse(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(2, EventImageLab.getEventImages().size());
        // Tapping the image at index 1 must open the pager at item 1.
        images.getChildAt(1).findViewById(R.id.item_event_image).performClick();
        ActivityController<EventImageActivity> bigScreen = nextScreen(a, EventImageActivity.class);
        EventImageActivity big = bigScreen.get();
        ViewPager pager = big.findViewById(R.id.image_view_pager);
        assertEquals(1, pager.getCurrentItem());
        boolean shown = false;
        // A ViewPager keeps neighbouring pages as children in no fixed order, so every child is
        // searched for the one showing 2 of /2 with a drawable.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            shown |= text(page, R.id.event_deal_image_number).equals("2") && text(page, R.id.event_deal_image_all).equals("/2")
                    && ((ImageView) page.findViewById(R.id.event_deal_big_image)).getDrawable() != null;
        }
        assertTrue(shown);
        // The pager screen is closed before the videos are examined.
        bigScreen.pause().stop().destroy();

        // videos: 701 prepares over a few polls, 702 failed until recovered
        RecyclerView videos = a.findViewById(R.id.event_detail_video_recyclerview);
        waitUntil(() -> videos.getChildCount() == 2);
        MyJzVideo first = videos.getChildAt(0).findViewById(R.id.item_event_video);
        MyJzVideo failed = videos.getChildAt(1).findViewById(R.id.item_event_video);
        assertEquals("视频获取失败，请点击恢复", text(failed, R.id.video_text));
        // Only clip 702 is in the failed state, so its recover button is the one tapped.
        failed.mRecover.performClick();
        waitUntil(() -> "请求成功".equals(ShadowToast.getTextOfLatestToast()));
        // The first clip shows its progress view while it prepares, and only afterwards do both
        // surface containers hide.
        waitUntil(() -> first.findViewById(R.id.video_progress).getVisibility() == View.VISIBLE);
        waitUntil(() -> first.findViewById(R.id.surface_linear).getVisibility() == View.GONE
                && failed.findViewById(R.id.surface_linear).getVisibility() == View.GONE);

        // download of 701, recorded under its start time in the stored form
        ViewGroup bottom = first.getBottomView();
        // The download button is the last child of the clip's bottom bar.
        bottom.getChildAt(bottom.getChildCount() - 1).performClick();
        waitUntil(() -> "下载成功".equals(ShadowToast.getTextOfLatestToast()));
        String alarm = row("events", 1001).getStr("alarmTime");
        // The stored key is alarmTime minus 15 seconds in the same pattern, so 10:00:30 gives
        // 10:00:15; swapping the space for T lets LocalDateTime.parse read the stored form.
        String key = LocalDateTime.parse(alarm.replace(' ', 'T')).minusSeconds(15)
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        Video video;
        // try-with-resources closes the cursor even if an assertion fails; moveToFirst fails the
        // test when no row has that code and time.
        try (VideoCursorWrapper c = VideoDbLab.queryVideos("eventCode = ? and time = ?", new String[]{"EV-1001", key})) {
            assertTrue(c.moveToFirst());
            video = c.getVideo();
        }
        assertTrue(video.getDownloaded());
        assertTrue(new File(video.getPath()).length() > 0);

        // reopened: 701 plays its local copy without a download button, 702 keeps its own URL and button
        RecyclerView reopened = detail(1001).findViewById(R.id.event_detail_video_recyclerview);
        waitUntil(() -> reopened.getChildCount() == 2);
        MyJzVideo local = reopened.getChildAt(0).findViewById(R.id.item_event_video);
        MyJzVideo other = reopened.getChildAt(1).findViewById(R.id.item_event_video);
        assertEquals(video.getPath(), ((JzvdStd) local.findViewById(R.id.my_video)).jzDataSource.getCurrentUrl());
        // The hidden last child shows that no download is offered for the local copy.
        assertEquals(View.GONE, local.getBottomView().getChildAt(local.getBottomView().getChildCount() - 1).getVisibility());
        assertTrue(((JzvdStd) other.findViewById(R.id.my_video)).jzDataSource.getCurrentUrl().toString().endsWith("/702.mp4"));
        assertEquals(View.VISIBLE, other.getBottomView().getChildAt(other.getBottomView().getChildCount() - 1).getVisibility());
        idle(1500); // 701's first poll finds it ready and keeps the local copy
        assertEquals(video.getPath(), ((JzvdStd) local.findViewById(R.id.my_video)).jzDataSource.getCurrentUrl());

        // refresh asks the server to prepare the clip again
        long before = System.currentTimeMillis();
        first.mRefresh.performClick();
        waitUntil(() -> "刷新成功".equals(ShadowToast.getTextOfLatestToast()));
        waitUntil(() -> row("videos", 701).getLong("started") >= before);

        // rebound rows keep one download icon each
        int icons = local.getBottomView().getChildCount() + other.getBottomView().getChildCount();
        reopened.getAdapter().notifyDataSetChanged();
        idle(100);
        assertEquals(icons, local.getBottomView().getChildCount() + other.getBottomView().getChildCount());
    }

    @Test
    public void liveViewShowsTheBridgeCameraUntilClosed() {
        EventDetailActivity a = detail(1006);
        a.findViewById(R.id.event_live_text).performClick();
        ActivityController<EventLiveActivity> liveScreen = nextScreen(a, EventLiveActivity.class);
        EventLiveActivity live = liveScreen.get();
        View screen = live.getWindow().getDecorView();
        // The live status arrives after the camera connects, so it is waited for before the name
        // and code are read.
        waitUntil(() -> text(screen, R.id.event_live_status).equals("在线"));
        assertEquals("1号桥北侧摄像头", text(screen, R.id.event_live_name));
        assertEquals("SSAA-100001-ABCDE", text(screen, R.id.event_live_code));
        // A 4x4 canvas records what the video view draws; while live it must include a fill in
        // 0xFF333333.
        Canvas frame = new Canvas(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        live.findViewById(R.id.event_live_video).draw(frame);
        assertTrue(shadowOf(frame).getDescription().contains("draw color " + 0xFF333333));

        // closing the screen ends the live video
        liveScreen.pause().stop().destroy();
        // After destroy, a fresh canvas must record no colour fill at all.
        idle(100);
        Canvas after = new Canvas(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        live.findViewById(R.id.event_live_video).draw(after);
        assertFalse(shadowOf(after).getDescription().contains("draw color"));
    }

    @Test
    public void videoPollingGoesOnWhenTheDetailComesBack() {
        synchronized (server) {
            // Removing 705's start time puts the clip in the state that is polled until it is
            // ready.
            row("videos", 705).remove("started");
        }
        ActivityController<EventDetailActivity> screen = Robolectric.buildActivity(EventDetailActivity.class,
                EventDetailActivity.newIntent(host, 1006L)).setup();
        RecyclerView videos = screen.get().findViewById(R.id.event_detail_video_recyclerview);
        waitUntil(() -> videos.getChildCount() == 1);
        // The screen is stopped while polls would be due and then resumed; the surface hiding
        // afterwards shows that polling went on.
        screen.pause().stop();
        idle(1500);
        screen.restart().resume();
        waitUntil(() -> videos.getChildAt(0).findViewById(R.id.surface_linear).getVisibility() == View.GONE);
    }

    @Test
    public void progressRingDrawsTheTitleGivenWithAnAnimation() {
        CircularProgressView ring = new CircularProgressView(host);
        // Measured and laid out at 100 by 100 so that draw has a size to work with.
        ring.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        ring.layout(0, 0, 100, 100);
        ring.setProgress(40, "40.0%", 300);
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        ring.draw(canvas);
        // The first text event must be the title string given, not something derived from the
        // number 40.
        assertEquals("40.0%", shadowOf(canvas).getDrawnTextEvent(0).text);
    }

    @Test
    public void missingEventAndUnreachableServerLeaveTheScreensUsable() {
        // no such event: the detail tells of the error; a live tap and picked times open nothing
        EventDetailActivity a = Robolectric.buildActivity(EventDetailActivity.class, EventDetailActivity.newIntent(host, 9999L)).setup().get();
        waitUntil(() -> "网络异常！".equals(ShadowToast.getTextOfLatestToast()));
        a.findViewById(R.id.event_live_text).performClick();
        // Even with a picked time, no screen may start while the event is unknown.
        a.sendContent(new ArrayList<>(Collections.singletonList("2026-01-01 00:00:00")));
        assertNull(shadowOf(a).getNextStartedActivity());

        // the server refuses to complete it, so the button is not marked completed
        EventDealActivity deal = Robolectric.buildActivity(EventDealActivity.class, EventDealActivity.newIntent(host, 9999L)).setup().get();
        Button complete = deal.findViewById(R.id.event_deal_complete_button);
        complete.performClick();
        // idle(1500) gives the refused completion time to come back; the button must stay enabled.
        confirm();
        idle(1500);
        assertTrue(complete.isEnabled());

        // without a network the deal screen still offers the add button, and refresh crashes no thread
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions from any thread are caught into crash[0]; the earlier handler is put
        // back in finally.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
        try {
            RecyclerView videos = detail(1006).findViewById(R.id.event_detail_video_recyclerview);
            waitUntil(() -> videos.getChildCount() == 1);
            // Port 1 on localhost is not expected to accept connections, so the refresh and image
            // requests fail.
            ConfigFile.IMAGE_URL = ConfigFile.REFRESH_URL = "http://127.0.0.1:1/";
            ((MyJzVideo) videos.getChildAt(0).findViewById(R.id.item_event_video)).mRefresh.performClick();
            RecyclerView grid = Robolectric.buildActivity(EventDealActivity.class, EventDealActivity.newIntent(host, 1006L)).setup().get()
                    .findViewById(R.id.event_deal_image);
            waitUntil(() -> grid.getChildCount() == 1);
            idle(300);
            // No thread may have died, and no refresh may have been reported as successful.
            assertNull(crash[0]);
            assertFalse(ShadowToast.showedToast("刷新成功"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(was);
            // Resets the URLs so later tests reach the server again.
            ConfigFile.initConfig();
        }
    }

    /**
     * Searches only the keyboard's first child group for a key with this exact text and fails the
     * test when none matches.
     */
    private static View key(ViewGroup keyboard, String key) {
        ViewGroup keys = (ViewGroup) keyboard.getChildAt(0);
        for (int i = 0; i < keys.getChildCount(); i++) {
            if (((TextView) keys.getChildAt(i)).getText().toString().equals(key)) {
                return keys.getChildAt(i);
            }
        }
        throw new AssertionError("no key " + key);
    }

    /**
     * Clicks the positive button of the most recently shown dialog.
     */
    private static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
    }

    /**
     * Joins the names of the event's server images, each followed by a space, for example temp.jpg
     * test.jpg, so contains can check a name.
     */
    private String imageNames(long eventId) {
        StringBuilder names = new StringBuilder();
        synchronized (server) {
            for (Object o : server.data().getJSONArray("images")) {
                if (((JSONObject) o).getLong("eventId") == eventId) {
                    names.append(((JSONObject) o).getStr("name")).append(' ');
                }
            }
        }
        return names.toString();
    }

    /**
     * Writes a 64 by 48 PNG and closes the given stream, even when compress fails.
     */
    private static void writePhoto(OutputStream out) throws Exception {
        try (OutputStream o = out) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }

    @Test
    public void dealEntersPlateHandlesPhotosAndStoresFalseReportThenCompletion() throws Exception {
        // saved is a separate copy parsed from the row's text; the finally clears the live row and
        // refills it from that copy.
        JSONObject event = row("events", 1002), saved = JSONUtil.parseObj(event.toString());
        try {
            EventDetailActivity a = detail(1002);
            // The event's stored image must be loaded before the deal screen is opened.
            waitUntil(() -> EventImageLab.getEventImages().size() == 1 && EventImageLab.getEventImages().get(0).getBitmap() != null);
            a.findViewById(R.id.event_detail_event_deal).performClick();
            EventDealActivity deal = next(a, EventDealActivity.class);
            RecyclerView grid = deal.findViewById(R.id.event_deal_image);
            // The deal grid starts with two cells before any photo is added.
            waitUntil(() -> grid.getChildCount() == 2);

            // plate: a province first, then letters and digits; the seventh box completes it
            ViewGroup keyboard = deal.findViewById(R.id.event_deal_license_container);
            ((ViewGroup) deal.findViewById(R.id.event_deal_license)).getChildAt(0).performClick();
            // 青, A and 9 are typed, delete removes the 9, and 1 to 5 fill the seventh box, giving
            // the plate 青A12345 checked at the end.
            for (String k : new String[]{"青", "A", "9", "删除", "1", "2", "3", "4", "5"}) {
                key(keyboard, k).performClick();
            }
            // Filling the seventh box closes the keyboard.
            assertEquals(View.GONE, keyboard.getVisibility());

            // photos from the gallery and the camera, handed back as Android does, reach the server;
            // the gallery asks for storage and opens with the camera denied
            grid.getChildAt(1).findViewById(R.id.item_deal_image).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.bottom_picture).performClick();
            shadowOf(deal.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Request code 1 with storage granted and the camera denied must still start the
            // gallery pick.
            deal.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                    new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
            Intent pick = shadowOf(deal).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            File picked = new File(deal.getCacheDir(), "picked.png");
            writePhoto(new FileOutputStream(picked));
            // A file Uri is handed back as the gallery's result; a temp.jpg name on the server
            // then shows the upload went through.
            shadowOf(deal).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
            waitUntil(() -> imageNames(1002).contains("temp.jpg"));

            idle(0);
            // Camera permission is granted up front, so the capture intent starts without a
            // request.
            shadowOf(deal.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            grid.getChildAt(2).findViewById(R.id.item_deal_image).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.bottom_camera).performClick();
            Intent capture = shadowOf(deal).getNextStartedActivityForResult().intent;
            Uri shot = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // the camera writes the file behind the app's files-path content Uri
            assertEquals("/files/test.jpg", shot.getPath());
            // The photo is written where the Uri points before a result with null data is
            // returned, as a camera given EXTRA_OUTPUT may do.
            writePhoto(new FileOutputStream(new File(deal.getFilesDir(), "test.jpg")));
            shadowOf(deal).receiveResult(capture, Activity.RESULT_OK, null);
            // Both new photos are on the grid, which grows to four cells.
            waitUntil(() -> imageNames(1002).contains("test.jpg") && grid.getChildCount() == 4);

            // deleting the stored photo removes it on the server and from the grid
            grid.getChildAt(0).findViewById(R.id.item_deal_delete).performClick();
            confirm();
            // Image 503 losing its server row proves the server deletion, and the grid shrinks by
            // one cell.
            waitUntil(() -> row("images", 503) == null && grid.getChildCount() == 3);
            // and so does deleting the photo just picked
            grid.getChildAt(0).findViewById(R.id.item_deal_delete).performClick();
            confirm();
            waitUntil(() -> !imageNames(1002).contains("temp.jpg") && grid.getChildCount() == 2);

            deal.findViewById(R.id.event_deal_mis_button).performClick();
            confirm();
            // A false report is stored on the server as status 10.
            waitUntil(() -> row("events", 1002).getInt("status") == 10);

            ((EditText) deal.findViewById(R.id.event_deal_edit)).setText("货车刮擦限高架");
            Button complete = deal.findViewById(R.id.event_deal_complete_button);
            complete.performClick();
            confirm();
            // The button is disabled only after the server accepts the completion.
            waitUntil(() -> !complete.isEnabled());
            assertEquals("已完成", complete.getText().toString());
            JSONObject stored = row("events", 1002);
            // Completion stores status 99 together with the typed plate and description.
            assertEquals(99, (int) stored.getInt("status"));
            assertEquals("青A12345", stored.getStr("vehicleInfo"));
            assertEquals("货车刮擦限高架", stored.getStr("description"));
        } finally {
            synchronized (server) {
                event.clear();
                event.putAll(saved);
            }
        }
    }

    @Test
    public void eventLabParsesTheEventPageAndGivesNoneWithoutData() {
        // Asks for bridge QH-002 within the window from TimeUtils, with a page size large enough
        // to return every event in one page.
        JSONObject query = new JSONObject().set("sortField", "createTime").set("sortOrder", "dascend").set("bridgeCode", "QH-002")
                .set("alarmTimeStart", TimeUtils.getStartTime()).set("alarmTimeEnd", TimeUtils.getEndTime()).set("pageSize", 1000);
        // The raw response body goes straight to the parser, with the token taken from the stored
        // user.
        List<Event> events = EventLab.getEventList(host, HttpRequest.post(ConfigFile.EVENT_URL)
                .header("Authorization", UserLab.getUser(host, null).getToken()).body(query.toString()).execute().body());
        assertEquals(2, events.size());
        // The assertions expect the completed event first and the false report second.
        Event done = events.get(0), mis = events.get(1);
        assertEquals(Long.valueOf(1003), done.getId());
        assertEquals("EV-1003", done.getCode());
        assertEquals("QH-002", done.getBridgeCode());
        assertEquals(Long.valueOf(2), done.getBridgeId());
        assertEquals(Integer.valueOf(99), done.getStatus());
        assertEquals("管理员", done.getHandledBy());
        assertEquals("青A12345", done.getVehicleInfo());
        assertEquals("西宁工务段", done.getAddress());
        assertEquals(Integer.valueOf(10), mis.getStatus());
        assertEquals("温度变化引起，误报", mis.getDescription());

        // an answer without data (here: no token) gives a fresh empty list, the earlier one stays
        List<Event> none = EventLab.getEventList(host, HttpRequest.post(ConfigFile.EVENT_URL).body(query.toString()).execute().body());
        assertTrue(none.isEmpty());
        // The earlier list still holds two events, so the parser built a new list rather than
        // clearing the old one.
        assertEquals(2, events.size());
    }
}
