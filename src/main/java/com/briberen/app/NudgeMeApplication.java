/*
 * Initialises the process: it schedules periodic widget refresh, picks a push provider, and
 * creates the notification channel that NudgeMeNotification posts to. Provider choice is ordered:
 * Google Play Services wins; without it, RuStore is initialised when a project id is configured;
 * otherwise no provider is set. The choice is kept in the volatile pushProvider field, so other
 * threads see the final value.
 */
package com.briberen.app;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.util.Log;

import com.briberen.app.widget.WidgetScheduler;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import ru.rustore.sdk.pushclient.RuStorePushClient;
import ru.rustore.sdk.pushclient.common.logger.DefaultLogger;

/**
 * Process root — выбор push-провайдера + Notification Channel.
 *
 * Выбор провайдера: есть Google Play Services → FCM (Firebase);
 * нет GMS → RuStore init. Решение логируется в logcat с тегом NudgeMePush.
 */
public class NudgeMeApplication extends Application {

    private static final String TAG = "NudgeMePush";
    public static final String CHANNEL_ID = "nudgeme_reminders";

    /** Выбранный провайдер: "fcm" | "rustore" | "none". */
    static volatile String pushProvider = "none";

    /**
     * Runs once per process before any activity, service or receiver. The channel must exist
     * before a notification is posted on Android O and later.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Периодическая перерисовка виджетов ставится здесь: Application —
        // общий корень процесса, независимо от выбранного ниже push-провайдера.
        WidgetScheduler.enqueuePeriodicRefresh(this);
        setUpPushProvider();
        // Notification channels exist only from API 26; on older versions the priority set on each
        // notification is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID,
                "Reminders",
                NotificationManager.IMPORTANCE_HIGH
            );
            ch.setDescription("Task reminders with action buttons");
            ch.enableVibration(true);
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(ch);
        }
    }

    /**
     * Each of the four exit paths sets pushProvider exactly once: "fcm", "none" for a missing
     * project id, "rustore", or "none" after a failed init.
     */
    private void setUpPushProvider() {
        if (hasGooglePlayServices()) {
            pushProvider = "fcm";
            // Сообщения FCM ловит NudgeMeMessagingService.
            Log.i(TAG, "provider = fcm");
            return;
        }

        // An empty project id disables pushes instead of calling the RuStore SDK with it.
        String projectId = getString(R.string.rustore_push_project_id);
        if (projectId == null || projectId.isEmpty()) {
            pushProvider = "none";
            Log.w(TAG, "no GMS and no RuStore project id — пуши недоступны");
            return;
        }

        // Throwable is caught so that an init failure, including missing SDK classes, leaves the
        // app running with pushProvider "none".
        try {
            RuStorePushClient.INSTANCE.init(this, projectId,
                new DefaultLogger(TAG));
            pushProvider = "rustore";
            Log.i(TAG, "provider = rustore");
        } catch (Throwable t) {
            pushProvider = "none";
            Log.e(TAG, "RuStore init failed: " + t.getMessage());
        }
    }

    /**
     * Доступны ли Google Play Services
     * (isGooglePlayServicesAvailable == ConnectionResult.SUCCESS).
     */
    private boolean hasGooglePlayServices() {
        // Any Throwable from the availability check counts as "no GMS", which routes the device to
        // RuStore.
        try {
            int status = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(this);
            return status == ConnectionResult.SUCCESS;
        } catch (Throwable t) {
            return false;
        }
    }
}
