package com.briberen.app.widget;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;

/**
 * SharedPreferences accessor for the flat widget cache.
 *
 * <p>All writes go through this class so the prefs filename never drifts.
 * The SharedPreferences instance is fetched on every call rather than
 * cached.
 */
public class WidgetCache {

    /** Prefs file shared with the rest of the app. */
    public static final String PREFS_NAME = "nudgeme_native";

    /**
     * The worker also removes KEY_TOKEN directly through PREFS_NAME, so a rename must cover both
     * places.
     */
    public static final String KEY_TOKEN = "auth_token";
    public static final String KEY_PAYLOAD = "widget_payload";
    public static final String KEY_CACHED_AT = "widget_cached_at";

    /** Return the raw auth token (no 'Bearer ' prefix), or null if the user
     *  isn't signed in. Null → widgets render the sign-in CTA instead of rows. */
    public static String readToken(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_TOKEN, null);
    }

    /** Return the cached payload, or null if nothing is cached or the
     *  cached JSON can't be parsed. */
    public static WidgetPayload readPayload(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String json = prefs.getString(KEY_PAYLOAD, null);
        // Never cached, or cleared after a 401. Either way the caller gets null and renders empty
        // states.
        if (json == null) return null;
        try {
            return WidgetPayload.fromJson(json);
        } catch (JSONException e) {
            // Corrupt cache — treat as empty rather than crashing the
            // widget process.
            return null;
        }
    }

    /**
     * Persist the raw payload JSON + a {@code widget_cached_at} timestamp.
     * Called by {@link WidgetUpdateWorker} after a successful fetch.
     */
    public static void writePayload(Context ctx, String payloadJson) {
        // Payload and timestamp are written in one edit, so they change together. apply() persists
        // asynchronously, but later reads in this process already see the new values.
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PAYLOAD, payloadJson)
            .putLong(KEY_CACHED_AT, System.currentTimeMillis())
            .apply();
    }

    /**
     * Clear the cached payload. Called by {@link WidgetUpdateWorker} when
     * the server returns 401, so stale data isn't rendered.
     */
    public static void clearPayload(Context ctx) {
        // Removes both keys together, so readCachedAt returns 0 once the payload is gone.
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_PAYLOAD)
            .remove(KEY_CACHED_AT)
            .apply();
    }

    /** Millis since epoch when we last successfully fetched, or 0. */
    public static long readCachedAt(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns 0 when nothing was ever fetched or after clearPayload.
        return prefs.getLong(KEY_CACHED_AT, 0L);
    }
}
