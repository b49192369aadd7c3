package com.example.pre_touch;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int launch_background = 2131165281;
    }

    public static final class id {
        private id() {
        }

        public static int mPlayerView = 2131230843;
        public static int playerContainer = 2131230858;
    }

    public static final class layout {
        private layout() {
        }

        public static int vice_video_layout = 2131427396;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_adaptive_back = 2131492865;
        public static int ic_launcher_adaptive_fore = 2131492866;
    }

    public static final class style {
        private style() {
        }

        public static int LaunchTheme = 2131624099;
        public static int NormalTheme = 2131624100;
    }

    public static final class xml {
        private xml() {
        }

        public static int devices = 2131755009;
        public static int usb_device_filter = 2131755012;
    }
}
