/*
 * Holds two fixed dictionaries of widget labels, Russian and English, built once when the class
 * loads and only read afterwards through the static t method. The widgets pass t a key together
 * with the language code taken from their cached payload.
 */
package com.briberen.app.widget;

import java.util.HashMap;
import java.util.Map;

/**
 * Hardcoded UI string translations used on the widgets. Any language other
 * than Russian falls back to English; an unknown key is returned as is.
 */
public class L10n {

    /**
     * Keyed first by language code, "ru" or "en", then by string key; both inner maps carry the
     * same ten keys.
     */
    private static final Map<String, Map<String, String>> STRINGS = new HashMap<>();

    static {
        Map<String, String> ru = new HashMap<>();
        ru.put("today", "Сегодня");
        ru.put("noTasksToday", "Сегодня ничего");
        ru.put("next", "Следующее");
        ru.put("noNext", "Нет задач");
        ru.put("streak", "Серия");
        ru.put("days", "дней");
        ru.put("done", "Готово");
        ru.put("of", "из");
        ru.put("noToken", "Войдите в приложение");
        ru.put("loading", "Загрузка…");
        STRINGS.put("ru", ru);

        Map<String, String> en = new HashMap<>();
        en.put("today", "Today");
        en.put("noTasksToday", "Nothing today");
        en.put("next", "Next");
        en.put("noNext", "No tasks");
        en.put("streak", "Streak");
        en.put("days", "days");
        en.put("done", "Done");
        en.put("of", "of");
        en.put("noToken", "Sign in to the app");
        en.put("loading", "Loading…");
        STRINGS.put("en", en);
    }

    public static String t(String key, String lang) {
        // Only an exact "ru" picks Russian; null, "en", "ru-RU" or any other code picks the
        // English map, so dict is never null here.
        Map<String, String> dict = STRINGS.get("ru".equals(lang) ? "ru" : "en");
        String result = dict.get(key);
        return result != null ? result : key;
    }
}
