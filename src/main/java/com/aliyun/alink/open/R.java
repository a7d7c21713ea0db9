package com.aliyun.alink.open;

public final class R {
    public static final class style {
        public static final int Style_Transparent = 2131427571;
        public static final int alink_arouter_loading_dialog = 2131427749;
        public static final int rn_simple_progress_horizontal = 2131427751;
    }

    public static final class string {
        public static final int aloadview_loading = 2131296530;
        public static final int app_name = 2131296531;
    }

    public static final class raw {
        public static final int version = 2131230721;
    }

    public static final class layout {

        public static final int activity_rn = 2130968604;

        public static final int bone_singlerouter_loading = 2130968636;

        public static final int view_aload = 2130968691;
    }

    public static final class id {
        public static final int imageview_aload_loading = 2131689779;
        public static final int progress_bar_rn = 2131689625;
        public static final int rncontainer_rn = 2131689626;
        public static final int textview_aload_label = 2131689780;
    }

    public static final class drawable {

        public static final int alink_loading_colorful = 2130837605;

        public static final int bone_singlerouter_loading = 2130837609;

        public static final int loading_1 = 2130837635;
        public static final int loading_10 = 2130837636;
        public static final int loading_11 = 2130837637;
        public static final int loading_12 = 2130837638;
        public static final int loading_13 = 2130837639;
        public static final int loading_14 = 2130837640;
        public static final int loading_15 = 2130837641;
        public static final int loading_16 = 2130837642;
        public static final int loading_17 = 2130837643;
        public static final int loading_18 = 2130837644;
        public static final int loading_19 = 2130837645;
        public static final int loading_2 = 2130837646;
        public static final int loading_20 = 2130837647;
        public static final int loading_21 = 2130837648;
        public static final int loading_22 = 2130837649;
        public static final int loading_23 = 2130837650;
        public static final int loading_24 = 2130837651;
        public static final int loading_3 = 2130837652;
        public static final int loading_4 = 2130837653;
        public static final int loading_5 = 2130837654;
        public static final int loading_6 = 2130837655;
        public static final int loading_7 = 2130837656;
        public static final int loading_8 = 2130837657;
        public static final int loading_9 = 2130837658;
        public static final int rn_progress_bar = 2130837678;
    }
}
