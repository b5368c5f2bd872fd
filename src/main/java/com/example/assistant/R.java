package com.example.assistant;

public final class R {

    private R() {}

    public static final class id {
        private id() {}
        public static int btnClose = 0x7f080041;
        public static int btnPanel = 0x7f080042;
        public static int loginWebView = 0x7f080064;
        public static int rootLayout = 0x7f080076;
        public static int webView = 0x7f0800b3;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
        public static int floating_view = 0x7f0b001e;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001c;
    }
}
