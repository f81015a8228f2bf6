/*
 * Builds and posts one notification from a push data map; both push receivers call it. The body
 * tap opens MainActivity with the url and task id as extras. When the payload has a
 * comma-separated "actions" list and a task id, one button is added per key, and each button
 * broadcasts to NotificationActionReceiver. A process-wide counter supplies the notification id,
 * which is also used to derive PendingIntent request codes.
 */
package com.briberen.app;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unified notification builder. Used by BOTH FCM and RuStore
 * message services so push copy renders the same regardless of
 * which service delivered it.
 *
 * Tap opens MainActivity (SINGLE_TOP) with the notification_url extra.
 */
final class NudgeMeNotification {

    /**
     * Shared by all calls and atomic, so concurrent pushes get distinct ids. It lives in memory,
     * so numbering starts again at 1000 after a process restart.
     */
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1000);

    private NudgeMeNotification() {}

    /**
     * Returns without posting if the context is null or the map is null or empty.
     */
    static void show(Context ctx, Map<String, String> data) {
        if (ctx == null || data == null || data.isEmpty()) return;

        // Null and empty values both fall back: a push without a title shows "NudgeMe", and one
        // without a url opens "/".
        String title = orDefault(data.get("title"), "NudgeMe");
        String body = orDefault(data.get("body"), "");
        String taskId = data.get("taskId");
        String actionsCsv = data.get("actions");
        String urlPath = orDefault(data.get("url"), "/");

        int notifId = NEXT_ID.getAndIncrement();

        // Тап по телу — открыть приложение на URL уведомления.
        Intent tapIntent = new Intent(ctx, MainActivity.class);
        // With SINGLE_TOP, a running MainActivity receives the tap in onNewIntent instead of being
        // stacked again.
        tapIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        tapIntent.putExtra("notification_url", urlPath);
        if (taskId != null) tapIntent.putExtra("notification_taskId", taskId);
        // The notification id is the request code. Extras are not part of PendingIntent matching,
        // so a shared code with FLAG_UPDATE_CURRENT would overwrite the url of an earlier
        // notification.
        PendingIntent tap = PendingIntent.getActivity(
            ctx,
            notifId,
            tapIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder =
            new NotificationCompat.Builder(ctx, NudgeMeApplication.CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(tap)
                .setAutoCancel(true);

        // Buttons need a task id because the receiver ignores broadcasts without one.
        if (actionsCsv != null && !actionsCsv.isEmpty() && taskId != null && !taskId.isEmpty()) {
            String[] actionKeys = actionsCsv.split(",");
            for (int i = 0; i < actionKeys.length; i++) {
                // Trimming lets "done, snooze_15m" work. Empty entries from ",," are skipped, but
                // they still advance i.
                String action = actionKeys[i].trim();
                if (action.isEmpty()) continue;
                Intent actionIntent = new Intent(ctx, NotificationActionReceiver.class);
                actionIntent.setAction(action);
                actionIntent.putExtra("taskId", taskId);
                // Action buttons do not auto-cancel the notification; the receiver uses this id to
                // cancel it.
                actionIntent.putExtra("notifId", notifId);
                // The code is unique per button and notification. For example, notifId 1003 with i
                // = 2 gives 10032.
                PendingIntent pi = PendingIntent.getBroadcast(
                    ctx,
                    notifId * 10 + i,
                    actionIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );
                // Icon 0 means a text-only button.
                builder.addAction(0, labelFor(action), pi);
            }
        }

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(notifId, builder.build());
    }

    private static String orDefault(String v, String fallback) {
        return (v == null || v.isEmpty()) ? fallback : v;
    }

    /**
     * Maps known action keys to short button labels. An unknown key is shown as the raw key.
     */
    private static String labelFor(String action) {
        switch (action) {
            case "snooze_15m": return "+15м";
            case "snooze_30m": return "+30м";
            case "snooze_1h":  return "+1ч";
            case "done":       return "Готово";
            // Delegation incoming-card actions:
            case "delegation_accept":  return "✅ Принять";
            case "delegation_decline": return "🚫 Отклонить";
            case "delegation_bounce":  return "↩️ Вернуть";
            // Delegation Watcher actions:
            case "delwatch_forgive":   return "🤷 Простить";
            case "delwatch_nudge":     return "🔔 Напомнить";
            case "delwatch_take":      return "↩️ Забрать";
            case "delete":     return "Удалить";
            default:           return action;
        }
    }
}
