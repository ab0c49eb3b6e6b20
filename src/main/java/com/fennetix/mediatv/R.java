package com.fennetix.mediatv;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f0b0000;
        public static int display_label = 0x7f0b0005;
        public static int settings = 0x7f0b003c;
        public static int display_error = 0x7f0b0003;
        public static int display_hint = 0x7f0b0004;
        public static int offline = 0x7f0b003b;
        public static int use_display = 0x7f0b0042;
        public static int cancel = 0x7f0b0001;
        public static int no_display = 0x7f0b003a;
        public static int connecting = 0x7f0b0002;
        public static int waiting = 0x7f0b0043;
        public static int unplayable = 0x7f0b0041;
        public static int settings_hint = 0x7f0b003d;
        public static int storage_limited = 0x7f0b003f;
        public static int storage_summary = 0x7f0b0040;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_MediaTV = 0x7f0c0025;
    }

    public static final class xml {
        private xml() {
        }

        public static int data_extraction_rules = 0x7f0e0000;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int mediatv_icon = 0x7f050051;
        public static int tv_banner = 0x7f05005e;
    }
}
