package com.example.houseadssdk;

public final class R {
    public static final class drawable {
        public static final int button=0x7f020002;
        public static final int close_window=0x7f020003;
        public static final int free_label_border=0x7f02001c;
        public static final int ic_launcher=0x7f020020;
        public static final int loading=0x7f020025;
        public static final int loading_animation=0x7f020026;
        public static final int next=0x7f020027;
        public static final int prev=0x7f02002a;
        public static final int row_border=0x7f02002c;
    }
    public static final class id {
        public static final int btnClose=0x7f080016;
        public static final int btnDownload=0x7f08001d;
        public static final int imgIcon=0x7f08001c;
        public static final int imgImage=0x7f08001b;
        public static final int llRoot=0x7f080014;
        public static final int lstAds=0x7f080017;
        public static final int txtDescription=0x7f08001a;
        public static final int txtFree=0x7f080019;
        public static final int txtName=0x7f080018;
        public static final int txtTitle=0x7f080015;
    }
    public static final class layout {
        public static final int appwall=0x7f030000;
        public static final int modal=0x7f030001;
        public static final int single_row=0x7f030002;
    }
    public static final class string {
        public static final int app_name=0x7f07001a;
        public static final int lblContentDescription=0x7f07001b;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f050005;
        public static final int AppTheme=0x7f050006;
    }
}
