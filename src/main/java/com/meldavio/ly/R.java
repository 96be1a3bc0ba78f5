package com.meldavio.ly;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}
    }

    public static final class drawable {
        private drawable() {}

        public static final int app_icon = 0x7f020000;

        public static final int autofill_highlight = 0x7f020001;

        public static final int card_back = 0x7f020002;

        public static final int home_background = 0x7f020004;

        public static final int ic_archive = 0x7f020005;

        public static final int ic_bank_deposit = 0x7f020006;

        public static final int ic_bank_loan = 0x7f020007;

        public static final int ic_bank_repay = 0x7f020008;

        public static final int ic_city_buildings = 0x7f020009;

        public static final int ic_city_events = 0x7f02000a;

        public static final int ic_city_hourly = 0x7f02000b;

        public static final int ic_city_production = 0x7f02000c;

        public static final int ic_city_ranking = 0x7f02000d;

        public static final int ic_city_rewards = 0x7f02000e;

        public static final int ic_city_sign = 0x7f02000f;

        public static final int ic_logout = 0x7f020010;

        public static final int ic_market_auction = 0x7f020011;

        public static final int ic_market_listing = 0x7f020012;

        public static final int ic_market_trade = 0x7f020013;

        public static final int ic_market_trend = 0x7f020014;

        public static final int ic_notification = 0x7f020015;

        public static final int ic_shop_color = 0x7f020016;

        public static final int ic_shop_custom = 0x7f020017;

        public static final int ic_shop_frame = 0x7f020018;

        public static final int ic_shop_title = 0x7f020019;

        public static final int ic_weather_ash = 0x7f02001a;

        public static final int ic_weather_clear = 0x7f02001b;

        public static final int ic_weather_cloud = 0x7f02001c;

        public static final int ic_weather_cold = 0x7f02001d;

        public static final int ic_weather_fog = 0x7f02001e;

        public static final int ic_weather_haze = 0x7f02001f;

        public static final int ic_weather_heat = 0x7f020020;

        public static final int ic_weather_overcast = 0x7f020021;

        public static final int ic_weather_rain = 0x7f020022;

        public static final int ic_weather_snow = 0x7f020023;

        public static final int ic_weather_storm = 0x7f020024;

        public static final int ic_weather_wind = 0x7f020025;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 0x7f030000;
    }

    public static final class style {
        private style() {}

        public static final int AppTheme = 0x7f040001;

        public static final int AppThemeBase = 0x7f040000;
    }
}
