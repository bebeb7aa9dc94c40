package com.dranovia.canv;

public final class R {
    public static final class drawable {
        public static final int ic_launcher = 0x7f020069;
    }
    public static final class id {
        public static final int webview = 0x7f080075;
    }
    public static final class layout {
        public static final int activity_august = 0x7f030019;
    }
    public static final class string {
        public static final int app_name = 0x7f09002f;
        public static final int canv_fail = 0x7f090031;
        public static final int canv_success = 0x7f090030;
    }
    public static final class style {
        public static final int AppBaseTheme = 0x7f050173;
        /**  Application theme. 
         */
        public static final int AppTheme = 0x7f050174;
    }
}
