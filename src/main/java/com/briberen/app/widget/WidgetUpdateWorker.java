package com.briberen.app.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * WorkManager job that refreshes the cache + redraws every widget.
 *
 * <p>Lifecycle:
 * <ol>
 *   <li>Read the auth token from SharedPreferences. If missing: still
 *       redraw each widget (so the user sees the sign-in prompt) but skip
 *       the network call.</li>
 *   <li>Fetch `/api/widget/tasks`. On 2xx: cache the raw JSON and redraw.</li>
 *   <li>On 401: clear `auth_token`, clear cached payload, redraw.</li>
 *   <li>On other failures (IOException, non-2xx): do NOT clear cache;
 *       widgets keep showing the last-known payload and the work is
 *       retried.</li>
 * </ol>
 *
 * <p>The actual redraw calls the three provider classes' static
 * `updateAll(context, manager, ids)` helpers, so the per-widget layout
 * logic lives in one place.
 */
public class WidgetUpdateWorker extends Worker {

    private static final String TAG = "NudgeMeWidget";

    public WidgetUpdateWorker(Context ctx, WorkerParameters params) {
        super(ctx, params);
    }

    @Override
    public Result doWork() {
        Context appCtx = getApplicationContext();
        String token = WidgetCache.readToken(appCtx);

        // Returns success rather than retry, so being signed out does not cause a backoff loop.
        if (token == null || token.isEmpty()) {
            // No auth — nothing to fetch. Redraw so all three widgets show
            // the sign-in prompt.
            Log.d(TAG, "Worker: no token, rendering noToken state");
            updateAllWidgets(appCtx);
            return Result.success();
        }

        WidgetApiClient.Result r = WidgetApiClient.fetchTasks(token);

        // Checked before success. It covers both a server 401 and a token that vanished between
        // reads.
        if (r.unauthorized) {
            Log.d(TAG, "Worker: 401, clearing token + cache");
            // Once the token is removed, later runs take the no-token branch, and every widget
            // shows the noToken state.
            appCtx.getSharedPreferences(WidgetCache.PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .remove(WidgetCache.KEY_TOKEN)
                .apply();
            WidgetCache.clearPayload(appCtx);
            updateAllWidgets(appCtx);
            return Result.success();
        }

        if (!r.success) {
            // Failure (network or HTTP error). Keep the last-known cache
            // intact and retry later.
            Log.w(TAG, "Worker: fetch failed (" + r.errorMessage + "), keeping stale cache");
            // WorkManager reruns with backoff. The cache and widgets are left as they were.
            return Result.retry();
        }

        // The body is stored without validation. If it won't parse, readPayload returns null and
        // widgets show empty states.
        WidgetCache.writePayload(appCtx, r.bodyJson);
        Log.d(TAG, "Worker: payload cached, updating widgets");
        updateAllWidgets(appCtx);
        return Result.success();
    }

    /**
     * Enumerate every installed widget of all three kinds and trigger a
     * redraw for each kind that has at least one instance.
     */
    private void updateAllWidgets(Context ctx) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);

        // getAppWidgetIds gives an empty array when none are placed; such kinds are skipped.
        int[] nextTaskIds = mgr.getAppWidgetIds(new ComponentName(ctx, NextTaskWidget.class));
        if (nextTaskIds.length > 0) {
            NextTaskWidget.updateAll(ctx, mgr, nextTaskIds);
        }

        int[] todayIds = mgr.getAppWidgetIds(new ComponentName(ctx, TodayWidget.class));
        if (todayIds.length > 0) {
            TodayWidget.updateAll(ctx, mgr, todayIds);
        }

        int[] streakIds = mgr.getAppWidgetIds(new ComponentName(ctx, StreakWidget.class));
        if (streakIds.length > 0) {
            StreakWidget.updateAll(ctx, mgr, streakIds);
        }
    }
}
