package ir.zaltato.app;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
    }

    public static final class id {
        private id() {}
        public static int root = 2131230841;
        public static int web_container = 2131230908;
        public static int swipe_refresh = 2131230870;
        public static int progress = 2131230833;
        public static int error_panel = 2131230802;
        public static int retry_button = 2131230838;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492866;
        public static int ic_launcher_foreground = 2131492865;
    }

    public static final class drawable {
        private drawable() {}
        public static int zaltato_mark = 2131165296;
        public static int splash_window = 2131165298;
        public static int splash_logo = 2131165297;
        public static int ic_launcher_monochrome = 2131165279;
        public static int ic_stat_zaltato = 2131165280;
        public static int progress_bar = 2131165295;
    }

    public static final class color {
        private color() {}
        public static int zaltato_background = 2131034189;
        public static int zaltato_gold = 2131034190;
        public static int zaltato_on_gold = 2131034191;
        public static int zaltato_text = 2131034192;
        public static int zaltato_text_muted = 2131034193;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131558428;
        public static int error_title = 2131558440;
        public static int error_message = 2131558439;
        public static int retry = 2131558449;
        public static int choose_file = 2131558436;
        public static int no_app = 2131558441;
        public static int download_started = 2131558438;
        public static int download_failed = 2131558437;
        public static int notification_channel_name = 2131558443;
        public static int notification_channel_desc = 2131558442;
        public static int notification_title_call = 2131558445;
        public static int notification_title_message = 2131558448;
        public static int notification_title_mention = 2131558447;
        public static int notification_title_calendar = 2131558444;
        public static int notification_title_generic = 2131558446;
    }

    public static final class style {
        private style() {}
        public static int Theme_Zaltato = 2131624209;
        public static int Theme_Zaltato_Splash = 2131624210;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 2131755010;
        public static int file_paths = 2131755008;
        public static int locales_config = 2131755009;
    }
}
