/*
 * Runs the home screen widgets against the backend replacement. Each test creates widgets through
 * Robolectric's AppWidgetManager shadow, triggers WorkManager refreshes that fetch the payload
 * with the stored token, and reads back the views drawn for each widget id. Sign-in comes from
 * AppHost.signIn. The today list is read through TodayRemoteViewsService's factory as a host would
 * read it. Done taps go through WidgetDoneReceiver either to the backend or into NativeOpQueue.
 * One test changes the default time zone, and it is restored after each test.
 */
package com.briberen.app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.work.WorkManager;

import com.briberen.app.AppHost;
import com.briberen.app.AppTestRunner;
import com.briberen.app.NativeOpQueue;
import com.briberen.app.R;
import com.briberen.backend.Backend;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(AppTestRunner.class)
public class WidgetsTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The zone at construction, restored in tearDown so that a zone change can't leak into later
     * tests.
     */
    private final TimeZone deviceZone = TimeZone.getDefault();
    /**
     * Noon UTC on the current UTC date, used as the deadline of task a.
     */
    private final Instant noon = LocalDate.now(ZoneOffset.UTC).atTime(12, 0).toInstant(ZoneOffset.UTC);
    private ShadowAppWidgetManager widgets;
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        // Task a gets an icon here, which the next-task widget shows.
        backend = AppHost.startBackend(noon, "📞");
        widgets = shadowOf(AppWidgetManager.getInstance(ctx));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(deviceZone);
    }

    private void refresh() throws InterruptedException {
        // awaitWidgetRefreshes returns only once this one-off run, and any other pending
        // non-periodic run, has finished.
        WidgetScheduler.triggerOnce(ctx);
        AppHost.awaitWidgetRefreshes();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private RemoteViewsService.RemoteViewsFactory todayRows() {
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(
            TodayRemoteViewsService.class).onGetViewFactory(new Intent());
        // Called before getCount and getViewAt, as a host would call it.
        rows.onDataSetChanged();
        return rows;
    }

    private View row(RemoteViewsService.RemoteViewsFactory rows, int position) {
        // Applies the row's RemoteViews into a throwaway parent so that its views can be
        // inspected.
        return rows.getViewAt(position).apply(ctx, new FrameLayout(ctx));
    }

    @Test
    public void refreshFetchesTheBackendAndRedrawsEveryWidget() throws Exception {
        // Task b is due an hour after a and is already done.
        backend.addTask("b", "Pay rent", noon.plusSeconds(3600), null).done = true;
        backend.streak.put("count", 4).put("characterEmoji", "🐱").put("phrase", "Keep going");
        int today = widgets.createWidget(TodayWidget.class, R.layout.widget_today);
        int streak = widgets.createWidget(StreakWidget.class, R.layout.widget_streak);
        int next = widgets.createWidget(NextTaskWidget.class, R.layout.widget_next_task);
        // Creating the widgets queues refreshes; with no token stored, each widget draws the
        // sign-in prompt.
        AppHost.awaitWidgetRefreshes();
        assertEquals("Sign in to the app", text(widgets.getViewFor(today), R.id.widget_today_empty));
        assertEquals("Sign in to the app", text(widgets.getViewFor(streak), R.id.streak_phrase));
        assertEquals("Sign in to the app", text(widgets.getViewFor(next), R.id.widget_task_text));

        AppHost.signIn("t1");
        refresh();

        View todayView = widgets.getViewFor(today);
        // One of the two tasks, b, is done, hence "1 of 2".
        assertEquals("1 of 2", text(todayView, R.id.widget_today_progress_chip));
        assertEquals(View.VISIBLE, todayView.findViewById(R.id.widget_today_list).getVisibility());
        assertEquals("Keep going", text(todayView, R.id.widget_today_streak_phrase));
        assertEquals("Call mom", text(widgets.getViewFor(next), R.id.widget_task_text));
        assertEquals("📞", text(widgets.getViewFor(next), R.id.widget_icon));
        assertEquals("today at 12:00 PM", text(widgets.getViewFor(next), R.id.widget_deadline));
        assertEquals("4", text(widgets.getViewFor(streak), R.id.streak_count));
        // Only the first 18 characters are checked: "Streak" (6), " · " (3), "4 days" (6) and " ·
        // " (3) again.
        assertEquals("Streak · 4 days · ", text(widgets.getViewFor(streak), R.id.streak_footer)
            .substring(0, 18));

        // A row that the payload reports done is struck through and has no done button.
        RemoteViewsService.RemoteViewsFactory rows = todayRows();
        assertEquals(2, rows.getCount());
        View open = row(rows, 0);
        View done = row(rows, 1);
        assertEquals("Call mom", text(open, R.id.item_text));
        assertEquals(View.VISIBLE, open.findViewById(R.id.item_done_button).getVisibility());
        // INVISIBLE rather than GONE, so the done row keeps the button's space in the layout.
        assertEquals(View.INVISIBLE, done.findViewById(R.id.item_done_button).getVisibility());
        assertTrue((((TextView) done.findViewById(R.id.item_text)).getPaintFlags()
            & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

        // When a task leaves the list, ids that the host takes as stable still name the same task.
        long payRent = rows.getItemId(1);
        // Pay rent's id was taken at position 1; once a is removed and the same factory reloads,
        // Pay rent sits at position 0.
        backend.tasks.remove("a");
        refresh();
        rows.onDataSetChanged();
        assertEquals("Pay rent", text(row(rows, 0), R.id.item_text));
        // If the factory claims stable ids, Pay rent must keep the id it had at position 1.
        assertTrue(!rows.hasStableIds() || rows.getItemId(0) == payRent);
    }

    @Test
    public void nothingDueShowsTheEmptyStates() throws Exception {
        backend.tasks.clear();
        int today = widgets.createWidget(TodayWidget.class, R.layout.widget_today);
        int streak = widgets.createWidget(StreakWidget.class, R.layout.widget_streak);
        int next = widgets.createWidget(NextTaskWidget.class, R.layout.widget_next_task);
        AppHost.signIn("t1");
        refresh();

        View todayView = widgets.getViewFor(today);
        assertEquals("Nothing today", text(todayView, R.id.widget_today_empty));
        // With no rows, both the list and the progress chip are hidden.
        assertEquals(View.GONE, todayView.findViewById(R.id.widget_today_list).getVisibility());
        assertEquals(View.GONE, todayView.findViewById(R.id.widget_today_progress_chip).getVisibility());
        assertEquals("No tasks", text(widgets.getViewFor(next), R.id.widget_task_text));
        assertEquals("", text(widgets.getViewFor(next), R.id.widget_deadline));
        // The streak widget still shows 0, and its footer drops the Streak text.
        assertEquals("0", text(widgets.getViewFor(streak), R.id.streak_count));
        assertEquals("Loading…", text(widgets.getViewFor(streak), R.id.streak_phrase));
        assertFalse(text(widgets.getViewFor(streak), R.id.streak_footer).startsWith("Streak"));
    }

    @Test
    public void unknownTokenSignsOutAndFailedFetchKeepsTheLastPayload() throws Exception {
        int next = widgets.createWidget(NextTaskWidget.class, R.layout.widget_next_task);
        AppHost.signIn("t1");
        refresh();
        // A first refresh caches a payload that the failed fetch must keep.
        assertEquals("Call mom", text(widgets.getViewFor(next), R.id.widget_task_text));

        backend.stop();
        WidgetScheduler.triggerOnce(ctx);
        // With the backend stopped the fetch fails, and awaitRetryingRefresh waits until
        // WorkManager has queued it again for a retry.
        AppHost.awaitRetryingRefresh();
        assertEquals("Call mom", WidgetCache.readPayload(ctx).nextTask.text);
        // The failed run waits out its backoff; the next refresh runs now.
        WorkManager.getInstance(ctx).cancelAllWorkByTag(WidgetUpdateWorker.class.getName());

        // The restarted backend knows no token: 401.
        backend = Backend.start();
        // The new backend holds no tokens, so t1 gets 401; the refresh then clears the token and
        // the payload, and the widget returns to the sign-in prompt.
        refresh();
        assertNull(WidgetCache.readToken(ctx));
        assertNull(WidgetCache.readPayload(ctx));
        assertEquals("Sign in to the app", text(widgets.getViewFor(next), R.id.widget_task_text));
    }

    @Test
    public void doneTapPostsToTheBackendAndParksWhatCannotBeSent() throws Exception {
        Intent tap = new Intent(WidgetDoneReceiver.ACTION_DONE).setClass(ctx, WidgetDoneReceiver.class);
        // Signed out, the tap is parked.
        ctx.sendBroadcast(new Intent(tap).putExtra(WidgetDoneReceiver.EXTRA_TASK_ID, "a"));
        // Only the NativeOpQueue entry shows that the tap was handled: with no token there is no
        // POST.
        AppHost.await(() -> NativeOpQueue.read(ctx).length() == 1);
        assertEquals("a", NativeOpQueue.read(ctx).getJSONObject(0).getString("taskId"));

        AppHost.signIn("t1");
        ctx.sendBroadcast(new Intent(tap).putExtra(WidgetDoneReceiver.EXTRA_TASK_ID, "a"));
        AppHost.await(() -> backend.tasks.get("a").done);
        // The tap queues its refresh only once the POST has returned: wait for that refresh.
        AppHost.await(() -> WidgetCache.readPayload(ctx) != null
            && WidgetCache.readPayload(ctx).today.done == 1);

        // An unknown task (404) is dropped; a server that can't be reached parks the tap.
        ctx.sendBroadcast(new Intent(tap).putExtra(WidgetDoneReceiver.EXTRA_TASK_ID, "gone"));
        AppHost.await(() -> ShadowLog.getLogsForTag("NudgeMeWidget").stream()
            .anyMatch(l -> l.msg.contains("task=gone → HTTP 404")));
        // This is still the single entry parked while signed out; the 404 added nothing.
        assertEquals(1, NativeOpQueue.read(ctx).length());
        backend.stop();
        ctx.sendBroadcast(new Intent(tap).putExtra(WidgetDoneReceiver.EXTRA_TASK_ID, "a"));
        // With the backend stopped, the tap is parked as a second entry with the action done.
        AppHost.await(() -> NativeOpQueue.read(ctx).length() == 2);
        assertEquals("done", NativeOpQueue.read(ctx).getJSONObject(1).getString("action"));
    }

    @Test
    public void todayHeaderDateIsTheDateInThePayloadTimeZone() throws Exception {
        // 25 hours apart: the two zones never share a date.
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Pago_Pago"));
        // The payload's tz, not the device default, decides the header date.
        backend.tz = "Pacific/Kiritimati";
        AppHost.signIn("t1");
        int today = widgets.createWidget(TodayWidget.class, R.layout.widget_today);
        refresh();
        // Formats now in the payload's zone, with US English day and month names, in the form the
        // header is expected to use.
        SimpleDateFormat expected = new SimpleDateFormat("EEE, MMM d", Locale.US);
        expected.setTimeZone(TimeZone.getTimeZone("Pacific/Kiritimati"));
        assertEquals(expected.format(new Date()), text(widgets.getViewFor(today), R.id.widget_today_date));
    }
}
