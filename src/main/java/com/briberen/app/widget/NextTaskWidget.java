/*
 * Renders the next-task home-screen widget from the cached payload and auth token. updateAll reads
 * both once and builds views for each instance id. buildViews chooses one of three states: no
 * token, no next task, or a task with icon, text and deadline. The lifecycle callbacks also call
 * WidgetScheduler so that refreshes keep coming after the provider is enabled or updated. Dates
 * are shown in the payload's time zone, or the device default if it has none, using Russian or US
 * English patterns depending on the payload language.
 */
package com.briberen.app.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.briberen.app.MainActivity;
import com.briberen.app.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The next task widget — a compact card showing the single next upcoming task
 * with an emoji icon, text, and deadline hint. Tap → open app.
 */
public class NextTaskWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Draws whatever is cached right now, then asks for the periodic refresh.
        updateAll(context, appWidgetManager, appWidgetIds);
        WidgetScheduler.enqueuePeriodicRefresh(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        WidgetScheduler.enqueuePeriodicRefresh(context);
        // Unlike onUpdate, which only enqueues the periodic refresh, a newly enabled provider also
        // requests a one-off refresh.
        WidgetScheduler.triggerOnce(context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    public static void updateAll(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Read once before the loop, so every instance id receives identical content from the same
        // snapshot.
        WidgetPayload payload = WidgetCache.readPayload(context);
        String token = WidgetCache.readToken(context);

        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = buildViews(context, payload, token);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    private static RemoteViews buildViews(Context context, WidgetPayload payload, String token) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_next_task);
        // A null payload gives English labels; a null lang inside a payload also ends up English
        // through L10n and the "ru".equals checks.
        String lang = payload != null ? payload.lang : "en";

        views.setTextViewText(R.id.widget_label, L10n.t("next", lang).toUpperCase());
        views.setTextViewText(R.id.widget_header_date,
            formatCompactDate(lang, payload != null ? payload.tz : null));

        // The token is checked first, so a missing token shows the sign-in prompt with a lock icon
        // even if an older payload is still cached.
        if (token == null || token.isEmpty()) {
            views.setTextViewText(R.id.widget_task_text, L10n.t("noToken", lang));
            views.setTextViewText(R.id.widget_deadline, "");
            views.setTextViewText(R.id.widget_icon, "🔒");
        } else if (payload == null || payload.nextTask == null) {
            views.setTextViewText(R.id.widget_task_text, L10n.t("noNext", lang));
            views.setTextViewText(R.id.widget_deadline, "");
            views.setTextViewText(R.id.widget_icon, "✅");
        } else {
            WidgetPayload.NextTask task = payload.nextTask;
            views.setTextViewText(R.id.widget_task_text, task.text != null ? task.text : "");
            views.setTextViewText(R.id.widget_icon,
                !TextUtils.isEmpty(task.icon) ? task.icon : "📝");
            if (task.deadline != null && !task.deadline.isEmpty()) {
                views.setTextViewText(R.id.widget_deadline,
                    formatDeadline(task.deadline, lang, payload.tz));
            } else {
                views.setTextViewText(R.id.widget_deadline, "");
            }
        }

        Intent launchIntent = new Intent(context, MainActivity.class);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means every instance shares one PendingIntent.
        // Android 12 and later require a mutability flag, and nothing is filled in at click time.
        PendingIntent pi = PendingIntent.getActivity(context, 0, launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_root, pi);

        return views;
    }

    /** "today at 3:00 PM" / "сегодня в 15:00" / "Mar 5, 6:00 PM" / "5 мар, 18:00". */
    private static String formatDeadline(String iso, String lang, String tz) {
        try {
            // parseIso returns null when none of its patterns match, which gives an empty
            // deadline.
            Date d = parseIso(iso);
            if (d == null) return "";

            TimeZone zone;
            // TimeZone.getTimeZone returns GMT for an id it cannot understand, so a bad tz string
            // shifts times instead of failing.
            if (tz != null && !tz.isEmpty()) {
                zone = TimeZone.getTimeZone(tz);
            } else {
                zone = TimeZone.getDefault();
            }

            Calendar taskCal = Calendar.getInstance(zone);
            taskCal.setTime(d);
            Calendar nowCal = Calendar.getInstance(zone);

            // Compared in the same zone. For example, a deadline at 23:30 UTC shown in a UTC+3
            // zone is 02:30 the next local day, so it gets the dated pattern.
            boolean sameDay =
                taskCal.get(Calendar.YEAR) == nowCal.get(Calendar.YEAR) &&
                taskCal.get(Calendar.DAY_OF_YEAR) == nowCal.get(Calendar.DAY_OF_YEAR);

            Locale loc = "ru".equals(lang) ? new Locale("ru", "RU") : Locale.US;
            String pattern;
            if (sameDay) {
                // The quoted parts are literal text; "h:mm a" yields output such as "today at 3:00
                // PM".
                pattern = "ru".equals(lang) ? "'сегодня в 'HH:mm" : "'today at 'h:mm a";
            } else {
                pattern = "ru".equals(lang) ? "d MMM, HH:mm" : "MMM d, h:mm a";
            }
            SimpleDateFormat sdf = new SimpleDateFormat(pattern, loc);
            sdf.setTimeZone(zone);
            return sdf.format(d);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * "EEE d" gives the abbreviated weekday and the day of month, such as "Mon 11", in the
     * payload's zone.
     */
    private static String formatCompactDate(String lang, String tz) {
        Locale loc = "ru".equals(lang) ? new Locale("ru", "RU") : Locale.US;
        SimpleDateFormat sdf = new SimpleDateFormat("EEE d", loc);
        sdf.setTimeZone(tz != null && !tz.isEmpty() ? TimeZone.getTimeZone(tz) : TimeZone.getDefault());
        return sdf.format(new Date());
    }

    /**
     * Tries the patterns in order and returns the first successful parse. A string with fractional
     * seconds matches the first pattern and one without matches the second. The literal 'Z'
     * pattern carries no offset, so it relies on the UTC zone set below.
     */
    private static Date parseIso(String iso) {
        String[] patterns = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss'Z'"
        };
        for (String p : patterns) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(p, Locale.US);
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                return f.parse(iso);
            } catch (Exception ignored) {}
        }
        return null;
    }
}
