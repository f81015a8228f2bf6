/*
 * Launches MainActivity, takes its bridge's WebView and calls the WidgetTokenSync plugin through
 * the androidBridge JavaScript interface. The reply is read from the JavaScript that the bridge
 * evaluates back. The tests cover syncing and clearing the token with the widget cache,
 * NativeOpQueue peek and ack, and the push provider and RuStore token getters.
 */
package com.briberen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.briberen.app.widget.WidgetCache;
import com.getcapacitor.MessageHandler;

import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The plugin as the web layer calls it: messages to Capacitor's androidBridge. */
@RunWith(AppTestRunner.class)
public class WidgetTokenSyncPluginTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private WebView webView;
    /**
     * Numbers the callback ids within one test, so each reply can be told apart from earlier ones.
     */
    private int calls;

    @Before
    public void setUp() {
        webView = AppHost.launch(new Intent(Intent.ACTION_MAIN)).get().getBridge().getWebView();
    }

    /** Sends one plugin call and returns what the bridge answers the web layer. */
    private JSONObject call(String method, JSONObject options) throws Exception {
        String callbackId = "cb" + (++calls);
        // Robolectric's WebView shadow keeps the objects added as JavaScript interfaces; the
        // bridge's object is registered under the name androidBridge.
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        bridge.postMessage(new JSONObject().put("callbackId", callbackId)
            .put("pluginId", "WidgetTokenSync").put("methodName", method)
            .put("options", options).toString());
        String prefix = "window.Capacitor.fromNative(";
        // await idles the main looper until the latest evaluated JavaScript carries this call's
        // callback id.
        AppHost.await(() -> {
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            return js != null && js.contains("\"callbackId\":\"" + callbackId + "\"");
        });
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // The reply has the form window.Capacitor.fromNative({...}), so cutting the prefix and the
        // closing parenthesis leaves the JSON object.
        return new JSONObject(js.substring(prefix.length(), js.length() - 1));
    }

    @Test
    public void syncedTokenRefreshesTheWidgetsAndClearingForgetsIt() throws Exception {
        AppHost.startBackend(Instant.parse("2030-01-01T10:00:00Z"), null);

        // A synced token is stored in WidgetCache and queues a widget refresh, whose fetched
        // payload names the text of task a.
        assertTrue(call("syncToken", new JSONObject().put("token", "t1")).getBoolean("success"));
        assertEquals("t1", WidgetCache.readToken(ctx));
        AppHost.awaitWidgetRefreshes();
        assertEquals("Call mom", WidgetCache.readPayload(ctx).nextTask.text);

        assertTrue(call("clearToken", new JSONObject()).getBoolean("success"));
        // Clearing removes both the token and the cached payload.
        assertNull(WidgetCache.readToken(ctx));
        assertNull(WidgetCache.readPayload(ctx));
    }

    @Test
    public void syncWithoutTokenIsRejected() throws Exception {
        JSONObject answer = call("syncToken", new JSONObject().put("token", ""));
        assertFalse(answer.getBoolean("success"));
        // An empty token counts as missing: the call fails with this error message.
        assertEquals("Missing token", answer.getJSONObject("error").getString("message"));
    }

    @Test
    public void webLayerDrainsTheParkedOps() throws Exception {
        NativeOpQueue.park(ctx, "done", "a", "op-1", "2030-01-01T10:00:00.000Z");
        NativeOpQueue.park(ctx, "snooze_15m", "b", "op-2", "2030-01-01T10:01:00.000Z");

        // peekOpQueue lists the items in the order they were parked, without removing them.
        JSONArray items = call("peekOpQueue", new JSONObject()).getJSONObject("data").getJSONArray("items");
        assertEquals(2, items.length());
        assertEquals("op-1", items.getJSONObject(0).getString("opId"));

        JSONObject acked = call("ackOpQueue", new JSONObject().put("opIds", new JSONArray().put("op-1")));
        // removed counts the ops dropped by id: one here, which leaves op-2.
        assertEquals(1, acked.getJSONObject("data").getInt("removed"));
        assertEquals(1, NativeOpQueue.read(ctx).length());
        assertEquals("op-2", NativeOpQueue.read(ctx).getJSONObject(0).getString("opId"));
    }

    @Test
    public void webLayerReadsThePushProviderAndRuStoreToken() throws Exception {
        NudgeMeRuStoreMessagingService.saveToken(ctx, "rt-1");
        // Robolectric has no Play services, so the provider is rustore; the token is the one saved
        // just above.
        assertEquals("rustore", call("getPushProvider", new JSONObject()).getJSONObject("data").getString("provider"));
        assertEquals("rt-1", call("getRuStorePushToken", new JSONObject()).getJSONObject("data").getString("token"));
    }
}
