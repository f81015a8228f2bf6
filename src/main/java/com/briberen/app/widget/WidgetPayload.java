package com.briberen.app.widget;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Value object for the cached widget JSON returned by
 * {@code GET /api/widget/tasks}. Parsing is done with plain
 * {@link JSONObject}.
 */
public class WidgetPayload {

    /**
     * These defaults apply when the JSON omits the fields.
     */
    public String lang = "en";
    public String tz;
    public String generatedAt;
    public NextTask nextTask;
    /**
     * today and streak are never null on a parsed payload. Callers still null-check because
     * readPayload itself can return null.
     */
    public TodayBlock today = new TodayBlock();
    public StreakBlock streak = new StreakBlock();

    public static class NextTask {
        public String id;
        public String text;
        public String deadline;    // nullable
        public String icon;        // nullable
        public String recurring;   // nullable
    }

    public static class TodayBlock {
        public int done;
        public int total;
        public int pending;
        public List<TodayTask> tasks = new ArrayList<>();
    }

    public static class TodayTask {
        public String id;
        public String text;
        public String deadline;
        public String icon;
        /** False when the row has no done key. */
        public boolean done;
    }

    public static class StreakBlock {
        public int count;
        public int longest;
        public String character;
        public String characterLabel;
        public String characterEmoji;
        public String phrase;
    }

    /** Parse the raw JSON string from SharedPreferences.
     *  Throws {@link JSONException} on malformed input — caller must handle. */
    public static WidgetPayload fromJson(String raw) throws JSONException {
        WidgetPayload p = new WidgetPayload();
        JSONObject root = new JSONObject(raw);

        // The default applies only when the key is absent.
        p.lang = root.optString("lang", "en");
        // JSON-null would come back from optString as the literal string
        // "null", so optStringOrNull checks isNull explicitly.
        p.tz = optStringOrNull(root, "tz");
        p.generatedAt = optStringOrNull(root, "generatedAt");

        // Absent or JSON-null leaves nextTask null. A non-object value throws, and the whole
        // payload then reads back as null.
        if (root.has("nextTask") && !root.isNull("nextTask")) {
            JSONObject nt = root.getJSONObject("nextTask");
            p.nextTask = new NextTask();
            p.nextTask.id = optStringOrNull(nt, "id");
            p.nextTask.text = nt.optString("text", "");
            p.nextTask.deadline = optStringOrNull(nt, "deadline");
            p.nextTask.icon = optStringOrNull(nt, "icon");
            p.nextTask.recurring = optStringOrNull(nt, "recurring");
        }

        if (root.has("today") && !root.isNull("today")) {
            JSONObject t = root.getJSONObject("today");
            // Counts are taken as given and are not checked against the size of the tasks list.
            p.today.done = t.optInt("done", 0);
            p.today.total = t.optInt("total", 0);
            p.today.pending = t.optInt("pending", 0);

            // A non-array "tasks" is skipped. A non-object row throws from getJSONObject and fails
            // the whole parse.
            JSONArray list = t.optJSONArray("tasks");
            if (list != null) {
                for (int i = 0; i < list.length(); i++) {
                    JSONObject row = list.getJSONObject(i);
                    TodayTask task = new TodayTask();
                    task.id = optStringOrNull(row, "id");
                    task.text = row.optString("text", "");
                    task.deadline = optStringOrNull(row, "deadline");
                    task.icon = optStringOrNull(row, "icon");
                    task.done = row.optBoolean("done", false);
                    p.today.tasks.add(task);
                }
            }
        }

        // Without a streak block, phrase stays null, so TodayWidget hides the streak row.
        if (root.has("streak") && !root.isNull("streak")) {
            JSONObject s = root.getJSONObject("streak");
            p.streak.count = s.optInt("count", 0);
            p.streak.longest = s.optInt("longest", 0);
            p.streak.character = s.optString("character", "wife");
            p.streak.characterLabel = s.optString("characterLabel", "");
            p.streak.characterEmoji = s.optString("characterEmoji", "\uD83D\uDD25");
            p.streak.phrase = s.optString("phrase", "");
        }

        return p;
    }

    /** Return the string value of {@code key}, or {@code null} if it's
     *  absent, JSON-null, or an empty string. */
    private static String optStringOrNull(JSONObject obj, String key) {
        // For example, {"icon": ""} and {"icon": null} both give null, as does a missing "icon".
        if (!obj.has(key) || obj.isNull(key)) return null;
        String s = obj.optString(key, "");
        return s.isEmpty() ? null : s;
    }
}
