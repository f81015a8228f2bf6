/*
 * Draws the Today home-screen widget from the cached payload and auth token. updateAll reads both
 * once, then buildViews fills one RemoteViews per instance in one of three states: a no-token
 * message, a task list whose rows fire WidgetDoneReceiver, or an empty-day message. The progress
 * chip and streak footer are set apart from the list, and every path ends in wireTap, which makes
 * the whole widget open MainActivity. onUpdate and onEnabled also keep WidgetScheduler's refresh
 * work queued, so the cache these draws read keeps being refreshed.
 */
package com.briberen.app.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import com.briberen.app.MainActivity;
import com.briberen.app.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Today's tasks list. Rows are served by {@link TodayRemoteViewsService};
 * taps on a row fire {@link WidgetDoneReceiver} with action
 * {@code WIDGET_TASK_DONE}.
 *
 * <p>Header: "TODAY" + date. Body: progress chip + ListView. Footer:
 * streak row (same treatment as {@link StreakWidget}).
 *
 * <p>The header date is formatted with a locale picked from the payload's
 * language ("ru" or US English).
 */
public class TodayWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager mgr, int[] widgetIds) {
        // Redraw from whatever is cached first, so the widget shows something before any network
        // work finishes.
        updateAll(context, mgr, widgetIds);
        // The periodic request is enqueued with KEEP, so repeating this on every update leaves the
        // existing schedule untouched.
        WidgetScheduler.enqueuePeriodicRefresh(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        WidgetScheduler.enqueuePeriodicRefresh(context);
        // A freshly placed widget has nothing new to show, so one immediate run fills the cache
        // without waiting for the first 15-minute period.
        WidgetScheduler.triggerOnce(context);
    }

    public static void updateAll(Context context, AppWidgetManager mgr, int[] widgetIds) {
        // Read once per batch, so every instance renders the same snapshot. The payload is null
        // when nothing is cached or the cached JSON fails to parse.
        WidgetPayload payload = WidgetCache.readPayload(context);
        String token = WidgetCache.readToken(context);
        for (int id : widgetIds) {
            RemoteViews views = buildViews(context, payload, token, id);
            mgr.updateAppWidget(id, views);
            // Without this, the ListView keeps the rows from its previous adapter load even though
            // the views were replaced.
            mgr.notifyAppWidgetViewDataChanged(id, R.id.widget_today_list);
        }
    }

    private static RemoteViews buildViews(Context context, WidgetPayload payload,
                                          String token, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_today);
        // A missing payload falls back to "en" for all labels and the header date.
        String lang = payload != null ? payload.lang : "en";

        views.setTextViewText(R.id.widget_today_label,
            L10n.t("today", lang).toUpperCase());
        views.setTextViewText(R.id.widget_today_date,
            formatHeaderDate(lang, payload != null ? payload.tz : null));

        // An empty token is treated like a missing one, the same check the worker and the done
        // receiver make.
        boolean missingAuth = token == null || token.isEmpty();

        if (missingAuth) {
            views.setTextViewText(R.id.widget_today_empty, L10n.t("noToken", lang));
            views.setViewVisibility(R.id.widget_today_empty, View.VISIBLE);
            views.setViewVisibility(R.id.widget_today_list, View.GONE);
            views.setViewVisibility(R.id.widget_today_progress_chip, View.GONE);
            views.setViewVisibility(R.id.widget_today_progress_bar, View.GONE);
            views.setViewVisibility(R.id.widget_today_streak, View.GONE);
            // Early return, so neither the remote adapter nor the row-tap template is set in the
            // signed-out state.
            return wireTap(context, views);
        }

        WidgetPayload.TodayBlock today = payload != null ? payload.today : null;
        // The chip keys off total while the list keys off the tasks array, so they can disagree.
        // For example, total 3 with an empty array shows the chip beside the "noTasksToday"
        // message.
        boolean hasTasks = today != null && today.total > 0;

        // ── Progress chip + bar.
        if (hasTasks) {
            String chipText = today.done + " " + L10n.t("of", lang) + " " + today.total;
            views.setTextViewText(R.id.widget_today_progress_chip, chipText);
            views.setViewVisibility(R.id.widget_today_progress_chip, View.VISIBLE);

            // Float division avoids integer truncation, and total > 0 rules out division by zero.
            // For done 2 and total 3: 200/3 = 66.67, which rounds to 67.
            int percent = Math.round(today.done * 100f / today.total);
            views.setProgressBar(R.id.widget_today_progress_bar, 100, percent, false);
            views.setViewVisibility(R.id.widget_today_progress_bar, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.widget_today_progress_chip, View.GONE);
            views.setViewVisibility(R.id.widget_today_progress_bar, View.GONE);
        }

        // ── List.
        if (today != null && today.tasks != null && !today.tasks.isEmpty()) {
            Intent serviceIntent = new Intent(context, TodayRemoteViewsService.class);
            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Unique data URI per widget so remote adapter dedupes correctly.
            serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
            views.setRemoteAdapter(R.id.widget_today_list, serviceIntent);
            // If the adapter later yields no rows, the platform swaps in the empty text view.
            views.setEmptyView(R.id.widget_today_list, R.id.widget_today_empty);
            views.setViewVisibility(R.id.widget_today_list, View.VISIBLE);
            views.setViewVisibility(R.id.widget_today_empty, View.GONE);

            // PendingIntent template so per-row fill-in Intents can carry
            // which task was actually tapped. FLAG_MUTABLE is REQUIRED for
            // fill-in Intents; FLAG_IMMUTABLE on Android 12+ strips them.
            Intent templateIntent = new Intent(context, WidgetDoneReceiver.class);
            templateIntent.setAction(WidgetDoneReceiver.ACTION_DONE);
            PendingIntent tpl = PendingIntent.getBroadcast(
                context, 0, templateIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            // Each row's fill-in intent is merged into this template. WidgetDoneReceiver then
            // reads EXTRA_TASK_ID from the merged intent and ignores any action other than
            // ACTION_DONE.
            views.setPendingIntentTemplate(R.id.widget_today_list, tpl);
        } else {
            // Reached when the payload has no today block or its tasks array is empty.
            views.setTextViewText(R.id.widget_today_empty, L10n.t("noTasksToday", lang));
            views.setViewVisibility(R.id.widget_today_empty, View.VISIBLE);
            views.setViewVisibility(R.id.widget_today_list, View.GONE);
        }

        // ── Streak row.
        WidgetPayload.StreakBlock streak = payload != null ? payload.streak : null;
        if (streak != null && streak.phrase != null && !streak.phrase.isEmpty()) {
            // An absent or empty emoji falls back to the same escape that fromJson uses as its
            // default.
            String emoji = (streak.characterEmoji != null && !streak.characterEmoji.isEmpty())
                ? streak.characterEmoji : "\uD83D\uDD25";
            views.setTextViewText(R.id.widget_today_streak_emoji, emoji);
            views.setTextViewText(R.id.widget_today_streak_phrase, streak.phrase);
            // With a count of 0, the phrase still shows but the fire icon and the number are
            // hidden.
            if (streak.count > 0) {
                views.setTextViewText(R.id.widget_today_streak_count, String.valueOf(streak.count));
                views.setViewVisibility(R.id.widget_today_streak_fire, View.VISIBLE);
                views.setViewVisibility(R.id.widget_today_streak_count, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.widget_today_streak_fire, View.GONE);
                views.setViewVisibility(R.id.widget_today_streak_count, View.GONE);
            }
            views.setViewVisibility(R.id.widget_today_streak, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.widget_today_streak, View.GONE);
        }

        return wireTap(context, views);
    }

    private static String formatHeaderDate(String lang, String tz) {
        // Russian puts the day before the month; everything else uses US English.
        Locale loc = "ru".equals(lang) ? new Locale("ru", "RU") : Locale.US;
        String pattern = "ru".equals(lang) ? "EEE, d MMM" : "EEE, MMM d";
        // The payload's tz, as the list's "today" is, with the device's zone when tz is absent.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, loc);
        // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so a bad tz silently
        // shifts the date rather than failing.
        sdf.setTimeZone(tz != null && !tz.isEmpty() ? TimeZone.getTimeZone(tz) : TimeZone.getDefault());
        // The date is taken at render time, so it only advances when some refresh redraws the
        // widget.
        return sdf.format(new Date());
    }

    private static RemoteViews wireTap(Context context, RemoteViews views) {
        Intent launch = new Intent(context, MainActivity.class);
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE suits this intent because nothing is filled in. Request code 0 with the
        // same intent means every instance shares one PendingIntent.
        PendingIntent pi = PendingIntent.getActivity(context, 0, launch,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Taps on list rows go through the template instead. This covers the rest of the widget in
        // every state, including no-token.
        views.setOnClickPendingIntent(R.id.widget_today_root, pi);
        return views;
    }
}
