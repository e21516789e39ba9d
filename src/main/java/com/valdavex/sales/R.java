package com.valdavex.sales;

/* AUTO-GENERATED FILE.  DO NOT MODIFY. */

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int dd9_green = 2130837519;
        public static int dd9_navy = 2130837520;
        public static int dd9_white = 2130837521;
    }

    public static final class drawable {
        private drawable() {}

        public static int dd9_brand = 2130968596;
        public static int dd9_logo = 2130968597;
        public static int dd9_logo1 = 2130968598;
        public static int ic_launcher_background = 2130968607;
        public static int ic_tracking = 2130968608;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;
        public static int ic_launcher_foreground = 2131230721;
        public static int ic_launcher_round = 2131230722;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131492864;
    }
}
