package de.norlerix.livewallpaper.evillight.free;

public final class R {

    public static final class array {
        public static final int growthStyle = 2131034114;
        public static final int growthStyleValues = 2131034115;
        public static final int predefStyles = 2131034116;
        public static final int predefStylesValues = 2131034117;
        public static final int updateInterval = 2131034112;
        public static final int updateIntervalValues = 2131034113;
    }

    public static final class attr {
        public static final int decimals = 2130771970;
        public static final int maxValue = 2130771969;
        public static final int minValue = 2130771968;
        public static final int suffix = 2130771971;
    }

    public static final class drawable {
        public static final int aug_19_2011_301_1280_935_crop = 2130837504;
        public static final int ball_3d_888_grey_free_blur1 = 2130837505;
        public static final int ic_sea_launcher = 2130837506;
        public static final int ic_sundown_launcher = 2130837507;
        public static final int img_3304 = 2130837508;
    }

    public static final class id {
        public static final int growth_style_selector = 2131165188;
        public static final int image_selector = 2131165187;
        public static final int loginButton = 2131165184;
        public static final int predef_styles_selector = 2131165186;
        public static final int scorecontrol = 2131165185;
        public static final int toggle_3d = 2131165191;
        public static final int toggle_3dmove = 2131165192;
        public static final int toggle_animation = 2131165190;
        public static final int toggle_game = 2131165193;
        public static final int toggle_seeker = 2131165194;
        public static final int toggle_shrink_after_slow = 2131165195;
        public static final int toggle_whiteendcircle = 2131165189;
    }

    public static final class layout {
        public static final int reset_score_button = 2130903040;
    }

    public static final class string {
        public static final int about_neg = 2131099656;
        public static final int app_name = 2131099648;
        public static final int coast = 2131099690;
        public static final int darkwater = 2131099685;
        public static final int default1 = 2131099693;
        public static final int default2 = 2131099699;
        public static final int default3 = 2131099696;
        public static final int default4 = 2131099697;
        public static final int default5 = 2131099698;
        public static final int default7 = 2131099694;
        public static final int default8 = 2131099695;
        public static final int enable3d = 2131099677;
        public static final int enable3dmove = 2131099678;
        public static final int enableanimation = 2131099676;
        public static final int enablegame = 2131099679;
        public static final int enableseeker = 2131099680;
        public static final int evillight_settings = 2131099649;
        public static final int evillight_settings_summary = 2131099651;
        public static final int evillight_settings_title = 2131099650;
        public static final int green = 2131099686;
        public static final int image_summary = 2131099659;
        public static final int image_title = 2131099660;
        public static final int info_about_btn = 2131099653;
        public static final int info_about_title = 2131099655;
        public static final int info_message = 2131099654;
        public static final int light_nr_dlg = 2131099661;
        public static final int light_nr_dlg_title = 2131099662;
        public static final int light_nr_sum = 2131099664;
        public static final int light_nr_title = 2131099663;
        public static final int neighbor = 2131099689;
        public static final int new_image = 2131099692;
        public static final int predef_apple_flowers = 2131099708;
        public static final int predef_green_fast_small = 2131099705;
        public static final int predef_seekgame_classic = 2131099709;
        public static final int predef_snow_slow_big = 2131099704;
        public static final int predef_stormy_coast = 2131099707;
        public static final int predef_sundown_crazy = 2131099706;
        public static final int predef_sundown_slow = 2131099703;
        public static final int score = 2131099681;
        public static final int score0 = 2131099682;
        public static final int scorereset = 2131099683;
        public static final int scoretoast1 = 2131099710;
        public static final int scoretoast2 = 2131099711;
        public static final int seconds_per_round = 2131099652;
        public static final int shop = 2131099687;
        public static final int size_dlg_msg = 2131099671;
        public static final int size_dlg_title = 2131099672;
        public static final int size_sum = 2131099673;
        public static final int size_title = 2131099674;
        public static final int spring = 2131099691;
        public static final int style_expand_fast = 2131099701;
        public static final int style_expand_reg = 2131099700;
        public static final int style_shrink = 2131099702;
        public static final int style_sum = 2131099665;
        public static final int style_title = 2131099666;
        public static final int sunset = 2131099684;
        public static final int themes_summary = 2131099657;
        public static final int themes_title = 2131099658;
        public static final int time_dlg_title = 2131099668;
        public static final int time_msg = 2131099667;
        public static final int time_sum = 2131099669;
        public static final int time_title = 2131099670;
        public static final int trees = 2131099688;
        public static final int whitefade = 2131099675;
    }

    public static final class styleable {
        public static final int de_norlerix_livewallpaper_evillight_free_SeekBarPreference_decimals = 2;
        public static final int de_norlerix_livewallpaper_evillight_free_SeekBarPreference_maxValue = 1;
        public static final int de_norlerix_livewallpaper_evillight_free_SeekBarPreference_minValue = 0;
        public static final int de_norlerix_livewallpaper_evillight_free_SeekBarPreference_suffix = 3;
        public static final int[] de_norlerix_livewallpaper_evillight_free_SeekBarPreference = {2130771968, 2130771969, 2130771970, 2130771971};
    }

    public static final class xml {
        public static final int evillight = 2130968576;
        public static final int evillight_settings = 2130968577;
        public static final int evillight_settings_free = 2130968578;
    }
}
