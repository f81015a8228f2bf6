package com.briberen.app.widget;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/**
 * WorkManager entry points:
 * <ol>
 *   <li>Periodic: {@link #enqueuePeriodicRefresh} — every 15 minutes
 *       with KEEP semantics.</li>
 *   <li>Event-driven: {@link #triggerOnce} — one-shot run, e.g. after a
 *       task-done action. Skips waiting for the 15-min window.</li>
 * </ol>
 */
public class WidgetScheduler {

    private static final String WORK_NAME = "nudgeme-widget-refresh";

    /**
     * Enqueue the periodic refresh worker. Safe to call repeatedly — KEEP
     * means a second enqueue is a no-op if the worker is already scheduled.
     * Called from {@link android.appwidget.AppWidgetProvider#onUpdate}.
     */
    public static void enqueuePeriodicRefresh(Context ctx) {
        // 15 minutes is WorkManager's minimum periodic interval; shorter values are clamped up to
        // it.
        PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(
            WidgetUpdateWorker.class,
            15, TimeUnit.MINUTES)
            .build();

        // With KEEP, an existing schedule wins, so a changed interval or request takes effect only
        // after cancel().
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
            WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            req);
    }

    /**
     * Fire a one-shot refresh right now. Used by {@link
     * com.briberen.app.widget.WidgetDoneReceiver} after a done-tap so the
     * list re-renders without waiting for the next 15-min cycle.
     */
    public static void triggerOnce(Context ctx) {
        // Not unique: each call enqueues another independent run, so rapid taps produce several
        // refreshes.
        OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(
            WidgetUpdateWorker.class)
            .build();
        WorkManager.getInstance(ctx).enqueue(req);
    }

    /** Cancel the unique periodic worker. */
    public static void cancel(Context ctx) {
        // Cancels only the named periodic work. One-shot runs from triggerOnce are unaffected.
        WorkManager.getInstance(ctx).cancelUniqueWork(WORK_NAME);
    }
}
