package com.briberen.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Collection;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * FIFO-очередь действий из notification-action receiver'а, которые не
 * доехали до сервера (сеть / 5xx / таймаут). Дедуп по opId; обработанные
 * записи убираются через ack(opIds).
 *
 * Формат JSON в `pending.opQueue` (SharedPreferences "nudgeme_native"):
 *   [
 *     { "action":"done"|"snooze_*"|..., "taskId":"...", "opId":"uuid",
 *       "actedAt":"ISO-8601 UTC" },
 *     ...
 *   ]
 */
public final class NativeOpQueue {
    private static final String TAG = "NudgeMeOpQueue";
    private static final String KEY = "pending.opQueue";
    private static final int MAX_ITEMS = 50; // cap чтобы очередь не распухла при долгом offline

    private NativeOpQueue() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("nudgeme_native", Context.MODE_PRIVATE);
    }

    /**
     * Добавить action в конец очереди. Дедуп по opId (если уже есть — no-op).
     */
    public static synchronized void park(
        Context ctx,
        String action,
        String taskId,
        String opId,
        String actedAtIso
    ) {
        // Every method here is static synchronized, so park, read and ack are serialized within
        // the process; receiver threads may park concurrently. A null context, action or taskId
        // parks nothing.
        if (ctx == null || action == null || taskId == null) return;

        // A missing opId gets a random UUID. Such an entry can never match a later park, so dedup
        // cannot catch it.
        String safeOpId = (opId != null && !opId.isEmpty()) ? opId : UUID.randomUUID().toString();
        if (opId == null || opId.isEmpty()) {
            Log.w(TAG, "park без opId — сгенерировали свой");
        }

        try {
            // read() returns an empty array for a corrupt value, so the write below overwrites the
            // corrupt value.
            JSONArray arr = read(ctx);
            // Дедуп: если уже есть такой же opId — ничего не делаем.
            for (int i = 0; i < arr.length(); i++) {
                JSONObject existing = arr.optJSONObject(i);
                if (existing != null && safeOpId.equals(existing.optString("opId"))) {
                    return;
                }
            }
            JSONObject item = new JSONObject();
            item.put("action", action);
            item.put("taskId", taskId);
            item.put("opId",   safeOpId);
            // If actedAtIso is null, org.json drops the key instead of storing null.
            item.put("actedAt", actedAtIso);
            arr.put(item);

            // Cap: если переполнено, вытесняем самые старые.
            if (arr.length() > MAX_ITEMS) {
                JSONArray trimmed = new JSONArray();
                int start = arr.length() - MAX_ITEMS;
                for (int i = start; i < arr.length(); i++) trimmed.put(arr.get(i));
                arr = trimmed;
            }

            prefs(ctx).edit().putString(KEY, arr.toString()).apply();
            Log.i(TAG, "parked " + action + " (queue=" + arr.length() + ")");
        } catch (Exception e) {
            Log.w(TAG, "park failed: " + e.getMessage());
        }
    }

    /**
     * Прочитать очередь целиком; нечитаемая очередь считается пустой.
     */
    public static synchronized JSONArray read(Context ctx) {
        String raw = prefs(ctx).getString(KEY, null);
        if (raw == null || raw.isEmpty()) return new JSONArray();
        try {
            return new JSONArray(raw);
        } catch (Exception e) {
            Log.w(TAG, "queue unreadable, dropping: " + e.getMessage());
            return new JSONArray();
        }
    }

    /**
     * peek = read() без очистки. Ack'ать придётся явно через ack(idList).
     */
    public static synchronized JSONArray peek(Context ctx) {
        // Same as read(): nothing is removed until ack() is called with the processed opIds.
        return read(ctx);
    }

    /**
     * Вытолкнуть обработанные opId'ы. Оставшиеся записи остаются без
     * изменений. Возвращает число удалённых записей.
     */
    public static synchronized int ack(Context ctx, Collection<String> opIds) {
        if (ctx == null || opIds == null || opIds.isEmpty()) return 0;
        try {
            JSONArray arr = read(ctx);
            JSONArray keep = new JSONArray();
            int dropped = 0;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.optJSONObject(i);
                // Entries without an opId are kept. Non-object entries are dropped once any opId
                // matches.
                String opId = item == null ? null : item.optString("opId", null);
                if (opId != null && opIds.contains(opId)) {
                    dropped++;
                    continue;
                }
                if (item != null) keep.put(item);
            }
            // When nothing matches, nothing is written.
            if (dropped == 0) return 0;
            if (keep.length() == 0) {
                // An empty result removes the key, and read() treats a missing key as an empty
                // queue.
                prefs(ctx).edit().remove(KEY).apply();
            } else {
                prefs(ctx).edit().putString(KEY, keep.toString()).apply();
            }
            Log.i(TAG, "ack " + dropped + " (осталось " + keep.length() + ")");
            return dropped;
        } catch (Exception e) {
            Log.w(TAG, "ack failed: " + e.getMessage());
            return 0;
        }
    }
}
