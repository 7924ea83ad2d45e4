/*
 * Checks the update flow on the home screen. A forced-upgrade dialog appears at start, and its
 * update button downloads the apk through DownloadService and then asks to install it. The dialog
 * survives the activity being recreated, and the no-update button finishes the home. The service's
 * binder is registered for binding before anything else, since the download goes through a bound
 * service.
 */
package com.velrevan.qhweishi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;

import androidx.fragment.app.DialogFragment;

import com.velrevan.qhweishi.base.ConfigFile;
import com.velrevan.qhweishi.homepage.VHomePageActivity;
import com.velrevan.qhweishi.utils.download.DownloadService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONUtil;

/** A forced upgrade at the home's start; update downloads the apk through the bound service, no-update quits. */
public class VersionCheckTest extends AppTest {

    @Test
    public void forcedUpgradeDownloadsTheApkThenNoUpdateQuits() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, DownloadService.class);
        // Robolectric does not start services on bind, so the binder from a created
        // DownloadService is registered for that component and returned to any bindService call.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                Robolectric.buildService(DownloadService.class, intent).create().get().onBind(intent));
        VHomePageActivity home = HomeTabsTest.home(loginResponse("admin", "admin123"));
        waitUntil(() -> home.getSupportFragmentManager().findFragmentByTag("update") != null);
        idle(0);
        Dialog dialog = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("update")).getDialog();
        assertTrue(dialog.isShowing());

        String apkUrl = JSONUtil.parseObj(HttpUtil.get(ConfigFile.VERSION_CHECK_URL)).getJSONObject("data").getStr("apkUrl");
        // The saved file is named after the new version. Deleting it first means the byte
        // comparison checks this download, not an old file.
        File apk = new File(home.getExternalFilesDir(null), "1.2.5.apk");
        apk.delete();
        dialog.findViewById(R.id.bt_update).performClick();
        waitUntil(() -> "下载完成".equals(ShadowToast.getTextOfLatestToast()));
        // The saved apk must match the server's bytes exactly.
        assertArrayEquals(HttpUtil.downloadBytes(apkUrl), Files.readAllBytes(apk.toPath()));
        idle(0);
        // After the download the home starts an ACTION_VIEW intent with the apk type to install
        // it.
        Intent install = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());

        // a rotation recreates a home that shows the dialog
        ActivityController<VHomePageActivity> turned = Robolectric.buildActivity(VHomePageActivity.class, home.getIntent()).setup();
        waitUntil(() -> turned.get().getSupportFragmentManager().findFragmentByTag("update") != null);
        // recreate stands in for a rotation, and the dialog fragment must come back showing.
        turned.recreate();
        idle(0);
        assertTrue(((DialogFragment) turned.get().getSupportFragmentManager().findFragmentByTag("update")).getDialog().isShowing());

        // The first home's dialog is used, and pressing no-update must finish that home.
        dialog.findViewById(R.id.bt_no_update).performClick();
        assertTrue(home.isFinishing());
    }
}
