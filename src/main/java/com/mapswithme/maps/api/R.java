package com.mapswithme.maps.api;

public final class R {

    public static final class drawable {
        public static final int background_pattern = 2130837589;
        public static final int btn_back_gray = 2130837591;
        public static final int btn_back_gray_active = 2130837592;
        public static final int btn_back_green = 2130837593;
        public static final int btn_back_green_active = 2130837594;
        public static final int btn_gray_selector = 2130837595;
        public static final int btn_green_selector = 2130837596;
        public static final int gray = 2130837656;
        public static final int green = 2130837657;
        public static final int logo = 2130837673;
        public static final int overflow = 2130837690;
        public static final int pattern = 2130837691;
        public static final int shadow = 2130837699;
    }

    public static final class id {
        public static final int btn_pro = 2131755267;
        public static final int imageView2 = 2131755224;
    }

    public static final class layout {
        public static final int dlg_install_mwm = 2130968636;
    }

    public static final class string {
        public static final int down_pro = 2131296333;
        public static final int mwm_should_be_installed = 2131296371;
        public static final int url_pro = 2131296409;
    }

    public static final class style {
        public static final int promoButton = 2131427718;
    }
}
