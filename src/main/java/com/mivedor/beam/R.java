package com.mivedor.beam;

public final class R {
    public static final class xml {
        public static final int preferences = 2131689472;
    }

    public static final class styleable {
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;

        public static final int[] LoadingImageView = {
            2130837505, 2130837507, 2130837508
        };
        public static final int[] SignInButton = {
            2130837504, 2130837506, 2130837509
        };
    }

    public static final class style {
        public static final int AppBaseTheme = 2131558400;
        public static final int AppTheme = 2131558401;
        public static final int BeamActionBar2 = 2131558402;
        public static final int BeamActionBar2_Text = 2131558403;
        public static final int BeamActionButton = 2131558404;
        public static final int BeamActionButton_Negative = 2131558405;
        public static final int BeamActionButton_Neutral = 2131558406;
        public static final int BeamActionButton_Positive = 2131558407;
        public static final int BeamEntity = 2131558408;
        public static final int BeamEntity_Text = 2131558409;
        public static final int BeamTitle = 2131558410;
    }

    public static final class string {
        public static final int action_settings = 2131492864;
        public static final int app_name = 2131492865;
        public static final int beam_call = 2131492866;
        public static final int beam_call_approval = 2131492867;
        public static final int call_accept = 2131492868;
        public static final int call_accepted_subtext = 2131492869;
        public static final int call_accepted_title = 2131492870;
        public static final int call_from_label = 2131492871;
        public static final int call_hungup_title = 2131492872;
        public static final int call_reject = 2131492873;
        public static final int call_rejected_subtext = 2131492874;
        public static final int call_rejected_title = 2131492875;
        public static final int call_text = 2131492876;
        public static final int call_timeout_title = 2131492877;
        public static final int callanswer_buttonlabel_accept = 2131492878;
        public static final int callanswer_buttonlabel_ignore = 2131492879;
        public static final int callanswer_buttonlabel_reject = 2131492880;
        public static final int caller_name_default = 2131492881;
        public static final int caller_placeholder_email = 2131492882;
        public static final int common_google_play_services_enable_button = 2131492883;
        public static final int common_google_play_services_enable_text = 2131492884;
        public static final int common_google_play_services_enable_title = 2131492885;
        public static final int common_google_play_services_install_button = 2131492886;
        public static final int common_google_play_services_install_text = 2131492887;
        public static final int common_google_play_services_install_title = 2131492888;
        public static final int common_google_play_services_notification_ticker = 2131492889;
        public static final int common_google_play_services_unknown_issue = 2131492890;
        public static final int common_google_play_services_unsupported_text = 2131492891;
        public static final int common_google_play_services_update_button = 2131492892;
        public static final int common_google_play_services_update_text = 2131492893;
        public static final int common_google_play_services_update_title = 2131492894;
        public static final int common_google_play_services_updating_text = 2131492895;
        public static final int common_google_play_services_wear_update_text = 2131492896;
        public static final int common_open_on_phone = 2131492897;
        public static final int common_signin_button_text = 2131492898;
        public static final int common_signin_button_text_long = 2131492899;
        public static final int default_gcm_app_version = 2131492900;
        public static final int default_gcm_configtoken = 2131492901;
        public static final int default_gcm_project_id = 2131492902;
        public static final int default_gcm_registration_id = 2131492903;
        public static final int device_name_default = 2131492904;
        public static final int device_placeholder_name = 2131492905;
        public static final int fatal_error_msg = 2131492906;
        public static final int gcm_app_version = 2131492907;
        public static final int gcm_configtoken = 2131492908;
        public static final int gcm_lobby_address = 2131492909;
        public static final int gcm_project_id = 2131492910;
        public static final int gcm_project_id_dev = 2131492911;
        public static final int gcm_project_id_prod = 2131492912;
        public static final int gcm_project_id_staging = 2131492913;
        public static final int gcm_registration_id = 2131492914;
        public static final int google_service_account = 2131492915;
        public static final int intent_scheme = 2131492916;
        public static final int lobby_address_prod = 2131492917;
        public static final int lobby_address_staging = 2131492918;
        public static final int lobby_port_dev = 2131492919;
        public static final int ministro_needed_msg = 2131492920;
        public static final int ministro_not_found_msg = 2131492921;
        public static final int unsupported_android_version = 2131492922;
    }

    public static final class raw {
        public static final int cbmmmm = 2131427328;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131361792;
    }

    public static final class menu {
        public static final int main = 2131296256;
    }

    public static final class layout {
        public static final int activity_call_answer = 2131230720;
        public static final int splash = 2131230721;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131165184;
    }

    public static final class id {
        public static final int actionBar = 2131099648;
        public static final int actionBarDivider = 2131099649;
        public static final int action_settings = 2131099650;
        public static final int adjust_height = 2131099651;
        public static final int adjust_width = 2131099652;
        public static final int auto = 2131099653;
        public static final int beamPic = 2131099654;
        public static final int buttonAccept = 2131099655;
        public static final int buttonIgnore = 2131099656;
        public static final int buttonReject = 2131099657;
        public static final int callerName = 2131099658;
        public static final int callerPic = 2131099659;
        public static final int controlButtons = 2131099660;
        public static final int dark = 2131099661;
        public static final int deviceName = 2131099662;
        public static final int icon_only = 2131099663;
        public static final int light = 2131099664;
        public static final int none = 2131099665;
        public static final int standard = 2131099666;
        public static final int title = 2131099667;
        public static final int wide = 2131099668;
    }

    public static final class drawable {
        public static final int beam_icon = 2131034112;
        public static final int button_negative = 2131034113;
        public static final int button_neutral = 2131034114;
        public static final int button_positive = 2131034115;
        public static final int call_accept = 2131034116;
        public static final int call_ignore = 2131034117;
        public static final int call_reject = 2131034118;
        public static final int common_full_open_on_phone = 2131034119;
        public static final int common_google_signin_btn_icon_dark = 2131034120;
        public static final int common_google_signin_btn_icon_dark_focused = 2131034121;
        public static final int common_google_signin_btn_icon_dark_normal = 2131034122;
        public static final int common_google_signin_btn_icon_dark_normal_background = 2131034123;
        public static final int common_google_signin_btn_icon_disabled = 2131034124;
        public static final int common_google_signin_btn_icon_light = 2131034125;
        public static final int common_google_signin_btn_icon_light_focused = 2131034126;
        public static final int common_google_signin_btn_icon_light_normal = 2131034127;
        public static final int common_google_signin_btn_icon_light_normal_background = 2131034128;
        public static final int common_google_signin_btn_text_dark = 2131034129;
        public static final int common_google_signin_btn_text_dark_focused = 2131034130;
        public static final int common_google_signin_btn_text_dark_normal = 2131034131;
        public static final int common_google_signin_btn_text_dark_normal_background = 2131034132;
        public static final int common_google_signin_btn_text_disabled = 2131034133;
        public static final int common_google_signin_btn_text_light = 2131034134;
        public static final int common_google_signin_btn_text_light_focused = 2131034135;
        public static final int common_google_signin_btn_text_light_normal = 2131034136;
        public static final int common_google_signin_btn_text_light_normal_background = 2131034137;
        public static final int contact_icon = 2131034138;
        public static final int device_icon = 2131034139;
        public static final int googleg_disabled_color_18 = 2131034140;
        public static final int googleg_standard_color_18 = 2131034141;
        public static final int ic_launcher = 2131034142;
        public static final int ic_launcher_background = 2131034143;
        public static final int ic_launcher_foreground = 2131034144;
        public static final int ic_stat_call_accept = 2131034145;
        public static final int ic_stat_call_reject = 2131034146;
        public static final int logo = 2131034147;
    }

    public static final class dimen {
        public static final int BeamImageLogoSize = 2130968576;
        public static final int BeamImagePadding = 2130968577;
        public static final int BeamSmallImagePadding = 2130968578;
        public static final int BeamTitlePadding = 2130968579;
        public static final int BeamTitlePaddingExtra = 2130968580;
        public static final int ProgressIndicatorCircleDistance = 2130968581;
        public static final int ProgressIndicatorCircleRadius = 2130968582;
        public static final int ProgressIndicatorSelectedCircleRadius = 2130968583;
        public static final int activity_horizontal_margin = 2130968584;
        public static final int activity_vertical_margin = 2130968585;
    }

    public static final class color {
        public static final int BeamPrimaryAccent = 2130903040;
        public static final int BeamPrimaryDark = 2130903041;
        public static final int BeamPrimaryLight = 2130903042;
        public static final int BeamPrimaryNegative = 2130903043;
        public static final int BeamPrimaryNeutral = 2130903044;
        public static final int BeamPrimaryPositive = 2130903045;
        public static final int BeamPrimarySelected = 2130903046;
        public static final int common_google_signin_btn_text_dark = 2130903047;
        public static final int common_google_signin_btn_text_dark_default = 2130903048;
        public static final int common_google_signin_btn_text_dark_disabled = 2130903049;
        public static final int common_google_signin_btn_text_dark_focused = 2130903050;
        public static final int common_google_signin_btn_text_dark_pressed = 2130903051;
        public static final int common_google_signin_btn_text_light = 2130903052;
        public static final int common_google_signin_btn_text_light_default = 2130903053;
        public static final int common_google_signin_btn_text_light_disabled = 2130903054;
        public static final int common_google_signin_btn_text_light_focused = 2130903055;
        public static final int common_google_signin_btn_text_light_pressed = 2130903056;
        public static final int common_google_signin_btn_tint = 2130903057;
    }

    public static final class attr {
        public static final int buttonSize = 2130837504;
        public static final int circleCrop = 2130837505;
        public static final int colorScheme = 2130837506;
        public static final int imageAspectRatio = 2130837507;
        public static final int imageAspectRatioAdjust = 2130837508;
        public static final int scopeUris = 2130837509;
    }

    public static final class array {
        public static final int bundled_in_assets = 2130771968;
        public static final int bundled_in_lib = 2130771969;
        public static final int bundled_libs = 2130771970;
        public static final int qt_libs = 2130771971;
        public static final int qt_sources = 2130771972;
    }
}
