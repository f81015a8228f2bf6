/*
 * Handles taps on notification action buttons in the background. It reads the action key and task
 * id from the broadcast, dismisses the notification, and sends the matching backend call with the
 * stored auth token on a new thread. buildRequest maps each action key to an endpoint, isoNow
 * stamps the client time, and parseSnoozeHours turns a snooze suffix into hours. Failures that may
 * pass later (exceptions and 5xx) are handed to NativeOpQueue.park with the same opId and
 * timestamp the request carried; every other outcome is only logged.
 */
package com.briberen.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Фоновый receiver действий уведомления.
 *
 * Действие (done / snooze_* / delwatch_* / delegation_*) уходит напрямую
 * в бэкенд с токеном из SharedPreferences.
 *
 * При сетевой ошибке / 5xx / таймауте действие паркуется в NativeOpQueue
 * (SharedPreferences). opId генерится один раз и идёт и в заголовок
 * X-Op-Id, и в очередь.
 */
public class NotificationActionReceiver extends BroadcastReceiver {

    private static final String TAG = "NudgeMeAction";
    /**
     * Every endpoint in buildRequest is this base followed by /api/tasks/{taskId}/....
     */
    private static final String API_BASE = "https://api.reminders.example";
    private static final MediaType JSON =
        MediaType.parse("application/json; charset=utf-8");

    /**
     * One static client is shared by every broadcast. Each of connect, read and write gives up
     * after 8 seconds, so a dead network ends in the exception branch and the action is parked
     * instead of hanging.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .writeTimeout(8, TimeUnit.SECONDS)
        .build();

    /**
     * Runs on the main thread. It validates the extras, cancels the notification and checks the
     * token synchronously, then leaves only the network call to a background thread.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String taskId = intent.getStringExtra("taskId");
        // -1 marks a broadcast without a notification id; the cancel below is then skipped.
        int notifId = intent.getIntExtra("notifId", -1);

        // Without both values there is no endpoint to call, so the broadcast is ignored and
        // nothing is queued.
        if (action == null || taskId == null) return;

        SharedPreferences prefs =
            context.getSharedPreferences("nudgeme_native", Context.MODE_PRIVATE);
        String token = prefs.getString("auth_token", null);

        NotificationManager nm =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is cancelled before the token check, so it disappears even when the
        // action is then dropped.
        if (nm != null && notifId >= 0) nm.cancel(notifId);

        // A missing token ends here, before any opId exists, so this action is not parked either.
        if (token == null) {
            Log.w(TAG, "no token in prefs — user not signed in; dropping action " + action);
            return;
        }

        // Both values are fixed once, before the thread starts, so the request headers and any
        // parked queue entry carry the same id and time.
        final String opId = UUID.randomUUID().toString();
        final String actedAt = isoNow();
        // The application context outlives this onReceive call, which returns before the thread
        // finishes.
        final Context appCtx = context.getApplicationContext();

        new Thread(() -> {
            try {
                Request request = buildRequest(action, taskId, token, opId, actedAt);
                // An unrecognised action key is only logged and not parked, because no request
                // could ever be built for it.
                if (request == null) {
                    Log.w(TAG, "unknown action: " + action);
                    return;
                }
                try (Response resp = CLIENT.newCall(request).execute()) {
                    int code = resp.code();
                    // isSuccessful covers the 2xx codes.
                    if (resp.isSuccessful()) {
                        Log.i(TAG, "action " + action + " on " + taskId + " → ok (" + code + ")");
                    } else if (code >= 500) {
                        Log.w(TAG, "action " + action + " on " + taskId + " → HTTP " + code + ", parked");
                        NativeOpQueue.park(appCtx, action, taskId, opId, actedAt);
                    } else {
                        // 4xx — ретраить бессмысленно. Только логируем.
                        Log.w(TAG, "action " + action + " on " + taskId + " → HTTP " + code);
                    }
                }
            } catch (Exception e) {
                // Reached on timeouts, connection errors and any exception thrown while building
                // the request. All of these are parked.
                Log.w(TAG, "action " + action + " on " + taskId + " failed: " + e.getMessage());
                NativeOpQueue.park(appCtx, action, taskId, opId, actedAt);
            }
        }).start();
    }

    /**
     * Every request gets the bearer token plus X-Op-Id and X-Client-Time. The first matching
     * action key picks the endpoint: done and snooze_* use PATCH, and the delegation and watcher
     * actions use POST. bounce is the only POST with a non-empty body. Returns null for any other
     * key.
     */
    private static Request buildRequest(String action, String taskId, String token, String opId, String actedAt) {
        Request.Builder b = new Request.Builder()
            .addHeader("Authorization", "Bearer " + token)
            .addHeader("Accept", "application/json")
            .addHeader("X-Op-Id", opId)
            .addHeader("X-Client-Time", actedAt);
        if ("done".equals(action)) {
            return b.url(API_BASE + "/api/tasks/" + taskId + "/done")
                .patch(RequestBody.create("{}", JSON))
                .build();
        }
        // Example: "snooze_30m" gives 0.5, so the body is {"hours":0.5}. "snooze_1h" gives 1.0,
        // which is concatenated as {"hours":1.0}.
        if (action.startsWith("snooze_")) {
            double hours = parseSnoozeHours(action); // 15m → 0.25, 30m → 0.5, 1h → 1
            String body = "{\"hours\":" + hours + "}";
            return b.url(API_BASE + "/api/tasks/" + taskId + "/snooze")
                .patch(RequestBody.create(body, JSON))
                .build();
        }
        // Delegation Watcher actions.
        if ("delwatch_forgive".equals(action)) {
            return b.url(API_BASE + "/api/tasks/" + taskId + "/forgive")
                .post(RequestBody.create("{}", JSON))
                .build();
        }
        if ("delwatch_nudge".equals(action)) {
            return b.url(API_BASE + "/api/tasks/" + taskId + "/nudge-again")
                .post(RequestBody.create("{}", JSON))
                .build();
        }
        if ("delwatch_take".equals(action)) {
            return b.url(API_BASE + "/api/tasks/" + taskId + "/take-back")
                .post(RequestBody.create("{}", JSON))
                .build();
        }
        // Delegation incoming-card actions: one-tap accept/decline/return
        // without opening the app. Bounce carries a default reason.
        if ("delegation_accept".equals(action)) {
            return b.url(API_BASE + "/api/tasks/" + taskId + "/accept-delegation")
                .post(RequestBody.create("{}", JSON))
                .build();
        }
        if ("delegation_decline".equals(action)) {
            return b.url(API_BASE + "/api/tasks/" + taskId + "/decline-delegation")
                .post(RequestBody.create("{}", JSON))
                .build();
        }
        if ("delegation_bounce".equals(action)) {
            return b.url(API_BASE + "/api/tasks/" + taskId + "/bounce-delegation")
                .post(RequestBody.create("{\"reason\":\"not_mine\"}", JSON))
                .build();
        }
        return null;
    }

    /**
     * A new formatter is built on each call because SimpleDateFormat is not thread-safe. The
     * result is UTC to the millisecond, with a literal Z suffix.
     */
    private static String isoNow() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    /** "snooze_15m" → 0.25, "snooze_30m" → 0.5, "snooze_1h" → 1, else 1. */
    private static double parseSnoozeHours(String action) {
        // Strips the "snooze_" prefix; "snooze_90m" leaves the tail "90m".
        String tail = action.substring("snooze_".length());
        try {
            // "2h" parses as 2.0. For "90m", the next line parses 90 and divides by 60, giving
            // 1.5.
            if (tail.endsWith("h")) return Double.parseDouble(tail.substring(0, tail.length() - 1));
            if (tail.endsWith("m")) return Double.parseDouble(tail.substring(0, tail.length() - 1)) / 60.0;
        } catch (NumberFormatException ignored) {
        }
        // Used when the tail has no h/m suffix (for example an empty tail) or its number does not
        // parse, as with "xm".
        return 1.0;
    }
}
