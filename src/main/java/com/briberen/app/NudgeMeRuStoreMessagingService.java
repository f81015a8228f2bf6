/*
 * RuStore push receiver used on devices without Google Play Services. It passes message data to
 * NudgeMeNotification.show, stores new push tokens in the "nudgeme_native" preferences, and only
 * logs deleted messages and client errors. The static saveToken/readToken pair gives other code
 * access to the stored token without a service instance.
 */
package com.briberen.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.List;

import ru.rustore.sdk.pushclient.messaging.exception.RuStorePushClientException;
import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage;
import ru.rustore.sdk.pushclient.messaging.service.RuStoreMessagingService;

/**
 * RuStore push SDK receiver, used on devices without Google Play
 * Services. Same data payload as FCM; the unified NudgeMeNotification
 * renders from either service. The push token is kept in the
 * "nudgeme_native" SharedPreferences.
 */
public class NudgeMeRuStoreMessagingService extends RuStoreMessagingService {

    private static final String TAG = "NudgeMeRuStore";
    /**
     * The key inside "nudgeme_native"; the same file also holds auth_token and the op queue.
     */
    static final String KEY_RUSTORE_TOKEN = "rustore_push_token";

    /**
     * The SDK calls this when it issues or rotates a token; the latest one replaces the previous
     * value.
     */
    @Override
    public void onNewToken(String newToken) {
        Log.i(TAG, "new token received");
        saveToken(this, newToken);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        NudgeMeNotification.show(this, message.getData());
    }

    @Override
    public void onDeletedMessages() {
        Log.w(TAG, "messages deleted before delivery");
    }

    /**
     * Errors are only logged. The stored token and the provider choice are left unchanged.
     */
    @Override
    public void onError(List<? extends RuStorePushClientException> errors) {
        if (errors == null) return;
        for (RuStorePushClientException e : errors) {
            Log.e(TAG, "push client error: " + e.getMessage());
        }
    }

    /**
     * A null or empty token is ignored, so a previously stored token is not overwritten. The write
     * is asynchronous through apply().
     */
    static void saveToken(Context ctx, String token) {
        if (ctx == null || token == null || token.isEmpty()) return;
        SharedPreferences prefs =
            ctx.getSharedPreferences("nudgeme_native", Context.MODE_PRIVATE);
        prefs.edit().putString(KEY_RUSTORE_TOKEN, token).apply();
    }

    /**
     * Returns null for a null context or when no token has been saved yet.
     */
    static String readToken(Context ctx) {
        if (ctx == null) return null;
        return ctx.getSharedPreferences("nudgeme_native", Context.MODE_PRIVATE)
            .getString(KEY_RUSTORE_TOKEN, null);
    }
}
