package com.welbefen.dy.doorbell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.welbefen.dy.doorbell.activities.SettingActivity;
import com.welbefen.dy.doorbell.application.SysApplication;
import com.welbefen.dy.doorbell.util.DownLoad;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import standin.backend.BackendServer;

/** Version update: the server's patch against the installed APK or the full APK, downloaded, checked and installed. */
public class VersionUpdateTest extends BackendTestCase {
    private final BackendServer.Version seeded = backend.state.version;
    private final Map<Integer, byte[]> apks = new HashMap<>(backend.state.apks);
    private final SysApplication app = (SysApplication) RuntimeEnvironment.getApplication();

    @After
    public void restoreVersion() {
        backend.state.version = seeded;
        backend.state.apks.clear();
        backend.state.apks.putAll(apks);
    }

    /** Plays the system's download service: fetches the one enqueued URL to its destination and says it is done. */
    File completeDownload() throws Exception {
        Cursor c = ((DownloadManager) app.getSystemService(DownloadManager.class)).query(new DownloadManager.Query());
        assertEquals(1, c.getCount());
        c.moveToFirst();
        long id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
        File dest = new File(Uri.parse(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath());
        try (InputStream in = new URL(c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI))).openStream()) {
            Files.write(dest.toPath(), in.readAllBytes());
        }
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        return dest;
    }

    /** The install intent's APK bytes. */
    byte[] installed() throws Exception {
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        return Files.readAllBytes(new File(install.getData().getPath()).toPath());
    }

    @Test
    public void homeScreenUpdatePatchesTheInstalledApk() throws Exception {
        // the server is given the APK installed on phones of this version (putApk, /admin/apk)
        backend.putApk(app.getVersionCode(), Files.readAllBytes(new File(app.getPackageCodePath()).toPath()));
        backend.publishVersion(seeded.num + 1, "9.9", null);
        app.getSharedPreferences().edit().putBoolean("isFirstRunning", false).commit();
        ProfileTest.start(false);
        answerUpdate();
        File patch = completeDownload();
        assertTrue(patch.getName().endsWith(".patch"));
        assertArrayEquals(backend.state.files.get("app_" + (seeded.num + 1) + ".apk"), installed());
    }

    /** Runs the manual check on the settings screen and answers the update dialogs. */
    static void checkAndUpdate(Activity setting) {
        ProfileTest.click(setting, R.id.layout_version);
        answerUpdate();
    }

    /** "检测到新版本": update now; then "非WIFI网络连接" (Robolectric's network is mobile): go on. */
    static void answerUpdate() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_sure) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_sure).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_sure).performClick();
    }

    @Test
    public void unlessGivenTheInstalledApkTheServerSendsTheFullOneWhichIsReusedOnlyUntampered() throws Exception {
        backend.publishVersion(seeded.num + 1, "9.9", null);
        Activity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        waitFor(() -> setting.findViewById(R.id.iv_has_new_version).getVisibility() == View.VISIBLE);
        checkAndUpdate(setting);
        File apk = completeDownload();
        assertTrue(apk.getName().endsWith(".apk"));
        byte[] published = backend.state.files.get("app_" + (seeded.num + 1) + ".apk");
        assertArrayEquals(published, installed());
        waitFor(() -> app.getSharedPreferences().getString(DownLoad.FILE_SHA1, null) != null);

        // the same version again: the checked file is installed, nothing is downloaded
        checkAndUpdate(setting);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertArrayEquals(published, installed());
        // only the first download's entry, kept so that its file stays
        assertEquals(1, ((DownloadManager) app.getSystemService(DownloadManager.class)).query(new DownloadManager.Query()).getCount());

        // a changed file is refused and removed
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        checkAndUpdate(setting);
        waitFor(() -> !apk.exists());
        assertEquals("文件已被篡改，请重新进行更新", ProfileTest.toast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
