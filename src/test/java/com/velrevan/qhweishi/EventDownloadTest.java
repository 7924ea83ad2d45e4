/*
 * Binds EventDownloadService under Robolectric and drives its downloads through the binder,
 * checking the toasts and the files written. A second request sent on the same binder right after
 * the first leaves no file of its own. A freshly bound service then reports failure for a URL that
 * has no file.
 */
package com.velrevan.qhweishi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;
import android.os.IBinder;

import com.velrevan.qhweishi.event.EventDownloadService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import cn.hutool.http.HttpUtil;

/** The bound download service fetches the file once per service and tells the outcome in toasts. */
public class EventDownloadTest extends AppTest {

    @Test
    public void boundServiceDownloadsOnceAndToastsTheOutcome() throws Exception {
        String url = "http://www.media-host.example/files/bridges/901.jpg";
        String dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null) + "/";
        // Both target files are deleted first so the content and existence checks reflect this run
        // only.
        new File(dir, "901.jpg").delete();
        new File(dir, "again.jpg").delete();
        IBinder binder = bind();
        start(binder, url, dir, "901.jpg");
        assertEquals("下载中...", ShadowToast.getTextOfLatestToast());
        // Sent on the same binder while the first download has only just begun.
        start(binder, url, dir, "again.jpg");
        waitUntil(() -> "下载成功".equals(ShadowToast.getTextOfLatestToast()));
        // The saved file must match, byte for byte, what the same URL returns when fetched
        // directly.
        assertArrayEquals(HttpUtil.downloadBytes(url), Files.readAllBytes(new File(dir, "901.jpg").toPath()));
        assertFalse(new File(dir, "again.jpg").exists());

        // A new bind builds a new service, so this request is handled by a service with no earlier
        // download.
        start(bind(), "http://www.media-host.example/files/bridges/none.jpg", dir, "none.jpg");
        waitUntil(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    private static IBinder bind() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, EventDownloadService.class);
        // create() runs the service's onCreate before onBind is called directly with the same
        // intent.
        return Robolectric.buildService(EventDownloadService.class, intent).create().get().onBind(intent);
    }

    /** The binder's class is the service's own (package-private), so its method is reached by reflection. */
    private static void start(IBinder binder, String url, String dir, String name) throws Exception {
        // getMethod finds startDownload only because it is public; setAccessible lets the call
        // through even though the binder's class is not.
        Method start = binder.getClass().getMethod("startDownload", String.class, String.class, String.class);
        start.setAccessible(true);
        start.invoke(binder, url, dir, name);
    }
}
