/*
 * Checks what the Application has set up by the time a test starts: the push provider and its
 * logger, the notification channel, and the unique periodic widget refresh. Then checks that
 * WidgetScheduler.cancel stops only that periodic work. AppTestRunner gives each test a fresh
 * WorkManager, so the work counted here is this test's own.
 */
package com.briberen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.briberen.app.widget.WidgetScheduler;
import com.briberen.backend.Backend;

import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import ru.rustore.sdk.pushclient.logging.ClientLoggerProvider;

@RunWith(AppTestRunner.class)
public class NudgeMeApplicationTest {

    @Test
    public void startWithoutPlayServicesSetsUpRuStoreChannelAndPeriodicRefresh() throws Exception {
        // Robolectric has no Google Play services, so the app takes RuStore, whose SDK logs
        // through the app's logger from then on.
        assertEquals("rustore", NudgeMeApplication.pushProvider);
        // A message logged through the RuStore SDK's logger provider must appear under the app's
        // NudgeMePush tag.
        ClientLoggerProvider.INSTANCE.provideLogger().info("through the provider");
        assertTrue(ShadowLog.getLogsForTag("NudgeMePush").stream()
            .anyMatch(l -> l.msg.equals("through the provider")));

        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
            nm.getNotificationChannel(NudgeMeApplication.CHANNEL_ID).getImportance());

        // Exactly one periodic entry exists, and it is not in a finished state.
        List<WorkInfo> refresh = WorkManager.getInstance(RuntimeEnvironment.getApplication())
            .getWorkInfosForUniqueWork("nudgeme-widget-refresh").get();
        assertEquals(1, refresh.size());
        assertFalse(refresh.get(0).getState().isFinished());
    }

    @Test
    public void cancelStopsThePeriodicRefreshButNotATriggeredOne() throws Exception {
        // With the network lost, the triggered refresh fails and waits out its backoff, so it is
        // still pending when cancel runs.
        Backend.start().stop();
        AppHost.signIn("t1");
        Context ctx = RuntimeEnvironment.getApplication();
        WorkManager work = WorkManager.getInstance(ctx);
        // A one-off refresh outside the unique periodic work; awaitRetryingRefresh returns its id
        // once it has failed and been queued again.
        WidgetScheduler.triggerOnce(ctx);
        UUID triggered = AppHost.awaitRetryingRefresh();

        WidgetScheduler.cancel(ctx);
        AppHost.await(() -> periodic(work).getState() == WorkInfo.State.CANCELLED);
        // cancel leaves the triggered refresh alone: it is still ENQUEUED.
        assertEquals(WorkInfo.State.ENQUEUED, work.getWorkInfoById(triggered).get().getState());
    }

    private static WorkInfo periodic(WorkManager work) {
        // Takes the first entry of the unique work, which the first test shows is the only one;
        // checked exceptions are rethrown unchecked so the lambda given to await can call this.
        try {
            return work.getWorkInfosForUniqueWork("nudgeme-widget-refresh").get().get(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
