package com.example.chatapp;

public final class R {

    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int btn_primary = 2131165268;
        public static int btn_secondary = 2131165274;
        public static int btn_tertiary = 2131165275;
        public static int btn_proxy = 2131165269;
        public static int btn_floating_bg = 2131165267;
    }

    public static final class id {
        private id() {
        }

        public static int webview = 2131230905;
        public static int title_text = 2131230893;
        public static int status_text = 2131230868;
        public static int btn_quick = 2131230788;
        public static int btn_custom = 2131230785;
        public static int btn_proxy = 2131230787;
        public static int btn_update = 2131230789;
        public static int btn_floating_menu = 2131230786;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131558428;
    }

    public static final class color {
        private color() {
        }

        public static int text_dark = 2131034205;
        public static int text_muted = 2131034206;
        public static int bg_light = 2131034145;
        public static int button_primary = 2131034156;
        public static int button_secondary = 2131034157;
        public static int button_tertiary = 2131034158;
        public static int brand_end = 2131034146;
        public static int brand_start = 2131034147;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 2131427356;
        public static int activity_main_menu = 2131427357;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
    }
}
