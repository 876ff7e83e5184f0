package com.fenleren.looklingo;

public final class R {
    private R() {
    }

    public static final class color {
        public static int accent = 0x7f050019;
        public static int accent_soft = 0x7f05001c;
        public static int bg = 0x7f050023;
        public static int border = 0x7f050024;
        public static int chinese = 0x7f05002f;
        public static int chinese_soft = 0x7f050030;
        public static int error = 0x7f050040;
        public static int error_soft = 0x7f050043;
        public static int icon_bg = 0x7f050048;
        public static int launcher_bg = 0x7f050049;
        public static int on_accent = 0x7f050058;
        public static int surface = 0x7f050067;
        public static int surface_alt = 0x7f050068;
        public static int switch_off_thumb = 0x7f050069;
        public static int switch_off_track = 0x7f05006a;
        public static int text = 0x7f050071;
        public static int text_muted = 0x7f050072;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f070074;
        public static int ic_launcher_monochrome = 0x7f070075;
        public static int ic_notification = 0x7f070076;
        public static int ic_splash_logo = 0x7f070077;
        public static int ic_tile = 0x7f070078;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int accessibility_description = 0x7f0e001b;
        public static int accessibility_label = 0x7f0e001c;
        public static int app_name = 0x7f0e001e;
        public static int btn_check = 0x7f0e001f;
        public static int btn_checking = 0x7f0e0020;
        public static int btn_clear = 0x7f0e0021;
        public static int btn_copy = 0x7f0e0022;
        public static int btn_play = 0x7f0e0023;
        public static int btn_share = 0x7f0e0024;
        public static int change_language = 0x7f0e002c;
        public static int change_language_short = 0x7f0e002d;
        public static int change_language_title = 0x7f0e002e;
        public static int chip_meanings = 0x7f0e002f;
        public static int chip_on_device = 0x7f0e0030;
        public static int chip_pinyin = 0x7f0e0031;
        public static int copy_translation_success = 0x7f0e0044;
        public static int empty_body = 0x7f0e0045;
        public static int empty_hint = 0x7f0e0046;
        public static int empty_title = 0x7f0e0047;
        public static int error_clipboard_access = 0x7f0e0048;
        public static int error_generic = 0x7f0e0049;
        public static int error_model = 0x7f0e004a;
        public static int error_title = 0x7f0e004b;
        public static int error_unknown_language = 0x7f0e004c;
        public static int error_unsupported = 0x7f0e004d;
        public static int hero_subtitle = 0x7f0e004e;
        public static int hero_title = 0x7f0e004f;
        public static int ignored_no_text_body = 0x7f0e0050;
        public static int ignored_no_text_title = 0x7f0e0051;
        public static int ignored_sensitive_body = 0x7f0e0052;
        public static int ignored_sensitive_title = 0x7f0e0053;
        public static int known_body = 0x7f0e0054;
        public static int known_same_body = 0x7f0e0055;
        public static int known_title = 0x7f0e0056;
        public static int known_translate_anyway = 0x7f0e0057;
        public static int languages_dialog_known = 0x7f0e0058;
        public static int languages_dialog_known_none = 0x7f0e0059;
        public static int languages_dialog_target = 0x7f0e005a;
        public static int languages_dialog_title = 0x7f0e005b;
        public static int loading_language = 0x7f0e005c;
        public static int loading_model = 0x7f0e005d;
        public static int loading_pronunciation = 0x7f0e005e;
        public static int loading_translation = 0x7f0e005f;
        public static int notification_alert_big = 0x7f0e0060;
        public static int notification_alert_text = 0x7f0e0061;
        public static int notification_alert_title = 0x7f0e0062;
        public static int notification_channel_alert_desc = 0x7f0e0063;
        public static int notification_channel_alert_name = 0x7f0e0064;
        public static int notification_channel_watch_desc = 0x7f0e0065;
        public static int notification_channel_watch_name = 0x7f0e0066;
        public static int notification_watch_action = 0x7f0e0067;
        public static int notification_watch_stop = 0x7f0e0068;
        public static int notification_watch_text = 0x7f0e0069;
        public static int notification_watch_title = 0x7f0e006a;
        public static int pinyin_unavailable = 0x7f0e006b;
        public static int popup_close = 0x7f0e006c;
        public static int popup_close_symbol = 0x7f0e006d;
        public static int popup_copy = 0x7f0e006e;
        public static int popup_more_words = 0x7f0e006f;
        public static int popup_translated_into = 0x7f0e0070;
        public static int privacy_note = 0x7f0e0071;
        public static int process_text_label = 0x7f0e0072;
        public static int pronunciation_error = 0x7f0e0073;
        public static int pronunciation_none = 0x7f0e0074;
        public static int quick_tile_hint = 0x7f0e0075;
        public static int section_about = 0x7f0e0077;
        public static int section_original = 0x7f0e0078;
        public static int section_popup = 0x7f0e0079;
        public static int section_pronunciation = 0x7f0e007a;
        public static int section_settings = 0x7f0e007b;
        public static int section_setup = 0x7f0e007c;
        public static int section_translation = 0x7f0e007d;
        public static int section_updates = 0x7f0e007e;
        public static int settings_auto = 0x7f0e007f;
        public static int settings_auto_desc = 0x7f0e0080;
        public static int settings_background = 0x7f0e0081;
        public static int settings_background_desc = 0x7f0e0082;
        public static int settings_background_summary_off = 0x7f0e0083;
        public static int settings_background_summary_on = 0x7f0e0084;
        public static int settings_copy_test = 0x7f0e0085;
        public static int settings_known = 0x7f0e0086;
        public static int settings_known_none = 0x7f0e0087;
        public static int settings_languages = 0x7f0e0088;
        public static int settings_languages_summary = 0x7f0e0089;
        public static int settings_languages_summary_known = 0x7f0e008a;
        public static int settings_licenses = 0x7f0e008b;
        public static int settings_popup = 0x7f0e008c;
        public static int settings_popup_desc = 0x7f0e008d;
        public static int settings_popup_enable = 0x7f0e008e;
        public static int settings_popup_restricted = 0x7f0e008f;
        public static int settings_popup_summary_off = 0x7f0e0090;
        public static int settings_popup_summary_on = 0x7f0e0091;
        public static int settings_popup_summary_service_on = 0x7f0e0092;
        public static int settings_popup_test = 0x7f0e0093;
        public static int settings_privacy = 0x7f0e0094;
        public static int settings_show_intro = 0x7f0e0095;
        public static int settings_target = 0x7f0e0096;
        public static int settings_version = 0x7f0e0097;
        public static int setup_accessibility_body = 0x7f0e0098;
        public static int setup_accessibility_hint = 0x7f0e0099;
        public static int setup_accessibility_off = 0x7f0e009a;
        public static int setup_accessibility_on = 0x7f0e009b;
        public static int setup_accessibility_title = 0x7f0e009c;
        public static int setup_dismiss = 0x7f0e009d;
        public static int setup_enable_popup = 0x7f0e009e;
        public static int setup_popup_off = 0x7f0e009f;
        public static int setup_popup_on = 0x7f0e00a0;
        public static int setup_step_1 = 0x7f0e00a1;
        public static int setup_step_2 = 0x7f0e00a2;
        public static int setup_step_3 = 0x7f0e00a3;
        public static int setup_test_popup = 0x7f0e00a4;
        public static int setup_title = 0x7f0e00a5;
        public static int share_chooser = 0x7f0e00a6;
        public static int share_label = 0x7f0e00a7;
        public static int startup_error = 0x7f0e00a8;
        public static int status_error = 0x7f0e00aa;
        public static int status_ignored = 0x7f0e00ab;
        public static int status_ready = 0x7f0e00ac;
        public static int status_translated = 0x7f0e00ad;
        public static int status_working = 0x7f0e00ae;
        public static int tile_label = 0x7f0e00af;
        public static int toast_copy_test = 0x7f0e00b0;
        public static int toast_enable_accessibility = 0x7f0e00b1;
        public static int toast_no_text = 0x7f0e00b2;
        public static int toast_notifications_denied = 0x7f0e00b3;
        public static int toast_service_start_failed = 0x7f0e00b4;
        public static int toast_service_started = 0x7f0e00b5;
        public static int toast_service_stopped = 0x7f0e00b6;
        public static int truncated_note = 0x7f0e00b7;
        public static int tts_unavailable = 0x7f0e00b8;
        public static int update_auto = 0x7f0e00b9;
        public static int update_auto_desc = 0x7f0e00ba;
        public static int update_available = 0x7f0e00bb;
        public static int update_channel_desc = 0x7f0e00bc;
        public static int update_channel_name = 0x7f0e00bd;
        public static int update_check_now = 0x7f0e00be;
        public static int update_checking = 0x7f0e00bf;
        public static int update_checking_button = 0x7f0e00c0;
        public static int update_current = 0x7f0e00c1;
        public static int update_download_error = 0x7f0e00c2;
        public static int update_download_error_toast = 0x7f0e00c3;
        public static int update_download_install = 0x7f0e00c4;
        public static int update_download_progress = 0x7f0e00c5;
        public static int update_downloading = 0x7f0e00c6;
        public static int update_downloading_button = 0x7f0e00c7;
        public static int update_error = 0x7f0e00c8;
        public static int update_error_toast = 0x7f0e00c9;
        public static int update_install = 0x7f0e00ca;
        public static int update_install_blocked = 0x7f0e00cb;
        public static int update_install_error = 0x7f0e00cc;
        public static int update_notification_big = 0x7f0e00cd;
        public static int update_notification_text = 0x7f0e00ce;
        public static int update_notification_title = 0x7f0e00cf;
        public static int update_signature_mismatch = 0x7f0e00d0;
        public static int update_throttled = 0x7f0e00d1;
        public static int update_toast_available = 0x7f0e00d2;
        public static int update_toast_current = 0x7f0e00d3;
        public static int update_up_to_date = 0x7f0e00d4;
        public static int walkthrough_back = 0x7f0e00d5;
        public static int walkthrough_choose_known = 0x7f0e00d6;
        public static int walkthrough_choose_target = 0x7f0e00d7;
        public static int walkthrough_continue = 0x7f0e00d8;
        public static int walkthrough_finish = 0x7f0e00d9;
        public static int walkthrough_known_title = 0x7f0e00da;
        public static int walkthrough_ready_body = 0x7f0e00db;
        public static int walkthrough_ready_title = 0x7f0e00dc;
        public static int walkthrough_start = 0x7f0e00dd;
        public static int walkthrough_step = 0x7f0e00de;
        public static int walkthrough_target_title = 0x7f0e00df;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_LookLingo = 0x7f0f0111;
        public static int Theme_LookLingo_Splash = 0x7f0f0112;
        public static int Theme_LookLingo_Starting = 0x7f0f0113;

        private style() {
        }
    }

    public static final class xml {
        public static int accessibility_service_config = 0x7f110000;
        public static int file_paths = 0x7f110001;

        private xml() {
        }
    }
}
