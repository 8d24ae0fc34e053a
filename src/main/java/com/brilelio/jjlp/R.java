package com.brilelio.jjlp;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int accent = 2131034137;
        public static int accent_dark = 2131034138;
        public static int bg_light = 2131034147;
        public static int black = 2131034148;
        public static int bottom_nav_color = 2131034149;
        public static int card_bg = 2131034160;
        public static int divider = 2131034207;
        public static int error = 2131034209;
        public static int primary = 2131034911;
        public static int primary_dark = 2131034912;
        public static int primary_light = 2131034915;
        public static int record_red = 2131034925;
        public static int success = 2131034932;
        public static int surface_muted = 2131034933;
        public static int surface_selected = 2131034934;
        public static int text_hint = 2131034943;
        public static int text_primary = 2131034944;
        public static int text_secondary = 2131034945;
        public static int warning = 2131034948;
        public static int white = 2131034949;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int bg_check_dot = 2131165306;
        public static int bg_consent_badge = 2131165307;
        public static int bg_consent_dialog = 2131165308;
        public static int bg_consent_notice = 2131165309;
        public static int bg_countdown_cancel = 2131165310;
        public static int bg_countdown_circle = 2131165311;
        public static int bg_dialog_rounded = 2131165312;
        public static int bg_feedback_input = 2131165313;
        public static int bg_notification_stop = 2131165314;
        public static int bg_player_action_pill = 2131165315;
        public static int bg_player_speed = 2131165316;
        public static int bg_player_top_bar = 2131165317;
        public static int bg_primary_button = 2131165318;
        public static int bg_sheet_rounded_top = 2131165319;
        public static int bg_silent_badge = 2131165320;
        public static int bg_status_ok = 2131165321;
        public static int bg_status_warning = 2131165322;
        public static int bg_trim_save = 2131165323;
        public static int bg_trim_voice = 2131165324;
        public static int bg_voice_preview_chip = 2131165325;
        public static int floating_bg_recorder = 2131165339;
        public static int floating_side_btn = 2131165340;
        public static int floating_tail_bg = 2131165341;
        public static int ic_jjlp_logo_background = 2131165353;
        public static int ic_jjlp_logo_foreground = 2131165354;
        public static int ic_jjlp_logo_monochrome = 2131165355;
        public static int ic_launcher_background = 2131165357;
        public static int ic_launcher_foreground = 2131165358;
        public static int ic_player_back = 2131165366;
        public static int ic_tail_collapse = 2131165368;
    }

    public static final class id {
        private id() {
        }

        public static int action_concat = 2131230775;
        public static int action_delete = 2131230778;
        public static int action_play = 2131230786;
        public static int action_rename = 2131230787;
        public static int action_share = 2131230788;
        public static int action_trim = 2131230790;
        public static int action_view = 2131230791;
        public static int ad_banner_fragment = 2131230794;
        public static int app_page_container = 2131230802;
        public static int bottom_app_row = 2131230818;
        public static int bottom_feature_row = 2131230819;
        public static int bottom_nav = 2131230820;
        public static int bottom_window_row = 2131230821;
        public static int btn_about_back = 2131230823;
        public static int btn_back = 2131230824;
        public static int btn_cancel_countdown = 2131230825;
        public static int btn_check_action = 2131230826;
        public static int btn_clear_logs = 2131230827;
        public static int btn_consent_accept = 2131230828;
        public static int btn_consent_agreement = 2131230829;
        public static int btn_consent_decline = 2131230830;
        public static int btn_consent_privacy = 2131230831;
        public static int btn_diag_feedback = 2131230832;
        public static int btn_diag_probe = 2131230833;
        public static int btn_diag_recheck = 2131230834;
        public static int btn_exit_app = 2131230835;
        public static int btn_feedback_copy = 2131230836;
        public static int btn_feedback_mail = 2131230837;
        public static int btn_feedback_submit = 2131230838;
        public static int btn_legal_back = 2131230839;
        public static int btn_mode_switch = 2131230840;
        public static int btn_more = 2131230841;
        public static int btn_notif_stop = 2131230842;
        public static int btn_notification_permission = 2131230843;
        public static int btn_open_diagnostics = 2131230844;
        public static int btn_overlay_permission = 2131230845;
        public static int btn_player_back = 2131230846;
        public static int btn_player_frame = 2131230847;
        public static int btn_player_share = 2131230848;
        public static int btn_player_speed = 2131230849;
        public static int btn_player_trim = 2131230850;
        public static int btn_refresh_permissions = 2131230851;
        public static int btn_resize = 2131230852;
        public static int btn_share_item = 2131230853;
        public static int btn_share_logs = 2131230854;
        public static int btn_stop_recording = 2131230855;
        public static int btn_trim_back = 2131230856;
        public static int btn_trim_save = 2131230857;
        public static int btn_trim_speed = 2131230858;
        public static int btn_trim_voice = 2131230859;
        public static int btn_voice_enable_mic = 2131230860;
        public static int btn_voice_preview = 2131230861;
        public static int btn_voice_sample = 2131230862;
        public static int card_permission_step = 2131230865;
        public static int card_recorder = 2131230866;
        public static int card_screenshot = 2131230867;
        public static int center_slot = 2131230872;
        public static int chrono_notif = 2131230878;
        public static int container_audio_options = 2131230890;
        public static int container_licenses = 2131230891;
        public static int container_my_feedback = 2131230892;
        public static int container_voice_presets = 2131230893;
        public static int empty_state = 2131230937;
        public static int et_feedback_contact = 2131230943;
        public static int et_feedback_content = 2131230944;
        public static int feature_list = 2131230949;
        public static int full_panel = 2131230964;
        public static int group_record = 2131230972;
        public static int item_about = 2131230993;
        public static int item_about_error_log = 2131230994;
        public static int item_about_feedback = 2131230995;
        public static int item_about_privacy = 2131230996;
        public static int item_about_revoke = 2131230997;
        public static int item_about_terms = 2131230998;
        public static int item_feedback = 2131230999;
        public static int item_ldq = 2131231000;
        public static int item_settings = 2131231001;
        public static int iv_thumbnail = 2131231003;
        public static int layout_detail = 2131231708;
        public static int layout_diag_checks = 2131231709;
        public static int mini_panel = 2131231748;
        public static int mini_top_row = 2131231749;
        public static int nav_playback = 2131231782;
        public static int nav_profile = 2131231783;
        public static int nav_record = 2131231784;
        public static int pager_home = 2131231818;
        public static int pager_playback = 2131231819;
        public static int panel_root = 2131231820;
        public static int player_top_bar = 2131231832;
        public static int row_aspect = 2131231855;
        public static int row_audio = 2131231856;
        public static int row_auto_stop = 2131231857;
        public static int row_countdown = 2131231858;
        public static int row_licenses = 2131231860;
        public static int row_orientation = 2131231861;
        public static int row_quality = 2131231862;
        public static int row_voice = 2131231863;
        public static int rv_error_logs = 2131231864;
        public static int rv_media = 2131231865;
        public static int splash_ad_container = 2131231904;
        public static int splash_fallback = 2131231906;
        public static int splash_root = 2131231909;
        public static int swipe_refresh = 2131231930;
        public static int switch_hide_panel = 2131231931;
        public static int switch_player_badge = 2131231932;
        public static int switch_screen_off_stop = 2131231933;
        public static int switch_shake_stop = 2131231934;
        public static int switch_shutter_sound = 2131231935;
        public static int tab_home = 2131231937;
        public static int tab_playback = 2131231938;
        public static int tail_panel = 2131231954;
        public static int trim_range_bar = 2131231990;
        public static int trim_video_view = 2131231991;
        public static int tv_about_version = 2131232016;
        public static int tv_aspect_value = 2131232017;
        public static int tv_audio_scope = 2131232018;
        public static int tv_audio_value = 2131232019;
        public static int tv_auto_stop_value = 2131232020;
        public static int tv_check_detail = 2131232021;
        public static int tv_check_name = 2131232022;
        public static int tv_countdown_number = 2131232023;
        public static int tv_countdown_value = 2131232024;
        public static int tv_diag_probe_result = 2131232025;
        public static int tv_diag_verdict = 2131232026;
        public static int tv_diag_verdict_detail = 2131232027;
        public static int tv_empty_hint = 2131232028;
        public static int tv_empty_icon = 2131232029;
        public static int tv_empty_title = 2131232030;
        public static int tv_feedback_email = 2131232031;
        public static int tv_full_status = 2131232032;
        public static int tv_full_tip = 2131232033;
        public static int tv_ldq_action = 2131232034;
        public static int tv_legal_title = 2131232035;
        public static int tv_log_detail = 2131232036;
        public static int tv_log_expand = 2131232037;
        public static int tv_log_length = 2131232038;
        public static int tv_log_message = 2131232039;
        public static int tv_log_tag = 2131232040;
        public static int tv_log_time = 2131232041;
        public static int tv_meta = 2131232042;
        public static int tv_name = 2131232043;
        public static int tv_notif_status = 2131232044;
        public static int tv_notif_title = 2131232045;
        public static int tv_notification_state = 2131232046;
        public static int tv_orientation_value = 2131232047;
        public static int tv_overlay_state = 2131232048;
        public static int tv_player_title = 2131232049;
        public static int tv_playing_badge = 2131232050;
        public static int tv_quality_value = 2131232051;
        public static int tv_ready_state = 2131232052;
        public static int tv_record_state = 2131232053;
        public static int tv_record_step_title = 2131232054;
        public static int tv_recorder_card_label = 2131232055;
        public static int tv_silent_badge = 2131232056;
        public static int tv_tail = 2131232057;
        public static int tv_total_recordings = 2131232058;
        public static int tv_trim_end = 2131232059;
        public static int tv_trim_hint = 2131232060;
        public static int tv_trim_play_hint = 2131232061;
        public static int tv_trim_range = 2131232062;
        public static int tv_trim_start = 2131232063;
        public static int tv_trim_title = 2131232064;
        public static int tv_use_days = 2131232065;
        public static int tv_version = 2131232066;
        public static int tv_version_info = 2131232067;
        public static int tv_video_count = 2131232068;
        public static int tv_voice_scope = 2131232069;
        public static int tv_voice_value = 2131232070;
        public static int v_check_dot = 2131232076;
        public static int video_view = 2131232079;
        public static int view_pager = 2131232081;
        public static int web_legal_content = 2131232091;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_about = 2131427356;
        public static int activity_app_page = 2131427357;
        public static int activity_error_log = 2131427358;
        public static int activity_legal_document = 2131427359;
        public static int activity_main = 2131427360;
        public static int activity_player = 2131427361;
        public static int activity_record_countdown = 2131427362;
        public static int activity_settings = 2131427363;
        public static int activity_splash_ad = 2131427364;
        public static int activity_trim = 2131427365;
        public static int dialog_privacy_consent = 2131427382;
        public static int floating_recorder = 2131427383;
        public static int fragment_audio_source_settings = 2131427384;
        public static int fragment_diagnostics = 2131427385;
        public static int fragment_feedback = 2131427386;
        public static int fragment_home = 2131427387;
        public static int fragment_licenses = 2131427388;
        public static int fragment_media_list = 2131427389;
        public static int fragment_playback = 2131427390;
        public static int fragment_profile = 2131427391;
        public static int fragment_record = 2131427392;
        public static int fragment_voice_settings = 2131427393;
        public static int item_diagnostic_check = 2131427396;
        public static int item_error_log = 2131427397;
        public static int item_recording = 2131427398;
        public static int notification_recording = 2131427648;
        public static int notification_recording_big = 2131427649;
    }

    public static final class menu {
        private menu() {
        }

        public static int bottom_nav_menu = 2131558400;
        public static int recording_actions = 2131558401;
        public static int screenshot_actions = 2131558402;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int back_all = 2131623936;
        public static int changemode = 2131623937;
        public static int ic_jjlp_logo = 2131623938;
        public static int ic_jjlp_logo_round = 2131623939;
        public static int ic_launcher = 2131623940;
        public static int ic_launcher_round = 2131623941;
        public static int record = 2131623944;
        public static int resize = 2131623945;
    }

    public static final class string {
        private string() {
        }

        public static int about_desc = 2131820571;
        public static int about_features = 2131820572;
        public static int about_features_title = 2131820573;
        public static int about_title = 2131820574;
        public static int about_version = 2131820575;
        public static int advanced_stop_footer = 2131820576;
        public static int advanced_stop_intro = 2131820577;
        public static int advanced_stop_other_section = 2131820578;
        public static int advanced_stop_screen_off_summary = 2131820579;
        public static int advanced_stop_screen_off_title = 2131820580;
        public static int advanced_stop_screenless_section = 2131820581;
        public static int advanced_stop_shake_summary = 2131820582;
        public static int advanced_stop_shake_title = 2131820583;
        public static int advanced_stop_title = 2131820584;
        public static int app_name = 2131820586;
        public static int app_slogan = 2131820587;
        public static int back = 2131820589;
        public static int tv_title = 2131820769;
    }

    public static final class style {
        private style() {
        }

        public static int AppDialogBodyText = 2131886092;
        public static int AppDialogButton = 2131886093;
        public static int AppDialogTitleText = 2131886094;
        public static int AppLightMaterialDialog = 2131886095;
        public static int AppNoWindowAnimation = 2131886096;
        public static int AppSectionLabel = 2131886097;
        public static int AppSegmentOption = 2131886098;
        public static int AppSettingsCard = 2131886099;
        public static int AppSettingsChevron = 2131886100;
        public static int AppSettingsDivider = 2131886101;
        public static int AppSettingsRow = 2131886102;
        public static int AppSettingsSummary = 2131886103;
        public static int AppSettingsSwitch = 2131886104;
        public static int AppSettingsTitle = 2131886105;
        public static int AppSettingsValue = 2131886106;
        public static int AppTranslucentDialogHost = 2131886107;
        public static int Theme_Jjlp = 2131886667;
        public static int Widget_Jjlp_Button_Outlined = 2131886946;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int file_paths = 2132017154;
        public static int gdt_file_path = 2132017155;
        public static int pangle_file_paths = 2132017157;
    }
}
