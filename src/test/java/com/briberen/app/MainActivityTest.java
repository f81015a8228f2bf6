/*
 * Drives MainActivity through AppHost.launch and reads Capacitor's preference store back. Text
 * shared by ACTION_SEND, at launch or through newIntent, is appended to a JSON array of objects
 * with a text field. The activity's bridge must hold the WidgetTokenSync and SocialLogin plugins
 * and route Google sign-in results to the latter.
 */
package com.briberen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import ee.forgr.capacitor.social.login.GoogleProvider;
import ee.forgr.capacitor.social.login.SocialLoginPlugin;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(AppTestRunner.class)
public class MainActivityTest {

    /**
     * The preferences file that Capacitor's storage uses: tests seed the parked queue here and
     * read it back.
     */
    private final SharedPreferences storage = RuntimeEnvironment.getApplication()
        .getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);

    private static Intent share(String type, String text) {
        return new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_TEXT, text);
    }

    private JSONArray parked() throws Exception {
        // An absent key reads as an empty array, so a test that parked nothing sees length 0.
        return new JSONArray(storage.getString("nudgeme.pending.sharedText", "[]"));
    }

    @Test
    public void sharedTextIsParkedAtLaunchAndWhileRunning() throws Exception {
        // Launch text is trimmed before it is parked: the spaces and the newline go, leaving "Buy
        // milk".
        ActivityController<MainActivity> app = AppHost.launch(share("text/plain", "  Buy milk \n"));
        app.newIntent(share("text/plain", "Call mom"));
        // This and the next two intents park nothing: a non-text type, text that is only blank,
        // and an action other than SEND.
        app.newIntent(share("image/png", "not text"));
        app.newIntent(share("text/plain", "   "));
        app.newIntent(new Intent(Intent.ACTION_VIEW).putExtra(Intent.EXTRA_TEXT, "viewed"));

        JSONArray queue = parked();
        assertEquals(2, queue.length());
        assertEquals("Buy milk", queue.getJSONObject(0).getString("text"));
        assertEquals("Call mom", queue.getJSONObject(1).getString("text"));
    }

    @Test
    public void parkedQueueKeepsTheNewestFiftyAndStartsOverWhenBroken() throws Exception {
        JSONArray old = new JSONArray();
        // Sixty old entries plus the new one make 61, and keeping the newest 50 drops s0 through
        // s10, so s11 comes first and "new" sits at index 49.
        for (int i = 0; i < 60; i++) old.put(new JSONObject().put("text", "s" + i));
        storage.edit().putString("nudgeme.pending.sharedText", old.toString()).commit();
        ActivityController<MainActivity> app = AppHost.launch(share("text/plain", "new"));
        JSONArray queue = parked();
        assertEquals(50, queue.length());
        assertEquals("s11", queue.getJSONObject(0).getString("text"));
        assertEquals("new", queue.getJSONObject(49).getString("text"));

        // A stored value that is not a JSON array is thrown away instead of failing the intent,
        // and the queue restarts with only the new text.
        storage.edit().putString("nudgeme.pending.sharedText", "{broken").commit();
        app.newIntent(share("text/plain", "again"));
        assertEquals(1, parked().length());
        assertEquals("again", parked().getJSONObject(0).getString("text"));
    }

    @Test
    public void bridgeHoldsBothPluginsAndGoogleSignInResultsGoToSocialLogin() {
        MainActivity activity = AppHost.launch(new Intent(Intent.ACTION_MAIN)).get();
        assertNotNull(activity.getBridge().getPlugin("WidgetTokenSync"));
        SocialLoginPlugin plugin =
            (SocialLoginPlugin) activity.getBridge().getPlugin("SocialLogin").getInstance();
        Intent result = new Intent();
        // A request code at MIN is handed to the SocialLogin plugin, which records that code and
        // the very same Intent object.
        activity.onActivityResult(GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MIN, Activity.RESULT_OK, result);
        assertEquals(GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MIN, plugin.lastRequestCode);
        assertSame(result, plugin.lastIntent);

        // MAX lies outside the plugin's range.
        activity.onActivityResult(GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MAX, Activity.RESULT_OK, new Intent());
        assertSame(result, plugin.lastIntent);
    }
}
