package com.telbevio.companion;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f060041;
        public static int neon_bg = 0x7f06004e;
        public static int notify_accent = 0x7f060051;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_stat_notify = 0x7f08007b;
        public static int splash_empty = 0x7f080089;
    }

    public static final class font {
        private font() {}
        public static int montserrat = 0x7f090000;
        public static int orbitron = 0x7f090001;
        public static int share_tech_mono = 0x7f090002;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_background = 0x7f0e0001;
        public static int ic_launcher_foreground = 0x7f0e0002;
        public static int ic_launcher_round = 0x7f0e0003;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f10001c;
        public static int gcm_defaultSenderId = 0x7f100045;
        public static int google_api_key = 0x7f100049;
        public static int google_app_id = 0x7f10004a;
        public static int google_crash_reporting_api_key = 0x7f10004b;
        public static int google_storage_bucket = 0x7f10004c;
        public static int pair_added = 0x7f10008b;
        public static int project_id = 0x7f10008a;
    }

    public static final class style {
        private style() {}
        public static int Theme_TelbeVioCompanion = 0x7f11010f;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
        public static int network_security_config = 0x7f130002;
        public static int update_paths = 0x7f130003;
    }
}
