package com.dradaza.tv;

public final class R {

    public static final class string {
        public static int app_name = 2131492865;

        private string() {}
    }

    public static final class style {
        public static int Theme_DradaZa = 2131558447;

        private style() {}
    }

    public static final class color {
        public static int ic_launcher_bg = 2130903051;

        private color() {}
    }

    public static final class drawable {
        public static int aruma_lockup = 2131034113;
        public static int aruma_logo = 2131034114;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_foreground = 2131361793;
        public static int ic_launcher_round = 2131361794;

        private mipmap() {}
    }

    private R() {}
}
