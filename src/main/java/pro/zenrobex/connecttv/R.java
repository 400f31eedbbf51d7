package pro.zenrobex.connecttv;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int fuchsia = 2131034210;
        public static int fuchsia_300 = 2131034211;
        public static int fuchsia_600 = 2131034212;
        public static int pine_950 = 2131034877;
        public static int pine_900 = 2131034876;
        public static int pine_800 = 2131034875;
        public static int pine_700 = 2131034874;
        public static int pine_600 = 2131034873;
        public static int on_accent = 2131034872;
        public static int surface_2 = 2131034893;
        public static int surface = 2131034892;
        public static int ic_launcher_background = 2131034215;
        public static int bg = 2131034145;
        public static int text_primary = 2131034901;
        public static int text_muted = 2131034900;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int tv_content_max_width = 2131100460;
        public static int tv_safe_margin_horizontal = 2131100461;
        public static int tv_safe_margin_vertical = 2131100462;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_pause_symbol = 2131165357;
        public static int ic_power_symbol = 2131165358;
        public static int ic_refresh = 2131165359;
        public static int tv_banner = 2131165447;
        public static int lang_en = 2131165363;
        public static int lang_ru = 2131165368;
        public static int lang_ky = 2131165367;
        public static int lang_kk = 2131165366;
        public static int lang_uz = 2131165370;
        public static int lang_tg = 2131165369;
        public static int lang_hy = 2131165364;
        public static int ic_chevron_down = 2131165343;
        public static int ic_check_mark = 2131165342;
        public static int splash_logo = 2131165443;
        public static int focus_border = 2131165331;
        public static int bg_language_row = 2131165311;
        public static int bg_popup_menu = 2131165313;
        public static int bg_location_box = 2131165312;
        public static int bg_connect_toggle_on = 2131165307;
        public static int lang_ka = 2131165365;
        public static int bg_tv_focusable = 2131165315;
        public static int bg_screen = 2131165314;
        public static int bg_language_button = 2131165310;
        public static int bg_dialog_surface = 2131165308;
        public static int ic_arrow_back = 2131165334;
        public static int bg_connect_toggle_off = 2131165306;
        public static int focus_fill_oval = 2131165333;
        public static int bg_app_screen = 2131165305;
        public static int focus_fill = 2131165332;
        public static int ic_menu_bars = 2131165352;
        public static int ic_launcher_foreground = 2131165347;
        public static int ic_launcher_foreground_inset = 2131165348;
        public static int bg_dropdown_popup = 2131165309;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_auth = 2131427356;
        public static int activity_balance = 2131427357;
        public static int activity_download_phone = 2131427358;
        public static int activity_email_verify = 2131427359;
        public static int activity_home = 2131427360;
        public static int activity_invite = 2131427361;
        public static int activity_password_reset = 2131427362;
        public static int activity_payment = 2131427363;
        public static int activity_plans = 2131427364;
        public static int activity_promo = 2131427365;
        public static int activity_renew = 2131427366;
        public static int activity_settings = 2131427367;
        public static int activity_splash = 2131427368;
        public static int dialog_language_picker = 2131427387;
        public static int dialog_support_options = 2131427388;
        public static int item_dropdown_menu = 2131427391;
        public static int item_language_option = 2131427392;
    }

    public static final class menu {
        private menu() {
        }

        public static int home_menu = 2131558400;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
    }

    public static final class string {
        private string() {
        }

        public static int email_verify_confirm = 2131755078;
        public static int download_phone_apk_url = 2131755070;
        public static int renew_balance_label = 2131755274;
        public static int password_reset_done = 2131755234;
        public static int start_screen_hint_logged_in = 2131755295;
        public static int update_notif_title = 2131755308;
        public static int settings = 2131755280;
        public static int widget_ping_label = 2131755322;
        public static int language_select_title = 2131755114;
        public static int plan_1m = 2131755253;
        public static int app_name = 2131755036;
        public static int server_connection_error = 2131755279;
        public static int widget_minute_few = 2131755318;
        public static int invite_share_message_with_discount = 2131755103;
        public static int withdraw_destination_crypto_hint = 2131755334;
        public static int promo_menu = 2131755264;
        public static int widget_hour_many = 2131755314;
        public static int widget_not_connected = 2131755321;
        public static int widget_minute_many = 2131755319;
        public static int withdraw_method = 2131755340;
        public static int login_to_use = 2131755123;
        public static int toggle_on = 2131755306;
        public static int pay = 2131755246;
        public static int lifetime_active = 2131755117;
        public static int support_telegram = 2131755301;
        public static int back = 2131755038;
        public static int promo_code_hint = 2131755261;
        public static int withdraw_bank = 2131755328;
        public static int password_reset_submit = 2131755239;
        public static int email_verify_hint = 2131755080;
        public static int widget_remaining_prefix = 2131755323;
        public static int test_access_enabled = 2131755303;
        public static int invite_send = 2131755099;
        public static int plan_test_hour = 2131755257;
        public static int renew = 2131755273;
        public static int copied = 2131755064;
        public static int menu = 2131755163;
        public static int invite_share_failed = 2131755101;
        public static int invite_share_message_no_discount = 2131755102;
        public static int promo_continue_btn = 2131755263;
        public static int withdraw_method_crypto = 2131755342;
        public static int continue_action = 2131755062;
        public static int password_reset_code_sent = 2131755232;
        public static int connected = 2131755061;
        public static int password_reset_mismatch = 2131755236;
        public static int default_notification_channel_id = 2131755067;
        public static int promo = 2131755258;
        public static int download_phone_site_label = 2131755073;
        public static int language_russian = 2131755113;
        public static int invite_stats_earned = 2131755104;
        public static int widget_hour_few = 2131755313;
        public static int withdraw_min_amount = 2131755344;
        public static int payment_check_now = 2131755247;
        public static int refresh_subscription = 2131755270;
        public static int withdraw_fill_required = 2131755337;
        public static int location_label = 2131755119;
        public static int use_balance = 2131755309;
        public static int promo_apply_btn = 2131755259;
        public static int invite_referral_rules_dynamic = 2131755098;
        public static int language_uzbek = 2131755116;
        public static int password_reset = 2131755229;
        public static int withdraw_balance_label = 2131755327;
        public static int logged_in_as = 2131755121;
        public static int payment_waiting_title = 2131755251;
        public static int withdraw_amount = 2131755325;
        public static int choose_plan = 2131755058;
        public static int withdraw_method_sbp = 2131755343;
        public static int download_phone_menu_item = 2131755072;
        public static int widget_hour_one = 2131755315;
        public static int payment_open_again = 2131755248;
        public static int withdraw_bank_required = 2131755329;
        public static int invite = 2131755097;
        public static int withdraw_phone_invalid = 2131755346;
        public static int password_reset_email_hint = 2131755235;
        public static int balance = 2131755040;
        public static int withdraw_submit = 2131755348;
        public static int widget_minute_one = 2131755320;
        public static int plan_3m = 2131755254;
        public static int disconnect = 2131755068;
        public static int payment_waiting_hint = 2131755250;
        public static int email_verify_confirmed = 2131755079;
        public static int no_subscription = 2131755227;
        public static int referral_rules_default = 2131755269;
        public static int subscription_updated = 2131755297;
        public static int download_phone_site_url = 2131755074;
        public static int login = 2131755122;
        public static int withdraw_destination_card_hint = 2131755333;
        public static int withdraw_created = 2131755331;
        public static int password_reset_code = 2131755230;
        public static int update_notif_desc = 2131755307;
        public static int support_site = 2131755300;
        public static int withdraw_method_card = 2131755341;
        public static int email_verify_skip = 2131755082;
        public static int language_armenian = 2131755107;
        public static int time_left = 2131755304;
        public static int invite_stats_invited = 2131755105;
        public static int promo_skip_btn = 2131755267;
        public static int payment_qr_hint = 2131755249;
        public static int promo_unavailable = 2131755268;
        public static int download_phone_title = 2131755075;
        public static int settings_title = 2131755290;
        public static int toggle_off = 2131755305;
        public static int back_to_plans = 2131755039;
        public static int promo_referral_hint = 2131755265;
        public static int widget_lifetime_word = 2131755316;
        public static int support_title = 2131755302;
        public static int withdraw_max_amount = 2131755339;
        public static int support = 2131755298;
        public static int location_reconnect_hint = 2131755120;
        public static int disconnected = 2131755069;
        public static int withdraw_title = 2131755349;
        public static int promo_referral_hint_hours = 2131755266;
        public static int copy = 2131755065;
        public static int error_generic = 2131755086;
        public static int buy_subscription = 2131755047;
        public static int email_verify_title = 2131755084;
        public static int language_button_desc = 2131755108;
        public static int withdraw_hold_hint = 2131755338;
        public static int email_verify_resend = 2131755081;
        public static int invite_share_chooser = 2131755100;
        public static int withdraw_cardholder = 2131755330;
        public static int logout = 2131755124;
        public static int plan_lifetime = 2131755256;
        public static int withdraw_destination_sbp_hint = 2131755335;
        public static int language_georgian = 2131755110;
        public static int promo_apply_title = 2131755260;
        public static int withdraw_destination = 2131755332;
        public static int your_promo = 2131755351;
        public static int plan_6m = 2131755255;
        public static int no_account = 2131755226;
        public static int support_open_failed = 2131755299;
        public static int widget_day_many = 2131755311;
        public static int withdraw_amount_invalid = 2131755326;
        public static int widget_subscription_label = 2131755324;
        public static int connect = 2131755060;
        public static int withdraw_unavailable = 2131755350;
        public static int password = 2131755228;
        public static int continue_btn = 2131755063;
        public static int language_kyrgyz = 2131755112;
        public static int withdraw_receive_value = 2131755347;
        public static int withdraw_fee_value = 2131755336;
        public static int location_item_fallback = 2131755118;
        public static int language_english = 2131755109;
        public static int widget_location_label = 2131755317;
        public static int password_reset_too_short = 2131755240;
        public static int language_tajik = 2131755115;
        public static int promo_code_required = 2131755262;
        public static int language_kazakh = 2131755111;
        public static int password_reset_code_hint = 2131755231;
        public static int password_reset_new_hint = 2131755238;
        public static int password_reset_confirm = 2131755233;
        public static int register = 2131755271;
        public static int widget_day_few = 2131755310;
        public static int email_verify_skip_toast = 2131755083;
        public static int email_verify_code = 2131755077;
        public static int widget_day_one = 2131755312;
        public static int email = 2131755076;
        public static int download_phone_hint = 2131755071;
        public static int have_account = 2131755094;
        public static int password_reset_new = 2131755237;
        public static int plan_12m = 2131755252;
        public static int register_to_use = 2131755272;
        public static int settings_country_code = 2131755281;
        public static int settings_email = 2131755282;
        public static int settings_email_unverified = 2131755283;
        public static int settings_email_verified = 2131755284;
        public static int settings_phone = 2131755285;
        public static int settings_phone_hint = 2131755286;
        public static int settings_phone_invalid = 2131755287;
        public static int settings_phone_save = 2131755288;
        public static int settings_phone_saved = 2131755289;
        public static int settings_verify_email = 2131755291;
        public static int start_screen_hint = 2131755294;
        public static int withdraw_network = 2131755345;
    }

    public static final class id {
        private id() {
        }

        public static int action_invite = 2131230784;
        public static int use_balance = 2131231296;
        public static int amount_input = 2131230803;
        public static int action_download_phone = 2131230782;
        public static int amount_input_layout = 2131230804;
        public static int action_renew = 2131230792;
        public static int action_balance = 2131230771;
        public static int language_btn = 2131230993;
        public static int action_logout = 2131230785;
        public static int action_promo = 2131230791;
        public static int action_settings = 2131230793;
        public static int apply_btn = 2131230809;
        public static int back = 2131230817;
        public static int back_btn = 2131230818;
        public static int balance = 2131230819;
        public static int balance_value = 2131230820;
        public static int bank_input = 2131230821;
        public static int bank_input_layout = 2131230822;
        public static int cardholder_input = 2131230843;
        public static int cardholder_input_layout = 2131230844;
        public static int check_now_btn = 2131230854;
        public static int code = 2131230864;
        public static int confirm_btn = 2131230867;
        public static int connect_btn = 2131230869;
        public static int continue_btn = 2131230875;
        public static int country_input = 2131230880;
        public static int country_input_layout = 2131230881;
        public static int destination_input = 2131230899;
        public static int destination_input_layout = 2131230900;
        public static int email = 2131230926;
        public static int email_status = 2131230927;
        public static int email_value = 2131230928;
        public static int fee_text = 2131230939;
        public static int forgot_btn = 2131230953;
        public static int hint = 2131230968;
        public static int lang_flag = 2131230990;
        public static int lang_selected = 2131230991;
        public static int lang_title = 2131230992;
        public static int language_close_btn = 2131230994;
        public static int language_list = 2131230995;
        public static int language_title = 2131230996;
        public static int loading = 2131231006;
        public static int location_box = 2131231007;
        public static int location_display = 2131231008;
        public static int location_label = 2131231009;
        public static int location_pick_btn = 2131231010;
        public static int location_row = 2131231011;
        public static int menu_btn = 2131231038;
        public static int method_input = 2131231040;
        public static int method_input_layout = 2131231041;
        public static int min_amount = 2131231043;
        public static int network_input = 2131231083;
        public static int network_input_layout = 2131231084;
        public static int password = 2131231122;
        public static int password_confirm = 2131231123;
        public static int phone_input = 2131231129;
        public static int phone_input_layout = 2131231130;
        public static int plans_container = 2131231132;
        public static int power_btn = 2131231135;
        public static int promo = 2131231139;
        public static int qr_hint = 2131231140;
        public static int qr_image = 2131231141;
        public static int receive_text = 2131231144;
        public static int referral_rules = 2131231146;
        public static int refresh_btn = 2131231147;
        public static int reopen_payment_btn = 2131231148;
        public static int resend_btn = 2131231150;
        public static int save_phone_btn = 2131231160;
        public static int screen_title = 2131231164;
        public static int skip_btn = 2131231191;
        public static int start_hint = 2131231216;
        public static int stats = 2131231219;
        public static int status = 2131231220;
        public static int step_code = 2131231221;
        public static int step_email = 2131231222;
        public static int step_password = 2131231223;
        public static int submit = 2131231227;
        public static int submit_btn = 2131231229;
        public static int subtitle = 2131231230;
        public static int support_btn = 2131231232;
        public static int support_close_btn = 2131231233;
        public static int support_site_btn = 2131231234;
        public static int support_telegram_btn = 2131231235;
        public static int support_title = 2131231236;
        public static int switch_btn = 2131231237;
        public static int time_left = 2131231269;
        public static int time_left_label = 2131231270;
        public static int title = 2131231271;
        public static int title_brand = 2131231273;
        public static int top_controls = 2131231278;
        public static int verify_email_btn = 2131231297;
        public static int waiting_panel = 2131231307;
        public static int web = 2131231308;
    }

    public static final class style {
        private style() {
        }

        public static int AccentButton = 2131820544;
        public static int FuchsiaOutlineButton = 2131820842;
        public static int GhostButton = 2131820843;
        public static int TextAppearance_ConnectVPN_PopupMenuItem = 2131821010;
        public static int ThemeOverlay_ConnectVPN_AlertDialog = 2131821197;
        public static int Theme_ConnectVPN = 2131821100;
        public static int Theme_ConnectVPN_Splash = 2131821101;
        public static int Widget_ConnectVPN_PopupMenu = 2131821378;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 2131951616;
    }

}
