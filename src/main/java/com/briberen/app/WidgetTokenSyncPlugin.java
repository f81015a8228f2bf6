package com.briberen.app;

import android.content.Context;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.briberen.app.widget.WidgetCache;
import com.briberen.app.widget.WidgetScheduler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Capacitor plugin that lets the web layer hand its auth token down to native SharedPreferences.
 *
 * The web bundle calls `WidgetTokenSync.syncToken({ token })` to store the token and
 * `WidgetTokenSync.clearToken()` to remove it. After every sync we trigger an
 * immediate widget refresh so the data appears without waiting for the next
 * periodic refresh.
 *
 * The token is stored in app-private SharedPreferences (MODE_PRIVATE).
 */
@CapacitorPlugin(name = "WidgetTokenSync")
public class WidgetTokenSyncPlugin extends Plugin {

    /**
     * Rejects a missing or empty token, so an empty string is never stored as a valid token;
     * clearing goes through clearToken instead.
     */
    @PluginMethod
    public void syncToken(PluginCall call) {
        String token = call.getString("token");
        if (token == null || token.isEmpty()) {
            call.reject("Missing token");
            return;
        }
        Context ctx = getContext();
        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so a refresh started right below in this process already sees the new token.
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_TOKEN, token)
            .apply();

        // Refresh the widgets now and keep the periodic refresh scheduled.
        WidgetScheduler.triggerOnce(ctx);
        WidgetScheduler.enqueuePeriodicRefresh(ctx);
        call.resolve();
    }

    @PluginMethod
    public void clearToken(PluginCall call) {
        // Removes the token and the cached payload, so no widget can keep showing the previous
        // account's data. The refresh then redraws every widget in its signed-out state.
        Context ctx = getContext();
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_TOKEN)
            .apply();
        WidgetCache.clearPayload(ctx);
        WidgetScheduler.triggerOnce(ctx);
        call.resolve();
    }

    @PluginMethod
    public void triggerRefresh(PluginCall call) {
        WidgetScheduler.triggerOnce(getContext());
        call.resolve();
    }

    /**
     * Read the pending widget-ops queue without removing anything.
     *
     * Returns: { items: [...] }
     */
    @PluginMethod
    public void peekOpQueue(PluginCall call) {
        JSObject result = new JSObject();
        result.put("items", NativeOpQueue.peek(getContext()));
        call.resolve(result);
    }

    /**
     * Returns the push provider selected by the application.
     */
    @PluginMethod
    public void getPushProvider(PluginCall call) {
        JSObject result = new JSObject();
        result.put("provider", NudgeMeApplication.pushProvider);
        call.resolve(result);
    }

    /**
     * Returns the cached RuStore push token.
     */
    @PluginMethod
    public void getRuStorePushToken(PluginCall call) {
        JSObject result = new JSObject();
        result.put("token", NudgeMeRuStoreMessagingService.readToken(getContext()));
        call.resolve(result);
    }

    /**
     * Remove the given op IDs from the queue.
     *
     * Input: { opIds: [...] }
     * Returns: { removed: ... }
     */
    @PluginMethod
    public void ackOpQueue(PluginCall call) {
        // A missing opIds array becomes an empty list and is passed on to ack. Only an array that
        // fails to convert rejects the call.
        List<String> ids = new ArrayList<>();
        JSArray arr = call.getArray("opIds");
        if (arr != null) {
            try {
                ids = arr.toList();
            } catch (JSONException e) {
                call.reject("Bad opIds: " + e.getMessage());
                return;
            }
        }
        JSObject result = new JSObject();
        result.put("removed", NativeOpQueue.ack(getContext(), ids));
        call.resolve(result);
    }

    /**
     * Renaming either constant changes where the token lives, and a token already saved under the
     * old name will no longer be found.
     */
    public static final String PREFS_NAME = "nudgeme_native";
    public static final String KEY_TOKEN  = "auth_token";
}
