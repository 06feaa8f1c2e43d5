package com.welbefen.dy.doorbell;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welbefen.dy.doorbell.application.SysApplication;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
