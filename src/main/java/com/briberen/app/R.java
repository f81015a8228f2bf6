package com.briberen.app;

public final class R {

    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131755038;
        public static int title_activity_main = 2131755209;
        public static int widget_today_label = 2131755215;
        public static int widget_streak_label = 2131755214;
        public static int widget_next_task_label = 2131755213;
        public static int widget_next_task_description = 2131755212;
        public static int custom_url_scheme = 2131755074;
        public static int gcm_defaultSenderId = 2131755092;
        public static int google_api_key = 2131755096;
        public static int google_app_id = 2131755097;
        public static int google_crash_reporting_api_key = 2131755098;
        public static int google_storage_bucket = 2131755099;
        public static int package_name = 2131755180;
        public static int project_id = 2131755186;
        public static int rustore_push_project_id = 2131755206;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131492892;
        public static int widget_today = 2131492995;
        public static int widget_today_item = 2131492996;
        public static int widget_streak = 2131492994;
        public static int widget_next_task = 2131492993;
    }

    public static final class drawable {
        private drawable() {}
        public static int widget_background = 2131230918;
        public static int widget_progress_orange = 2131230922;
        public static int widget_item_background = 2131230921;
        public static int widget_done_button_background = 2131230920;
        public static int widget_chip_background = 2131230919;
        public static int splash = 2131230911;
        public static int ic_launcher_background = 2131230854;
        public static int ic_launcher_foreground = 2131230855;
        public static int splash_icon_hidden = 2131230912;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558402;
        public static int ic_launcher_foreground = 2131558401;
    }

    public static final class xml {
        private xml() {}
        public static int widget_today_info = 2131951626;
        public static int widget_streak_info = 2131951625;
        public static int widget_next_task_info = 2131951624;
        public static int file_paths = 2131951617;
        public static int config = 2131951616;
    }

    public static final class id {
        private id() {}
        public static int widget_root = 2131296725;
        public static int widget_header_date = 2131296722;
        public static int widget_today_root = 2131296734;
        public static int widget_today_label = 2131296730;
        public static int widget_today_streak = 2131296735;
        public static int widget_today_streak_fire = 2131296738;
        public static int widget_today_streak_count = 2131296736;
        public static int widget_today_progress_chip = 2131296733;
        public static int widget_today_progress_bar = 2131296732;
        public static int widget_today_empty = 2131296729;
        public static int widget_today_list = 2131296731;
        public static int streak_root = 2131296652;
        public static int streak_fire = 2131296649;
        public static int streak_count = 2131296647;
        public static int streak_emoji = 2131296648;
        public static int streak_phrase = 2131296651;
        public static int streak_footer = 2131296650;
        public static int widget_label = 2131296724;
        public static int widget_icon = 2131296723;
        public static int widget_task_text = 2131296726;
        public static int widget_deadline = 2131296721;
        public static int item_text = 2131296479;
        public static int item_deadline = 2131296476;
        public static int item_done_button = 2131296477;
        public static int item_icon = 2131296478;
        public static int widget_today_streak_emoji = 2131296737;
        public static int widget_today_streak_phrase = 2131296739;
        public static int widget_today_date = 2131296727;
        public static int widget_today_dot = 2131296728;
    }

    public static final class color {
        private color() {}
        public static int colorAccent = 2131099702;
        public static int colorPrimary = 2131099703;
        public static int colorPrimaryDark = 2131099704;
        public static int ic_launcher_background = 2131099764;
        public static int splash_bg = 2131100255;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131820552;
        public static int AppTheme_NoActionBarLaunch = 2131820554;
        public static int AppTheme_NoActionBar = 2131820553;
    }
}
