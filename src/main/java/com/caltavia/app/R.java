package com.caltavia.app;

public final class R {

    private R() {}

    public static final class layout {
        private layout() {}

        public static int overlay_dynamic_island = 2131427429;
    }

    public static final class id {
        private id() {}

        public static int island_pill = 2131230953;
        public static int island_card = 2131230952;
        public static int img_pill_cover = 2131230945;

        public static int wave_pill = 2131231222;

        public static int card_header_row = 2131230827;

        public static int img_card_cover = 2131230944;

        public static int wave_card = 2131231221;

        public static int tv_card_title = 2131231206;
        public static int tv_card_artist = 2131231203;
        public static int tv_card_cur_time = 2131231204;
        public static int tv_card_rem_time = 2131231205;
        public static int seeker_card = 2131231115;
        public static int btn_card_play = 2131230820;
        public static int btn_card_prev = 2131230821;
        public static int btn_card_next = 2131230819;
        public static int btn_card_star = 2131230822;
        public static int btn_card_app = 2131230818;

        public static int pill_touch_target = 2131231077;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_apple_play = 2131165328;
        public static int ic_apple_pause = 2131165327;
        public static int ic_apple_next = 2131165326;
        public static int ic_apple_prev = 2131165329;

        public static int ic_app_open = 2131165324;

        public static int ic_apple_airplay = 2131165325;

        public static int bg_island_compact = 2131165307;
        public static int bg_island_expanded = 2131165308;
        public static int bg_cover_rounded = 2131165306;
        public static int bg_play_circle = 2131165309;

        public static int bg_play_circle_glass = 2131165310;
        public static int ic_star_gold    = 2131165342;
        public static int ic_star_outline = 2131165343;
        public static int bg_button_circle = 2131165305;

        public static int seeker_track_ios = 2131165416;
        public static int seeker_thumb_ios = 2131165415;
    }

    public static final class string {
        private string() {}

        public static int channel_name = 2131689508;
        public static int app_name = 2131689500;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class style {
        private style() {}

        public static int Theme_CaltaVia = 2131755633;
        public static int Theme_CaltaVia_NoActionBar = 2131755634;
    }
}
