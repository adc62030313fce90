package com.rennozo.spark;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int app_icon_preview = 0x7f050000;
        public static int tv_banner = 0x7f05005c;
    }

    public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f0a0000;
    public static int ic_launcher_round = 0x7f0a0001;
}

public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0d0000;
    }
}
