package com.dalvavel.adsdk;

public final class R {
    public static final class attr {
        public static final int adMobTestMode = 2130771976;
        public static final int adSize = 2130771983;
        public static final int adSizes = 2130771984;
        public static final int adUnitId = 2130771985;
        public static final int buttonSize = 2130771989;
        public static final int circleCrop = 2130771988;
        public static final int colorScheme = 2130771990;
        public static final int customAdLandscapeWidth = 2130771974;
        public static final int customAdPortraitWidth = 2130771973;
        public static final int debugMode = 2130771975;
        public static final int entryAnimation = 2130771969;
        public static final int exitAnimation = 2130771970;
        public static final int fillScreenWidth = 2130771972;
        public static final int hash = 2130771971;
        public static final int imageAspectRatio = 2130771987;
        public static final int imageAspectRatioAdjust = 2130771986;
        public static final int scopeUris = 2130771991;
        public static final int sendCellId = 2130771978;
        public static final int sendNumber = 2130771977;
        public static final int dalvavelAdSize = 2130771968;
    }

    public static final class color {
        public static final int common_action_bar_splitter = 2131296256;
        public static final int common_google_signin_btn_text_dark = 2131296273;
        public static final int common_google_signin_btn_text_dark_default = 2131296257;
        public static final int common_google_signin_btn_text_dark_disabled = 2131296258;
        public static final int common_google_signin_btn_text_dark_focused = 2131296259;
        public static final int common_google_signin_btn_text_dark_pressed = 2131296260;
        public static final int common_google_signin_btn_text_light = 2131296274;
        public static final int common_google_signin_btn_text_light_default = 2131296261;
        public static final int common_google_signin_btn_text_light_disabled = 2131296262;
        public static final int common_google_signin_btn_text_light_focused = 2131296263;
        public static final int common_google_signin_btn_text_light_pressed = 2131296264;
        public static final int common_plus_signin_btn_text_dark = 2131296275;
        public static final int common_plus_signin_btn_text_dark_default = 2131296265;
        public static final int common_plus_signin_btn_text_dark_disabled = 2131296266;
        public static final int common_plus_signin_btn_text_dark_focused = 2131296267;
        public static final int common_plus_signin_btn_text_dark_pressed = 2131296268;
        public static final int common_plus_signin_btn_text_light = 2131296276;
        public static final int common_plus_signin_btn_text_light_default = 2131296269;
        public static final int common_plus_signin_btn_text_light_disabled = 2131296270;
        public static final int common_plus_signin_btn_text_light_focused = 2131296271;
        public static final int common_plus_signin_btn_text_light_pressed = 2131296272;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837558;
        public static final int common_google_signin_btn_icon_dark = 2130837559;
        public static final int common_google_signin_btn_icon_dark_disabled = 2130837560;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837561;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837562;
        public static final int common_google_signin_btn_icon_dark_pressed = 2130837563;
        public static final int common_google_signin_btn_icon_light = 2130837564;
        public static final int common_google_signin_btn_icon_light_disabled = 2130837565;
        public static final int common_google_signin_btn_icon_light_focused = 2130837566;
        public static final int common_google_signin_btn_icon_light_normal = 2130837567;
        public static final int common_google_signin_btn_icon_light_pressed = 2130837568;
        public static final int common_google_signin_btn_text_dark = 2130837569;
        public static final int common_google_signin_btn_text_dark_disabled = 2130837570;
        public static final int common_google_signin_btn_text_dark_focused = 2130837571;
        public static final int common_google_signin_btn_text_dark_normal = 2130837572;
        public static final int common_google_signin_btn_text_dark_pressed = 2130837573;
        public static final int common_google_signin_btn_text_light = 2130837574;
        public static final int common_google_signin_btn_text_light_disabled = 2130837575;
        public static final int common_google_signin_btn_text_light_focused = 2130837576;
        public static final int common_google_signin_btn_text_light_normal = 2130837577;
        public static final int common_google_signin_btn_text_light_pressed = 2130837578;
        public static final int common_ic_googleplayservices = 2130837579;
        public static final int common_plus_signin_btn_icon_dark = 2130837580;
        public static final int common_plus_signin_btn_icon_dark_disabled = 2130837581;
        public static final int common_plus_signin_btn_icon_dark_focused = 2130837582;
        public static final int common_plus_signin_btn_icon_dark_normal = 2130837583;
        public static final int common_plus_signin_btn_icon_dark_pressed = 2130837584;
        public static final int common_plus_signin_btn_icon_light = 2130837585;
        public static final int common_plus_signin_btn_icon_light_disabled = 2130837586;
        public static final int common_plus_signin_btn_icon_light_focused = 2130837587;
        public static final int common_plus_signin_btn_icon_light_normal = 2130837588;
        public static final int common_plus_signin_btn_icon_light_pressed = 2130837589;
        public static final int common_plus_signin_btn_text_dark = 2130837590;
        public static final int common_plus_signin_btn_text_dark_disabled = 2130837591;
        public static final int common_plus_signin_btn_text_dark_focused = 2130837592;
        public static final int common_plus_signin_btn_text_dark_normal = 2130837593;
        public static final int common_plus_signin_btn_text_dark_pressed = 2130837594;
        public static final int common_plus_signin_btn_text_light = 2130837595;
        public static final int common_plus_signin_btn_text_light_disabled = 2130837596;
        public static final int common_plus_signin_btn_text_light_focused = 2130837597;
        public static final int common_plus_signin_btn_text_light_normal = 2130837598;
        public static final int common_plus_signin_btn_text_light_pressed = 2130837599;
    }

    public static final class id {
        public static final int adjust_height = 2131492864;
        public static final int adjust_width = 2131492865;
        public static final int auto = 2131492870;
        public static final int bannerImg = 2131492884;
        public static final int dark = 2131492871;
        public static final int icon_only = 2131492867;
        public static final int light = 2131492872;
        public static final int none = 2131492866;
        public static final int standard = 2131492868;
        public static final int wide = 2131492869;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131361792;
    }

    public static final class layout {
        public static final int layout_push_notification_vp = 2130968578;
    }

    public static final class mipmap {
        public static final int vp_default_icon = 2130903040;
    }

    public static final class string {
        public static final int accept = 2131099703;
        public static final int app_name = 2131099680;
        public static final int auth_google_play_services_client_facebook_display_name = 2131099704;
        public static final int auth_google_play_services_client_google_display_name = 2131099705;
        public static final int common_google_play_services_api_unavailable_text = 2131099648;
        public static final int common_google_play_services_enable_button = 2131099649;
        public static final int common_google_play_services_enable_text = 2131099650;
        public static final int common_google_play_services_enable_title = 2131099651;
        public static final int common_google_play_services_install_button = 2131099652;
        public static final int common_google_play_services_install_text_phone = 2131099653;
        public static final int common_google_play_services_install_text_tablet = 2131099654;
        public static final int common_google_play_services_install_title = 2131099655;
        public static final int common_google_play_services_invalid_account_text = 2131099656;
        public static final int common_google_play_services_invalid_account_title = 2131099657;
        public static final int common_google_play_services_network_error_text = 2131099658;
        public static final int common_google_play_services_network_error_title = 2131099659;
        public static final int common_google_play_services_notification_ticker = 2131099660;
        public static final int common_google_play_services_restricted_profile_text = 2131099661;
        public static final int common_google_play_services_restricted_profile_title = 2131099662;
        public static final int common_google_play_services_sign_in_failed_text = 2131099663;
        public static final int common_google_play_services_sign_in_failed_title = 2131099664;
        public static final int common_google_play_services_unknown_issue = 2131099665;
        public static final int common_google_play_services_unsupported_text = 2131099666;
        public static final int common_google_play_services_unsupported_title = 2131099667;
        public static final int common_google_play_services_update_button = 2131099668;
        public static final int common_google_play_services_update_text = 2131099669;
        public static final int common_google_play_services_update_title = 2131099670;
        public static final int common_google_play_services_updating_text = 2131099671;
        public static final int common_google_play_services_updating_title = 2131099672;
        public static final int common_google_play_services_wear_update_text = 2131099673;
        public static final int common_open_on_phone = 2131099674;
        public static final int common_signin_button_text = 2131099675;
        public static final int common_signin_button_text_long = 2131099676;
        public static final int create_calendar_message = 2131099707;
        public static final int create_calendar_title = 2131099708;
        public static final int decline = 2131099709;
        public static final int store_picture_message = 2131099712;
        public static final int store_picture_title = 2131099713;
    }

    public static final class style {
        public static final int Theme_IAPTheme = 2131230722;
        public static final int full_screen_dialog = 2131230723;
    }

    public static final class styleable {
        public static final int AdDisplay_adMobTestMode = 8;
        public static final int AdDisplay_customAdLandscapeWidth = 6;
        public static final int AdDisplay_customAdPortraitWidth = 5;
        public static final int AdDisplay_debugMode = 7;
        public static final int AdDisplay_entryAnimation = 1;
        public static final int AdDisplay_exitAnimation = 2;
        public static final int AdDisplay_fillScreenWidth = 4;
        public static final int AdDisplay_hash = 3;
        public static final int AdDisplay_sendCellId = 10;
        public static final int AdDisplay_sendNumber = 9;
        public static final int AdDisplay_dalvavelAdSize = 0;
        public static final int[] AdDisplay = new int[]{R.attr.dalvavelAdSize, R.attr.entryAnimation, R.attr.exitAnimation, R.attr.hash, R.attr.fillScreenWidth, R.attr.customAdPortraitWidth, R.attr.customAdLandscapeWidth, R.attr.debugMode, R.attr.adMobTestMode, R.attr.sendNumber, R.attr.sendCellId, 2130771979, 2130771980, 2130771981, 2130771982};
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] AdsAttrs = new int[]{R.attr.adSize, R.attr.adSizes, R.attr.adUnitId};
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] LoadingImageView = new int[]{R.attr.imageAspectRatioAdjust, R.attr.imageAspectRatio, R.attr.circleCrop};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
        public static final int[] SignInButton = new int[]{R.attr.buttonSize, R.attr.colorScheme, R.attr.scopeUris};
    }
}
