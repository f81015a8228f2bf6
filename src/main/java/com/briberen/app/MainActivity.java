package com.briberen.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginHandle;

import ee.forgr.capacitor.social.login.GoogleProvider;
import ee.forgr.capacitor.social.login.ModifiedMainActivityForSocialLoginPlugin;
import ee.forgr.capacitor.social.login.SocialLoginPlugin;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BridgeActivity implements ModifiedMainActivityForSocialLoginPlugin {
    // Marker required by the SocialLogin plugin for Google login.
    @Override
    public void IHaveModifiedTheMainActivityForTheUseWithSocialLoginPlugin() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register the widget token sync plugin BEFORE super.onCreate() —
        // the Bridge reads its plugin list inside onCreate.
        registerPlugin(WidgetTokenSyncPlugin.class);
        super.onCreate(savedInstanceState);
        // If the app was launched by the Android share sheet, park
        // the text immediately.
        handleSharedText(getIntent());
    }

    /**
     * Captures text shared from other apps (ACTION_SEND, text/plain)
     * and parks it in Capacitor Preferences.
     *
     * Written straight to the `CapacitorStorage` SharedPreferences
     * file: on Android the Capacitor Preferences plugin maps keys to
     * SharedPreferences 1:1 (null group = 'CapacitorStorage'), so the
     * JS layer reads the very same key back through Preferences.get().
     */
    private void handleSharedText(Intent intent) {
        if (intent == null) return;
        if (!Intent.ACTION_SEND.equals(intent.getAction())) return;
        String mime = intent.getType();
        // Only plain-text shares are parked. Any other or missing MIME type is ignored.
        if (mime == null || !"text/plain".equals(mime)) return;

        CharSequence raw = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        if (raw == null) return;
        String text = raw.toString().trim();
        // Whitespace-only shares are dropped, not queued.
        if (text.isEmpty()) return;

        try {
            SharedPreferences prefs = getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
            String key = "nudgeme.pending.sharedText";
            String existing = prefs.getString(key, null);

            JSONArray queue;
            try {
                // An unparseable stored value is replaced by an empty queue. Earlier parked shares
                // are lost, but the new share is still saved.
                queue = (existing == null) ? new JSONArray() : new JSONArray(existing);
            } catch (Exception e) {
                Log.w("NudgeMeShare", "broken queue, starting over: " + e.getMessage());
                queue = new JSONArray();
            }

            // FIFO cap — oldest drop when the user shares too many
            // times before opening the app.
            JSONArray capped = new JSONArray();
            int max = 50;
            // Keeps at most max - 1 = 49 of the stored entries so that, with the new one appended,
            // the queue never exceeds 50. With 60 stored, start = 11, entries 11..59 stay, and the
            // queue ends at 50.
            int start = Math.max(0, queue.length() - (max - 1));
            for (int i = start; i < queue.length(); i++) capped.put(queue.get(i));

            JSONObject item = new JSONObject();
            item.put("text", text);
            // ts is epoch milliseconds at the moment the share is parked.
            item.put("ts", System.currentTimeMillis());
            capped.put(item);

            // apply() writes asynchronously. The JS side reads this same key from
            // CapacitorStorage.
            prefs.edit().putString(key, capped.toString()).apply();
            Log.i("NudgeMeShare", "shared text parked, queue=" + capped.length());
        } catch (Exception e) {
            Log.e("NudgeMeShare", "park failed: " + e.getMessage());
        }
    }

    // A share intent for an already running activity arrives here (not in
    // onCreate) — setIntent + handleSharedText covers it.
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // BridgeActivity hands the launch intent here too, which onCreate has parked already.
        if (intent == getIntent()) return;
        // setIntent lets later getIntent() calls see this intent rather than the one that launched
        // the activity.
        setIntent(intent);
        handleSharedText(intent);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Hand Google auth intents over to SocialLoginPlugin. Range check matches
        // the plugin's own REQUEST_AUTHORIZE_GOOGLE_MIN/MAX.
        if (requestCode >= GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MIN
            && requestCode < GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MAX) {
            // Reached only when the request code is at least MIN and below MAX (MAX is exclusive).
            // Other request codes stop at super.
            PluginHandle handle = getBridge().getPlugin("SocialLogin");
            if (handle == null) {
                Log.i("NudgeMeSocialLogin", "SocialLogin plugin handle is null");
                return;
            }
            Plugin plugin = handle.getInstance();
            // The type check guards the cast below. A mismatched instance is logged and skipped.
            if (!(plugin instanceof SocialLoginPlugin)) {
                Log.i("NudgeMeSocialLogin", "SocialLogin plugin instance mismatch");
                return;
            }
            ((SocialLoginPlugin) plugin).handleGoogleLoginIntent(requestCode, data);
        }
    }
}
