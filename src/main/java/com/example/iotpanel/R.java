package com.example.iotpanel;

// Resource IDs: [package:8 bits][type:8][entry:16]
//   package = 0x7f, type = 0x02 (string) or 0x01 (mipmap), entry = index
public final class R {

    public static final class string {
        public static final int app_name       = 0x7f020000;
        public static final int settings_hint  = 0x7f02000c;
        public static final int settings_title = 0x7f020010;
        public static final int settings_text  = 0x7f02000f;
        public static final int settings_save  = 0x7f02000d;
        public static final int settings_cancel = 0x7f02000a;
        public static final int settings_default = 0x7f02000b;
        public static final int settings_saved = 0x7f02000e;
        public static final int panel_url      = 0x7f020009;
        public static final int err_title      = 0x7f020008;
        public static final int err_text_before = 0x7f020007;
        public static final int err_text_after = 0x7f020006;
        public static final int err_403        = 0x7f020003;
        public static final int err_5xx        = 0x7f020004;
        public static final int err_code       = 0x7f020005;
        public static final int btn_retry      = 0x7f020001;
        public static final int btn_settings   = 0x7f020002;
    }

    public static final class mipmap {
        public static final int ic_launcher     = 0x7f010000;
        public static final int ic_launcher_512 = 0x7f010001;
    }
}
