package com.briberen.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.briberen.app.widget.WidgetUpdateWorker;
import com.briberen.backend.Backend;

import java.time.Instant;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** What the tests share: starting MainActivity as the launcher does, and waiting on threads. */
public final class AppHost {

    private AppHost() {}

    public static ActivityController<MainActivity> launch(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Starts the backend replacement, knowing the token "t1" and one task, "a": "Call mom". */
    public static Backend startBackend(Instant deadline, String icon) throws Exception {
        Backend backend = Backend.start();
        backend.tokens.add("t1");
        backend.addTask("a", "Call mom", deadline, icon);
        return backend;
    }

    /** Stores the auth token where the web layer's WidgetTokenSync.syncToken puts it. */
    public static void signIn(String token) {
        RuntimeEnvironment.getApplication()
            .getSharedPreferences(WidgetTokenSyncPlugin.PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(WidgetTokenSyncPlugin.KEY_TOKEN, token).apply();
    }

    /**
     * Waits until no widget refresh runs or waits to run, but for the periodic one between its
     * runs: WorkManager runs workers on its own threads.
     */
    public static void awaitWidgetRefreshes() throws InterruptedException {
        WorkManager work = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        await(() -> {
            try {
                List<WorkInfo> periodic =
                    work.getWorkInfosForUniqueWork("nudgeme-widget-refresh").get();
                for (WorkInfo info : work.getWorkInfosByTag(WidgetUpdateWorker.class.getName()).get()) {
                    boolean between = info.getState() == WorkInfo.State.ENQUEUED
                        && periodic.stream().anyMatch(p -> p.getId().equals(info.getId()));
                    if (!info.getState().isFinished() && !between) return false;
                }
                return true;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Waits until a refresh other than the periodic one has failed and waits out its backoff, as
     * WorkManager retries a refresh whose fetch failed, and gives its id.
     */
    public static UUID awaitRetryingRefresh() throws InterruptedException {
        WorkManager work = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        UUID[] retrying = new UUID[1];
        await(() -> {
            try {
                List<WorkInfo> periodic =
                    work.getWorkInfosForUniqueWork("nudgeme-widget-refresh").get();
                for (WorkInfo info : work.getWorkInfosByTag(WidgetUpdateWorker.class.getName()).get()) {
                    boolean triggered = periodic.stream().noneMatch(p -> p.getId().equals(info.getId()));
                    if (triggered && info.getState() == WorkInfo.State.ENQUEUED
                        && info.getRunAttemptCount() > 0) {
                        retrying[0] = info.getId();
                        return true;
                    }
                }
                return false;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return retrying[0];
    }

    /** Runs the main looper until the condition holds, for work on other threads. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
