package com.pelsazo.xraydroid;

public final class R {
    public static final class color {
        public static final int carbon = 0x7f010000;
        public static final int cyan = 0x7f010001;
        public static final int emerald = 0x7f010002;
        public static final int obsidian = 0x7f010003;
        public static final int text_primary = 0x7f010004;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f020000;
    }
    public static final class string {
        public static final int app_full_title = 0x7f030000;
        public static final int app_name = 0x7f030001;
        public static final int grant_permission = 0x7f030002;
        public static final int permission_rationale = 0x7f030003;
    }
    public static final class style {
        public static final int Theme_XrayDroid_NoActionBar = 0x7f040000;
    }
    public static final class xml {
        public static final int file_paths = 0x7f050000;
    }
}
