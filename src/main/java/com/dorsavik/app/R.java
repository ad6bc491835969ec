package com.dorsavik.app;

/**
 * Resource IDs referenced from Java code.
 */
public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001c;
    }

    public static final class id {
        private id() {}
        public static int webview = 0x7f0800ba;
        public static int tabHome = 0x7f080098;
        public static int tabFlights = 0x7f080096;
        public static int tabAccount = 0x7f080094;
        public static int tabHoliday = 0x7f080097;
        public static int tabContact = 0x7f080095;
        public static int progress = 0x7f080070;
        public static int splash = 0x7f08008c;
        public static int swipe = 0x7f080093;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }

    public static final class drawable {
        private drawable() {}
        public static int splash_bg = 0x7f07006b;
        public static int logo_splash = 0x7f07005d;
    }

    public static final class style {
        private style() {}
        public static int Theme_DorsaVik = 0x7f0e010b;
        public static int TabItem = 0x7f0e00bc;
    }
}
