package com.garveza.mall;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_app_role = 0x7f010000;
        public static int ic_launcher_background = 0x7f010001;
        public static int ic_launcher_foreground = 0x7f010002;
        public static int ic_launcher_monochrome = 0x7f010003;
        public static int ic_notification = 0x7f010004;
        public static int ic_product_photo = 0x7f010005;
        public static int symvita_icon = 0x7f010006;

        private drawable() {}
    }

    public static final class font {
        public static int manrope_regular = 0x7f020000;
        public static int manrope_semibold = 0x7f020001;

        private font() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f040000;

        private string() {}
    }

    public static final class style {
        public static int MallBaseTheme = 0x7f050000;
        public static int MallTheme = 0x7f050001;

        private style() {}
    }
}
