package com.briberen.app.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.briberen.app.NativeOpQueue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Target of fill-in PendingIntents from the Today widget ListView. The
 * intent carries the tapped row's `taskId` extra.
 *
 * <p>On tap: the shared OkHttp client POSTs `/api/widget/tasks/[taskId]/done`
 * via {@link WidgetApiClient#postDoneStatus}. Afterwards the receiver
 * always kicks an immediate {@link WidgetUpdateWorker} so the list
 * refreshes.
 *
 * <p>Server state is not rolled back on non-2xx; the next refresh
 * overwrites local state with whatever the server has.
 */
public class WidgetDoneReceiver extends BroadcastReceiver {

    private static final String TAG = "NudgeMeWidget";

    public static final String ACTION_DONE = "com.briberen.app.WIDGET_TASK_DONE";
    public static final String EXTRA_TASK_ID = "taskId";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Any other action is ignored, including a null one.
        if (!ACTION_DONE.equals(intent.getAction())) return;
        String taskId = intent.getStringExtra(EXTRA_TASK_ID);
        // Returns before the refresh trigger, so a malformed tap does not redraw anything.
        if (taskId == null || taskId.isEmpty()) {
            Log.w(TAG, "WidgetDone: missing taskId, ignoring");
            return;
        }

        // Network calls must run off the main thread; goAsync() keeps the
        // broadcast alive until pending.finish() is called.
        final PendingResult pending = goAsync();
        // Use the application context rather than the receiver's — the
        // receiver instance is only alive for the duration of onReceive,
        // but we need a Context that outlives the async block.
        final Context appCtx = ctx.getApplicationContext();

        // Parked-op identity, minted before the thread so a replay of the
        // same parked op carries the same id.
        final String opId = UUID.randomUUID().toString();
        // Stamped at tap time on the main thread, not when the background thread gets to run.
        final String actedAt = isoNow();

        new Thread(() -> {
            try {
                String token = WidgetCache.readToken(appCtx);
                if (token == null || token.isEmpty()) {
                    // No token → can't POST. Park it for a later drain.
                    Log.d(TAG, "WidgetDone: no token, parking");
                    NativeOpQueue.park(appCtx, "done", taskId,
                        opId, actedAt);
                } else {
                    int status = WidgetApiClient.postDoneStatus(token, taskId);
                    // 2xx is logged only. Any other status from 0 to 499 (3xx, 401, 404) is
                    // dropped. -1 or 500+ is parked, e.g. 503 parks while 404 does not.
                    if (status >= 200 && status < 300) {
                        Log.d(TAG, "WidgetDone task=" + taskId + " → ok (" + status + ")");
                    } else if (status >= 0 && status < 500) {
                        // Terminal reject: parking would loop the same
                        // failure on every drain.
                        Log.w(TAG, "WidgetDone task=" + taskId + " → HTTP " + status);
                    } else {
                        // IO error (-1) or 5xx → park for next drain.
                        Log.w(TAG, "WidgetDone task=" + taskId + " → " + status + ", parked");
                        NativeOpQueue.park(appCtx, "done", taskId,
                            opId, actedAt);
                    }
                }
                // Fire an immediate worker run so the list re-renders.
                WidgetScheduler.triggerOnce(appCtx);
            } finally {
                // In finally so the broadcast is released even if parking or the POST throws.
                pending.finish();
            }
        }).start();
    }

    /** ISO-8601 UTC timestamp for the parked op's `actedAt` stamp. */
    private static String isoNow() {
        // A new instance per call, since SimpleDateFormat is not thread-safe. Locale.US keeps the
        // digits ASCII, and UTC makes the literal 'Z' accurate.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }
}
