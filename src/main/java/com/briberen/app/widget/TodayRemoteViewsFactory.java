/*
 * Supplies the rows of the today widget's list. The host calls onDataSetChanged to reload, then
 * getCount and getViewAt for each position. A reload copies the first tasks of the cached payload
 * into the tasks field and stores the payload's language and time zone, which formatTime uses
 * later. Each row shows an icon, text and time. An undone row with an id also gets a fill-in
 * intent on its done button carrying that id.
 */
package com.briberen.app.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.briberen.app.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Feeds rows to the today widget's list. Reads the cached payload, then emits
 * up to MAX_ROWS task items.
 */
public class TodayRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * For example, a payload with eight today tasks shows only the first five; the rest are
     * dropped.
     */
    private static final int MAX_ROWS = 5;

    private final Context ctx;
    /**
     * Snapshot read by getCount and getViewAt; rebuilt on every reload.
     */
    private final List<WidgetPayload.TodayTask> tasks = new ArrayList<>();
    private String lang = "en";
    private String tz;

    public TodayRemoteViewsFactory(Context ctx) {
        this.ctx = ctx;
    }

    @Override public void onCreate() {}

    @Override
    public void onDestroy() {
        tasks.clear();
    }

    @Override
    public void onDataSetChanged() {
        // Cleared before reading, so a missing payload yields an empty list rather than stale
        // rows.
        tasks.clear();
        WidgetPayload payload = WidgetCache.readPayload(ctx);
        if (payload == null) return;
        // lang may be null here; formatTime treats null like English.
        this.lang = payload.lang;
        this.tz = payload.tz;
        if (payload.today != null && payload.today.tasks != null) {
            // With three tasks the limit is 3, and with zero the loop does not run.
            int limit = Math.min(MAX_ROWS, payload.today.tasks.size());
            for (int i = 0; i < limit; i++) {
                tasks.add(payload.today.tasks.get(i));
            }
        }
    }

    @Override
    public int getCount() {
        return tasks.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // Out-of-range positions return null instead of throwing.
        if (position < 0 || position >= tasks.size()) {
            return null;
        }
        WidgetPayload.TodayTask t = tasks.get(position);
        RemoteViews row = new RemoteViews(ctx.getPackageName(), R.layout.widget_today_item);

        row.setTextViewText(R.id.item_icon, !TextUtils.isEmpty(t.icon) ? t.icon : "•");
        row.setTextViewText(R.id.item_text, t.text != null ? t.text : "");
        // formatTime returns an empty string for a missing or unparseable deadline.
        row.setTextViewText(R.id.item_deadline, formatTime(t.deadline));

        if (t.done) {
            // Calls TextView.setPaintFlags with exactly the strike-through flag for done tasks.
            row.setInt(R.id.item_text, "setPaintFlags", Paint.STRIKE_THRU_TEXT_FLAG);
            // INVISIBLE keeps the button's space, so done and undone rows line up.
            row.setViewVisibility(R.id.item_done_button, View.INVISIBLE);
        } else {
            // Cleared explicitly because the list can reuse a row view that was struck through.
            row.setInt(R.id.item_text, "setPaintFlags", 0);
            row.setViewVisibility(R.id.item_done_button, View.VISIBLE);
        }

        // Fill-in intent tells the click handler which task ID this row refers to.
        if (!t.done && !TextUtils.isEmpty(t.id)) {
            Intent fillIn = new Intent();
            fillIn.putExtra(WidgetDoneReceiver.EXTRA_TASK_ID, t.id);
            row.setOnClickFillInIntent(R.id.item_done_button, fillIn);
        }

        return row;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Null lets the host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // Every row uses the single widget_today_item layout.
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are row positions, which a refreshed payload gives to other tasks.
        return false;
    }

    /** Format ISO date as locale-appropriate short time, e.g. "3:00 PM" / "15:00". */
    private String formatTime(String iso) {
        if (TextUtils.isEmpty(iso)) return "";
        Date d = parseIso(iso);
        if (d == null) return "";
        // An unknown id becomes GMT through TimeZone.getTimeZone; an empty or null tz uses the
        // device zone.
        TimeZone zone = (tz != null && !tz.isEmpty())
            ? TimeZone.getTimeZone(tz)
            : TimeZone.getDefault();
        Locale loc = "ru".equals(lang) ? new Locale("ru", "RU") : Locale.US;
        // For example, a 15:00 local deadline shows as "15:00" in Russian and "3:00 PM" otherwise.
        String pattern = "ru".equals(lang) ? "HH:mm" : "h:mm a";
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, loc);
        sdf.setTimeZone(zone);
        return sdf.format(d);
    }

    /**
     * Tries each pattern in turn and returns the first successful parse, or null if none matches.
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
