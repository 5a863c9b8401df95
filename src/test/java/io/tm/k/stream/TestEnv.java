package io.tm.k.stream;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import io.tm.k.stream.common.Common;
import io.tm.k.stream.network.KTV_RestfulAdapter;
import io.tm.k.stream.stub.WebStandIn;

/** The stand-ins the app talks to, and waiting for work that runs off the main thread. */
public final class TestEnv {
    private static WebStandIn web;

    /** Starts the web stand-in once and points the app's settings at it. */
    public static WebStandIn web() {
        if (web == null) web = WebStandIn.start();
        Common.URL_Y = web.url();
        Common.URL_Y_IMG = web.url();
        KTV_RestfulAdapter.BASE_URL = web.url() + "/";
        return web;
    }

    /** Runs the main looper (and its clock) until the condition holds; fails after 15 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the app's background tasks (AsyncTask's pool) have ended. */
    public static void waitForTasks() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
    }
}
