package com.fenlenix.zvese;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int black = 0x7f050021;
        public static int white = 0x7f0503bc;
        public static int zvese_emerald = 0x7f0503bd;
        public static int zvese_emerald_deep = 0x7f0503be;
        public static int zvese_ink = 0x7f0503bf;
        public static int zvese_pearl = 0x7f0503c0;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f0700a7;
        public static int ic_launcher_fg = 0x7f0700a8;
        public static int ic_stat_zvese = 0x7f0700b5;
    }

    public static final class id {
        private id() {}
        public static int appRoot = 0x7f080054;
        public static int launchCover = 0x7f0800f7;
        public static int myWebView = 0x7f08013d;
        public static int statusStrip = 0x7f0801c0;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f10001e;
        public static int default_web_client_id = 0x7f100043;
        public static int gcm_defaultSenderId = 0x7f10004b;
        public static int google_api_key = 0x7f10004c;
        public static int google_app_id = 0x7f10004d;
        public static int google_crash_reporting_api_key = 0x7f10004e;
        public static int google_storage_bucket = 0x7f10004f;
        public static int project_id = 0x7f1000cc;
    }

    public static final class style {
        private style() {}
        public static int Base_Theme_Zvese = 0x7f110077;
        public static int Theme_Zvese = 0x7f1102ba;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
        public static int network_security_config = 0x7f130006;
    }
}
