package com.welbefen.dy.doorbell;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.dy.doorbell.application.SysApplication;
import com.welbefen.dy.doorbell.util.ItemClickUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.backend.BackendServer;

/**
 * Starts the backend stand-in once per test JVM and points the app at it (the setting SysApplication reads). Every
 * Robolectric test class extends it: SysApplication sets the addresses up once per JVM, so none may start before it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTestCase {
    protected static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        if (backend == null) {
            backend = BackendServer.start(0);
        }
        System.setProperty(SysApplication.PROP_BACKEND, backend.baseUrl());
    }

    private Set<Thread> threadsBefore;
    private ThreadPoolExecutor requests;

    @Before
    public void watchBackgroundWork() throws ReflectiveOperationException {
        // the double-tap guard's last tap belongs to the clock of an earlier test: Robolectric starts each test's anew
        Field lastClick = ItemClickUtils.class.getDeclaredField("lastClickTime");
        lastClick.setAccessible(true);
        lastClick.setLong(null, Long.MIN_VALUE / 2);
        threadsBefore = Thread.getAllStackTraces().keySet();
        requests = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 1, TimeUnit.SECONDS, new SynchronousQueue<>());
        ((SysApplication) RuntimeEnvironment.getApplication()).getHttpClient().setThreadPool(requests);
    }

    /** The app's own threads and HTTP requests end within the test that started them, so none posts into the next. */
    @After
    public void awaitBackgroundWork() throws InterruptedException {
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end && (requests.getActiveCount() > 0 || Thread.getAllStackTraces().keySet()
                .stream().anyMatch(t -> !threadsBefore.contains(t) && t.getName().startsWith("Thread-")))) {
            Thread.sleep(20);
        }
        requests.shutdownNow();
    }

    static SysApplication app() {
        return (SysApplication) RuntimeEnvironment.getApplication();
    }

    /** The text of the last toast (the app's own toast view, or its bonus toast); null when none showed. */
    static String toast() {
        Toast t = ShadowToast.getLatestToast();
        if (t == null) {
            return null;
        }
        TextView v = t.getView().findViewById(R.id.toast_title);
        return (v != null ? v : (TextView) t.getView().findViewById(R.id.tv_bonus_num)).getText().toString();
    }

    /** Runs the main looper until the condition holds: the app's HTTP replies arrive from loopj's threads. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
