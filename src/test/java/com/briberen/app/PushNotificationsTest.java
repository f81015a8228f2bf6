/*
 * Feeds push data into the FCM and RuStore messaging services and checks the notification they
 * post and what its buttons do. Each test starts the backend replacement with task "a" and token
 * "t1". fcm builds a RemoteMessage from a map and returns the newest notification. tap fires a
 * button's PendingIntent and idles the main looper so NotificationActionReceiver runs. An action
 * either reaches the backend, where the test polls the task state and op ids, or lands in
 * NativeOpQueue when it can't be sent.
 */
package com.briberen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.briberen.backend.Backend;
import com.google.firebase.messaging.RemoteMessage;

import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(AppTestRunner.class)
public class PushNotificationsTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The task's starting deadline; the snooze check adds to it.
     */
    private final Instant deadline = Instant.parse("2030-01-01T10:00:00Z");
    private ShadowNotificationManager notifications;
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = AppHost.startBackend(deadline, null);
        notifications = shadowOf(ctx.getSystemService(NotificationManager.class));
    }

    private Notification fcm(Map<String, String> data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("x@fcm.googleapis.com");
        data.forEach(message::addData);
        // Each call sets up a new service instance and hands it the built message.
        Robolectric.setupService(NudgeMeMessagingService.class).onMessageReceived(message.build());
        List<Notification> all = notifications.getAllNotifications();
        // Null when nothing has been posted, so a test can assert that a message produced no
        // notification.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** Taps a button: its PendingIntent reaches NotificationActionReceiver. */
    private static void tap(Notification n, int index) throws Exception {
        n.actions[index].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fcmPushShowsButtonsThatActOnTheTaskAtTheBackend() throws Exception {
        AppHost.signIn("t1");
        // The actions string has a space before snooze_15m, yet the second button's title shows
        // that entry is still recognised; four action keys give four buttons.
        Notification n = fcm(Map.of("title", "Call mom", "body", "It's time", "taskId", "a",
            "actions", "done, snooze_15m,delegation_bounce,delwatch_nudge"));
        assertEquals("Call mom", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("It's time", n.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification body opens MainActivity.
        assertEquals(MainActivity.class.getName(),
            shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(NudgeMeApplication.CHANNEL_ID, n.getChannelId());
        assertEquals("Готово", n.actions[0].title.toString());
        assertEquals("+15м", n.actions[1].title.toString());
        assertEquals("↩️ Вернуть", n.actions[2].title.toString());

        tap(n, 1);
        // snooze_15m moves the deadline by 900 seconds, which is 15 × 60.
        AppHost.await(() -> backend.tasks.get("a").deadline.equals(deadline.plusSeconds(900)));
        tap(n, 2);
        tap(n, 3);
        // Two steps are recorded: one from the delegation bounce and one from the nudge.
        AppHost.await(() -> backend.tasks.get("a").steps.size() == 2);
        assertTrue(backend.tasks.get("a").steps.contains("bounce-delegation:not_mine"));
        assertTrue(backend.tasks.get("a").steps.contains("nudge-again"));
        tap(n, 0);
        AppHost.await(() -> backend.tasks.get("a").done);
        // Each action went out with an op id of its own.
        assertEquals(4, new HashSet<>(backend.opIds).size());
        // The tapped notification is gone.
        assertEquals(0, notifications.size());
    }

    @Test
    public void pushWithoutTaskOrDataGetsNoButtons() {
        // An empty data map posts nothing.
        assertNull(fcm(Map.of()));
        Notification n = fcm(Map.of("body", "Hello", "actions", "done"));
        // With no title the default title is used, and with no taskId the actions entry yields no
        // buttons.
        assertEquals("NudgeMe", n.extras.getString(Notification.EXTRA_TITLE));
        assertNull(n.actions);
    }

    @Test
    public void actionsThatCannotBeSentAreDroppedOrParked() throws Exception {
        Notification n = fcm(Map.of("taskId", "a", "title", "x", "actions", "done"));
        // Signed out: dropped, neither sent nor parked.
        tap(n, 0);
        assertEquals(0, NativeOpQueue.read(ctx).length());

        AppHost.signIn("t1");
        // The backend doesn't know this task and answers 404; the receiver logs that under
        // NudgeMeAction and parks nothing.
        n = fcm(Map.of("taskId", "gone", "title", "x", "actions", "done"));
        tap(n, 0);
        AppHost.await(() -> ShadowLog.getLogsForTag("NudgeMeAction").stream()
            .anyMatch(l -> l.msg.endsWith("HTTP 404")));
        assertEquals(0, NativeOpQueue.read(ctx).length());

        // A 5xx parks the action under the op id that the server was sent.
        backend.failWith = 503;
        n = fcm(Map.of("taskId", "a", "title", "x", "actions", "delwatch_take"));
        tap(n, 0);
        AppHost.await(() -> NativeOpQueue.read(ctx).length() == 1);
        // The parked op carries the same id as the last one the backend received.
        assertEquals(backend.opIds.get(backend.opIds.size() - 1),
            NativeOpQueue.read(ctx).getJSONObject(0).getString("opId"));

        // With the backend stopped, the request can't connect; that op is parked too, after the
        // 503 one, and keeps its action and task id.
        backend.stop();
        n = fcm(Map.of("taskId", "a", "title", "x", "actions", "snooze_1h"));
        tap(n, 0);
        AppHost.await(() -> NativeOpQueue.read(ctx).length() == 2);
        assertEquals("snooze_1h", NativeOpQueue.read(ctx).getJSONObject(1).getString("action"));
        assertEquals("a", NativeOpQueue.read(ctx).getJSONObject(1).getString("taskId"));
    }

    @Test
    public void ruStoreServiceKeepsItsTokenAndShowsPushes() {
        NudgeMeRuStoreMessagingService service =
            Robolectric.setupService(NudgeMeRuStoreMessagingService.class);
        service.onNewToken("rt-1");
        // An empty token does not overwrite the one already stored.
        service.onNewToken("");
        assertEquals("rt-1", NudgeMeRuStoreMessagingService.readToken(ctx));

        service.onMessageReceived(new ru.rustore.sdk.pushclient.messaging.model.RemoteMessage(
            Map.of("title", "Pay rent", "taskId", "b", "actions", "snooze_30m")));
        Notification n = notifications.getAllNotifications().get(0);
        assertEquals("Pay rent", n.extras.getString(Notification.EXTRA_TITLE));
        // The RuStore service reads the same data keys: snooze_30m yields a single button.
        assertEquals("+30м", n.actions[0].title.toString());
    }
}
