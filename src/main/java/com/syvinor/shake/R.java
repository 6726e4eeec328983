package com.syvinor.shake;

public final class R {
    private R() {}

    public static final class styleable {
        public static final int InkView_inkFlags = 0;
        public static final int ShakeEditText_shake_font = 0;
        public static final int ShakeRadioButton_colorRadio = 0;
        public static final int ShakeTextView_shake_font = 0;
        public static final int[] InkView = {2130968916};
        public static final int[] ShakeEditText = {2130969078};
        public static final int[] ShakeRadioButton = {2130968756};
        public static final int[] ShakeTextView = {2130969078};

        private styleable() {}
    }

    public static final class style {
        public static final int AppTheme = 2131820553;
        public static final int LoadingTextView = 2131820774;

        private style() {}
    }

    public static final class string {
        public static final int bug_mark_wait_for_blackbox = 2131755043;
        public static final int bug_reported_successfully_done = 2131755044;
        public static final int bug_reported_successfully_message = 2131755045;
        public static final int inspect_bug_access_only_while_using_app = 2131755132;
        public static final int inspect_bug_access_to_calendar = 2131755133;
        public static final int inspect_bug_access_to_camera = 2131755134;
        public static final int inspect_bug_access_to_contacts = 2131755135;
        public static final int inspect_bug_access_to_location = 2131755136;
        public static final int inspect_bug_access_to_media_library = 2131755137;
        public static final int inspect_bug_access_to_microphone = 2131755138;
        public static final int inspect_bug_access_to_photo_library = 2131755139;
        public static final int inspect_bug_all_dangerous_permissions_description = 2131755140;
        public static final int inspect_bug_all_permissions_description = 2131755141;
        public static final int inspect_bug_app_version = 2131755142;
        public static final int inspect_bug_app_version_placeholder = 2131755143;
        public static final int inspect_bug_attachment = 2131755144;
        public static final int inspect_bug_cellular_placeholder = 2131755145;
        public static final int inspect_bug_current_view = 2131755146;
        public static final int inspect_bug_density = 2131755147;
        public static final int inspect_bug_density_unknown = 2131755148;
        public static final int inspect_bug_essentials = 2131755149;
        public static final int inspect_bug_granted_dangerous_permissions = 2131755150;
        public static final int inspect_bug_granted_permissions = 2131755151;
        public static final int inspect_bug_locale = 2131755152;
        public static final int inspect_bug_memory_usage = 2131755153;
        public static final int inspect_bug_memory_usage_by_app = 2131755154;
        public static final int inspect_bug_memory_usage_placeholder = 2131755155;
        public static final int inspect_bug_memory_used_by_app_placeholder = 2131755156;
        public static final int inspect_bug_network = 2131755157;
        public static final int inspect_bug_network_unknown = 2131755158;
        public static final int inspect_bug_offline_placeholder = 2131755159;
        public static final int inspect_bug_os = 2131755160;
        public static final int inspect_bug_os_placeholder = 2131755161;
        public static final int inspect_bug_other_dangerous_permissions_description = 2131755162;
        public static final int inspect_bug_other_permissions_description = 2131755163;
        public static final int inspect_bug_quick_facts = 2131755164;
        public static final int inspect_bug_quick_facts_not_enabled = 2131755165;
        public static final int inspect_bug_resolution = 2131755166;
        public static final int inspect_bug_resolution_placeholder = 2131755167;
        public static final int inspect_bug_shake_version = 2131755168;
        public static final int inspect_bug_ssid_unknown = 2131755169;
        public static final int inspect_bug_title = 2131755170;
        public static final int inspect_bug_used_storage = 2131755171;
        public static final int inspect_bug_used_storage_placeholder = 2131755172;
        public static final int inspect_bug_wifi_placeholder = 2131755173;
        public static final int mark_the_bug_blur_button = 2131755175;
        public static final int mark_the_bug_clear_button = 2131755176;
        public static final int mark_the_bug_draw_button = 2131755177;
        public static final int mark_the_bug_next_button = 2131755178;
        public static final int mark_the_bug_palette_button = 2131755179;
        public static final int mark_the_bug_title = 2131755180;
        public static final int reporting_disabled_dismiss = 2131755226;
        public static final int reporting_disabled_message = 2131755227;
        public static final int reporting_disabled_title = 2131755228;
        public static final int shake_sdk_bug_button = 2131755233;
        public static final int shake_sdk_not_available = 2131755234;
        public static final int shake_sdk_progress_loading = 2131755235;
        public static final int shake_sdk_screenshot_capture_failed = 2131755236;
        public static final int wrap_up_attachment = 2131755249;
        public static final int wrap_up_description_edit_text_hint = 2131755250;
        public static final int wrap_up_description_title = 2131755251;
        public static final int wrap_up_how_to_report_better_bugs = 2131755252;
        public static final int wrap_up_how_to_report_better_bugs_clickable = 2131755253;
        public static final int wrap_up_how_to_report_better_bugs_link = 2131755254;
        public static final int wrap_up_inspect_bug = 2131755255;
        public static final int wrap_up_invalid_email = 2131755256;
        public static final int wrap_up_invalid_email_ok_button = 2131755257;
        public static final int wrap_up_invalid_email_typo = 2131755258;
        public static final int wrap_up_submit_button = 2131755259;
        public static final int wrap_up_your_email = 2131755260;
        public static final int wrap_up_your_email_description = 2131755261;

        private string() {}
    }

    public static final class layout {
        public static final int bug_mark_fragment = 2131492894;
        public static final int bug_submitted_successfully_bar = 2131492895;
        public static final int inspect_bug_fragment = 2131492916;
        public static final int inspect_permission_item = 2131492917;
        public static final int reporting_disabled_dialog = 2131492967;
        public static final int shake_activity = 2131492971;
        public static final int view_report_button = 2131492987;
        public static final int wrap_up_fragment = 2131492988;

        private layout() {}
    }

    public static final class id {
        public static final int app_version_placeholder = 2131296331;
        public static final int attachment_title = 2131296333;
        public static final int available_memory_placeholder = 2131296335;
        public static final int available_storage_placeholder = 2131296336;
        public static final int back_button = 2131296338;
        public static final int blur = 2131296341;
        public static final int bold = 2131296342;
        public static final int bug_description = 2131296349;
        public static final int buttons_bar = 2131296351;
        public static final int clear = 2131296365;
        public static final int close_button = 2131296369;
        public static final int container_email = 2131296373;
        public static final int current_view_placeholder = 2131296377;
        public static final int density_placeholder = 2131296385;
        public static final int description_activity_title = 2131296386;
        public static final int description_container = 2131296387;
        public static final int dismiss = 2131296395;
        public static final int done = 2131296396;
        public static final int draw = 2131296397;
        public static final int fragment_wrapper = 2131296428;
        public static final int granted_permissions_description = 2131296432;
        public static final int image_report_button = 2131296442;
        public static final int ink_view = 2131296444;
        public static final int inspect_bug = 2131296445;
        public static final int inspect_bug_divider = 2131296446;
        public static final int locale_placeholder = 2131296458;
        public static final int main_layout = 2131296460;
        public static final int medium = 2131296463;
        public static final int memory_used_by_app_placeholder = 2131296464;
        public static final int network_placeholder = 2131296496;
        public static final int next_button = 2131296498;
        public static final int os_placeholder = 2131296507;
        public static final int ovalInner = 2131296509;
        public static final int ovalInnerUnchecked = 2131296510;
        public static final int ovalOuter = 2131296511;
        public static final int ovalOuterUnchecked = 2131296512;
        public static final int palette = 2131296515;
        public static final int paletteView = 2131296516;
        public static final int permission_list = 2131296522;
        public static final int permissions_title = 2131296523;
        public static final int quick_facts = 2131296528;
        public static final int quick_facts_title = 2131296529;
        public static final int read_more = 2131296532;
        public static final int regular = 2131296536;
        public static final int report_disabled_description = 2131296537;
        public static final int resolution_placeholder = 2131296538;
        public static final int screenshotImage = 2131296557;
        public static final int screenshot_container = 2131296558;
        public static final int screenshot_delete = 2131296559;
        public static final int screenshot_image = 2131296560;
        public static final int scroll_view = 2131296565;
        public static final int shake_version_placeholder = 2131296579;
        public static final int submit_button = 2131296602;
        public static final int subtitle = 2131296603;
        public static final int title = 2131296629;
        public static final int title_container = 2131296631;
        public static final int toolbar = 2131296633;
        public static final int top_divider = 2131296636;
        public static final int your_email = 2131296657;

        private id() {}
    }

    public static final class drawable {
        public static final int shake_sdk_button_delete_attachment = 2131231057;
        public static final int shake_sdk_button_report_background = 2131231058;
        public static final int shake_sdk_ic_arrow_back = 2131231059;
        public static final int shake_sdk_ic_arrow_right = 2131231060;
        public static final int shake_sdk_ic_blur = 2131231061;
        public static final int shake_sdk_ic_bug_report = 2131231062;
        public static final int shake_sdk_ic_check_circle = 2131231063;
        public static final int shake_sdk_ic_clear = 2131231064;
        public static final int shake_sdk_ic_close = 2131231065;
        public static final int shake_sdk_ic_delete = 2131231066;
        public static final int shake_sdk_ic_draw = 2131231067;
        public static final int shake_sdk_ic_logo = 2131231068;
        public static final int shake_sdk_ic_owl = 2131231069;
        public static final int shake_sdk_ic_palette = 2131231070;
        public static final int shake_sdk_ic_plus = 2131231071;
        public static final int shake_sdk_ic_switch_on = 2131231072;
        public static final int shake_sdk_ic_x = 2131231073;
        public static final int shake_sdk_mark_the_bug_bar_background = 2131231074;
        public static final int shake_sdk_palette_color_inner_circle = 2131231075;
        public static final int shake_sdk_palette_color_outter_circle = 2131231076;
        public static final int shake_sdk_radio_brush = 2131231077;
        public static final int shake_sdk_reported_successfully_background = 2131231078;
        public static final int shake_sdk_reporting_disabled_background = 2131231079;
        public static final int shake_sdk_toolbar_shadow = 2131231080;
        public static final int shake_sdk_wrap_up_container_background = 2131231081;

        private drawable() {}
    }

    public static final class dimen {
        public static final int layout_margin_left_right = 2131165339;
        public static final int layout_margin_top_bottom = 2131165340;
        public static final int text_description = 2131165511;
        public static final int text_large = 2131165512;
        public static final int text_normal = 2131165513;
        public static final int text_reporting_disabled = 2131165514;
        public static final int text_reporting_disabled_description = 2131165515;
        public static final int text_small = 2131165516;
        public static final int text_small_x = 2131165517;
        public static final int text_title = 2131165518;

        private dimen() {}
    }

    public static final class color {
        public static final int black = 2131099686;
        public static final int colorAccent = 2131099714;
        public static final int colorAccentPressed = 2131099715;
        public static final int colorPrimary = 2131099716;
        public static final int colorPrimaryDark = 2131099717;
        public static final int colorPrimaryDarkPressed = 2131099718;
        public static final int coolGrey = 2131099730;
        public static final int darkGray = 2131099736;
        public static final int defaultDarkBlue = 2131099756;
        public static final int defaultLightBlue = 2131099757;
        public static final int gunMetal = 2131099817;
        public static final int inactiveGrey = 2131099823;
        public static final int mainBackgroundColor = 2131099849;
        public static final int paleGray = 2131099948;
        public static final int red = 2131099968;
        public static final int regularGray = 2131099969;
        public static final int secondaryBackgroundColor = 2131099979;
        public static final int silver = 2131099985;
        public static final int slate = 2131099987;
        public static final int textColorDisabled = 2131100004;
        public static final int textColorEditText = 2131100005;
        public static final int textColorHint = 2131100006;
        public static final int textColorLink = 2131100007;
        public static final int textColorPrimary = 2131100008;
        public static final int textColorSecondary = 2131100009;
        public static final int transparent = 2131100014;
        public static final int white = 2131100018;

        private color() {}
    }

    public static final class attr {
        public static final int colorRadio = 2130968756;
        public static final int inkFlags = 2130968916;
        public static final int shake_font = 2130969078;

        private attr() {}
    }

    public static final class array {
        public static final int palette = 2130903043;

        private array() {}
    }

    public static final class animator {
        public static final int fade_in = 2130837507;
        public static final int fade_out = 2130837508;

        private animator() {}
    }
}
