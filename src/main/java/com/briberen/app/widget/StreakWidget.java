/*
 * Renders the streak tile from the cached payload and auth token. updateAll reads the cache once
 * and sends the same RemoteViews to every instance id. buildViews has two paths. Without a token
 * it hides the fire, count and footer and shows a sign-in prompt. With a token it shows all three
 * and fills any gaps in the streak block with defaults. Both paths end in wireTap, which attaches
 * the launch intent to the tile root.
 */
package com.briberen.app.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.briberen.app.MainActivity;
import com.briberen.app.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The streak widget — a single tile showing the character emoji, the fire,
 * the count, a short phrase, and a footer with the word "Streak", days count,
 * and the compact date. Tap → open the app.
 *
 * The phrase is read from `payload.streak.phrase`.
 */
public class StreakWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateAll(context, appWidgetManager, appWidgetIds);
        // Same order as the next-task widget: draw from the cache, then ask for the periodic
        // refresh.
        WidgetScheduler.enqueuePeriodicRefresh(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        WidgetScheduler.enqueuePeriodicRefresh(context);
        // A newly enabled provider also requests a one-off refresh, not only the periodic one.
        WidgetScheduler.triggerOnce(context);
    }

    public static void updateAll(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        WidgetPayload payload = WidgetCache.readPayload(context);
        String token = WidgetCache.readToken(context);

        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = buildViews(context, payload, token);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    private static RemoteViews buildViews(Context context, WidgetPayload payload, String token) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_streak);
        // A null payload means English; a null lang also resolves to English in L10n.
        String lang = payload != null ? payload.lang : "en";

        // GONE removes the fire, count and footer from the layout entirely, so the lock emoji and
        // prompt take the tile on their own.
        if (token == null || token.isEmpty()) {
            views.setTextViewText(R.id.streak_emoji, "🔒");
            views.setViewVisibility(R.id.streak_fire, View.GONE);
            views.setViewVisibility(R.id.streak_count, View.GONE);
            views.setTextViewText(R.id.streak_phrase, L10n.t("noToken", lang));
            views.setViewVisibility(R.id.streak_footer, View.GONE);
            // The locked tile is still wired, so tapping it opens the app.
            return wireTap(context, views);
        }

        // A payload without a streak block is handled exactly like a missing payload.
        WidgetPayload.StreakBlock streak = payload != null ? payload.streak : null;

        views.setTextViewText(R.id.streak_emoji,
            streak != null && !TextUtils.isEmpty(streak.characterEmoji) ? streak.characterEmoji : "🔥");
        // This path sets VISIBLE for the views that the locked path hides with GONE.
        views.setViewVisibility(R.id.streak_fire, View.VISIBLE);
        views.setViewVisibility(R.id.streak_count, View.VISIBLE);
        // Shows 0 when there is no streak block.
        views.setTextViewText(R.id.streak_count, String.valueOf(streak != null ? streak.count : 0));

        // Without a phrase, show a loading placeholder so the tile doesn't
        // render as empty space.
        String phrase = streak != null && !TextUtils.isEmpty(streak.phrase)
            ? streak.phrase
            : L10n.t("loading", lang);
        views.setTextViewText(R.id.streak_phrase, phrase);

        // Footer: "Streak · 4 days · Mon 11"; without a positive streak only
        // the date is shown.
        String compactDate = formatCompactDate(lang, payload != null ? payload.tz : null);
        // A count of 0 or below, or no block at all, leaves only the date.
        if (streak != null && streak.count > 0) {
            String footer = L10n.t("streak", lang) + " · " + streak.count + " "
                + L10n.t("days", lang) + " · " + compactDate;
            views.setTextViewText(R.id.streak_footer, footer);
        } else {
            views.setTextViewText(R.id.streak_footer, compactDate);
        }
        // The footer is made visible again on both branches because the locked path hides it.
        views.setViewVisibility(R.id.streak_footer, View.VISIBLE);

        return wireTap(context, views);
    }

    /**
     * Same "EEE d" formatting as the next-task widget, in the payload's zone or the device
     * default.
     */
    private static String formatCompactDate(String lang, String tz) {
        Locale loc = "ru".equals(lang) ? new Locale("ru", "RU") : Locale.US;
        SimpleDateFormat sdf = new SimpleDateFormat("EEE d", loc);
        sdf.setTimeZone(tz != null && !tz.isEmpty() ? TimeZone.getTimeZone(tz) : TimeZone.getDefault());
        return sdf.format(new Date());
    }

    private static RemoteViews wireTap(Context context, RemoteViews views) {
        Intent launchIntent = new Intent(context, MainActivity.class);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(context, 0, launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The click goes on the root view, so tapping anywhere on the tile launches MainActivity.
        views.setOnClickPendingIntent(R.id.streak_root, pi);
        return views;
    }
}
