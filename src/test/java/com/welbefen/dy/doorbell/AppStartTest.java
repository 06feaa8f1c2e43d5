package com.welbefen.dy.doorbell;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;


import com.welbefen.dy.doorbell.activities.FirstPageActivity;
import com.welbefen.dy.doorbell.activities.GuideActivity;
import com.welbefen.dy.doorbell.application.SysApplication;
import com.welbefen.dy.doorbell.dao.SQLiteHelper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import standin.callserver.CallServer;
import standin.dutycentre.DutyCentre;

/** The start (README): the stand-ins, then the launcher's splash, then the guide on a first run and the home screen later; saves a PNG. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest extends BackendTestCase {

    /** The other stand-ins come up with the backend, each pointed at by its setting. */
    @BeforeClass
    public static void startServers() throws Exception {
        System.setProperty("welbefen.alarm", DutyCentre.start(0).url());
        System.setProperty("welbefen.callserver", CallServer.start(0).url());
    }

    /** Starts the manifest's launcher, lets the splash run, and returns the screen it reached. */
    static Activity start() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(launchClass(launch), launch).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(launchClass(next), next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        save(screen);
        return screen;
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> launchClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static void save(Activity screen) {
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("start.png", "target/start-screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        System.out.println("start reached " + screen.getClass().getSimpleName() + ", screenshot " + png.getAbsolutePath());
    }

    @Test
    public void firstStartShowsTheGuideThenTheHomeScreen() {
        assertEquals(GuideActivity.class, start().getClass());
        SysApplication app = (SysApplication) RuntimeEnvironment.getApplication();
        app.getSharedPreferences().edit().putBoolean("isFirstRunning", false).commit();
        assertEquals(FirstPageActivity.class, start().getClass());
    }

    @Test
    public void aStartAfterAnUpdateReplacesTheOlderDatabaseBeforeOpeningIt() {
        Application app = RuntimeEnvironment.getApplication();
        File file = app.getDatabasePath("doorbell.db");
        file.delete();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.setVersion(2);
        old.close();
        SQLiteHelper.init(app); // as SysApplication.onCreate does
        SQLiteHelper helper = new SQLiteHelper(app);
        assertEquals(58, helper.getTotalCounts("citys_table", "1=1", null));
        assertEquals(3, helper.getReadableDatabase().getVersion());
    }
}
