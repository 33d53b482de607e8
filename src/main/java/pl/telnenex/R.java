package pl.telnenex;

public final class R {
    private R() {
    }

    public static final class array {
        public static int speech_general = 0x7f030000;
        public static int speech_other_winner = 0x7f030001;
        public static int speech_own_win = 0x7f030002;
        public static int voice_numbers = 0x7f030003;

        private array() {
        }
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f080075;

        private drawable() {
        }
    }

    public static final class raw {
        public static int beep = 0x7f0d0000;

        private raw() {
        }
    }

    public static final class string {
        public static int activity = 0x7f0e001b;
        public static int activity_help = 0x7f0e001c;
        public static int ad_privacy_choices = 0x7f0e001d;
        public static int add_player = 0x7f0e001e;
        public static int ads_and_purchase = 0x7f0e001f;
        public static int ads_family_mode = 0x7f0e0020;
        public static int ads_removed = 0x7f0e0021;
        public static int ads_round_breaks = 0x7f0e0022;
        public static int ads_same_features = 0x7f0e0023;
        public static int after_expiry = 0x7f0e0024;
        public static int angle_help = 0x7f0e0026;
        public static int app_name = 0x7f0e0027;
        public static int apply = 0x7f0e0028;
        public static int archived_player = 0x7f0e0029;
        public static int archived_short = 0x7f0e002a;
        public static int audience_adults = 0x7f0e002b;
        public static int audience_later = 0x7f0e002c;
        public static int audience_mixed = 0x7f0e002d;
        public static int average = 0x7f0e002f;
        public static int back_game = 0x7f0e0030;
        public static int back_game_caps = 0x7f0e0031;
        public static int beep_five = 0x7f0e0032;
        public static int beep_help = 0x7f0e0033;
        public static int beep_zero = 0x7f0e0034;
        public static int blink = 0x7f0e0035;
        public static int buy_once_price = 0x7f0e0036;
        public static int calculated = 0x7f0e0037;
        public static int cancel = 0x7f0e003f;
        public static int cancel_edit = 0x7f0e0040;
        public static int choose_sound = 0x7f0e0041;
        public static int choose_winner = 0x7f0e0042;
        public static int choose_winner_button = 0x7f0e0043;
        public static int clear_history = 0x7f0e0044;
        public static int clear_history_body = 0x7f0e0045;
        public static int clock_description = 0x7f0e0046;
        public static int close_scores = 0x7f0e0048;
        public static int color_description = 0x7f0e004a;
        public static int complete_scores = 0x7f0e005d;
        public static int confirm = 0x7f0e005e;
        public static int confirmed = 0x7f0e005f;
        public static int current_match = 0x7f0e0061;
        public static int current_match_caps = 0x7f0e0062;
        public static int custom_seconds = 0x7f0e0063;
        public static int custom_sound_failed = 0x7f0e0064;
        public static int custom_sound_help = 0x7f0e0065;
        public static int default_four = 0x7f0e0067;
        public static int default_sound = 0x7f0e0069;
        public static int details_title = 0x7f0e006a;
        public static int distribute = 0x7f0e006b;
        public static int done = 0x7f0e006c;
        public static int drag_hint = 0x7f0e006d;
        public static int duplicate_number = 0x7f0e006f;
        public static int duration_help = 0x7f0e0070;
        public static int edit_players = 0x7f0e0071;
        public static int edit_round = 0x7f0e0072;
        public static int edit_scores = 0x7f0e0073;
        public static int end = 0x7f0e0074;
        public static int end_match_body = 0x7f0e0075;
        public static int end_match_caps = 0x7f0e0076;
        public static int end_match_title = 0x7f0e0077;
        public static int ended_match = 0x7f0e0078;
        public static int expired_hint = 0x7f0e0079;
        public static int invalid_angle = 0x7f0e007f;
        public static int invalid_number = 0x7f0e0080;
        public static int invalid_players = 0x7f0e0081;
        public static int invalid_rack = 0x7f0e0082;
        public static int invalid_seconds = 0x7f0e0083;
        public static int keep_screen = 0x7f0e0084;
        public static int language = 0x7f0e0085;
        public static int leaders = 0x7f0e0086;
        public static int loading = 0x7f0e0087;
        public static int local_data = 0x7f0e0088;
        public static int match_result = 0x7f0e00c2;
        public static int missing_score = 0x7f0e00c4;
        public static int new_match = 0x7f0e00c9;
        public static int new_match_body = 0x7f0e00ca;
        public static int new_match_caps = 0x7f0e00cb;
        public static int new_match_title = 0x7f0e00cc;
        public static int next_round = 0x7f0e00cd;
        public static int next_score = 0x7f0e00ce;
        public static int no_blink = 0x7f0e00cf;
        public static int no_rounds = 0x7f0e00d0;
        public static int open_round = 0x7f0e00dd;
        public static int pause = 0x7f0e00de;
        public static int paused_hint = 0x7f0e00df;
        public static int player = 0x7f0e00e0;
        public static int player_angle = 0x7f0e00e1;
        public static int player_caps = 0x7f0e00e2;
        public static int player_color = 0x7f0e00e3;
        public static int player_details = 0x7f0e00e4;
        public static int player_label = 0x7f0e00e5;
        public static int player_name = 0x7f0e00e6;
        public static int player_number = 0x7f0e00e7;
        public static int player_setup = 0x7f0e00e8;
        public static int players_short = 0x7f0e00e9;
        public static int preview_sound = 0x7f0e00ea;
        public static int privacy_policy = 0x7f0e00eb;
        public static int pulse = 0x7f0e00ec;
        public static int purchase_check_failed = 0x7f0e00ed;
        public static int purchase_pending = 0x7f0e00ee;
        public static int rack_help = 0x7f0e00ef;
        public static int rack_title = 0x7f0e00f0;
        public static int rack_total = 0x7f0e00f1;
        public static int read_failed = 0x7f0e00f4;
        public static int ready_hint = 0x7f0e00f5;
        public static int remove = 0x7f0e00f6;
        public static int remove_ads = 0x7f0e00f7;
        public static int remove_ads_body = 0x7f0e00f8;
        public static int remove_ads_price = 0x7f0e00f9;
        public static int replace_body = 0x7f0e00fa;
        public static int replace_title = 0x7f0e00fb;
        public static int reset_turn = 0x7f0e00fc;
        public static int restore_purchase = 0x7f0e00fd;
        public static int resume = 0x7f0e00fe;
        public static int round_count = 0x7f0e00ff;
        public static int round_history = 0x7f0e0100;
        public static int round_saved = 0x7f0e0101;
        public static int round_scores = 0x7f0e0102;
        public static int round_table = 0x7f0e0103;
        public static int round_winner = 0x7f0e0104;
        public static int running_hint = 0x7f0e0105;
        public static int save = 0x7f0e010d;
        public static int save_failed = 0x7f0e010e;
        public static int save_round = 0x7f0e010f;
        public static int saving = 0x7f0e0110;
        public static int scan_apply = 0x7f0e0111;
        public static int scan_replace = 0x7f0e0112;
        public static int score_hint = 0x7f0e0113;
        public static int scoring_caps = 0x7f0e0114;
        public static int seat_description = 0x7f0e0116;
        public static int seconds = 0x7f0e0117;
        public static int settings = 0x7f0e0119;
        public static int share_failed = 0x7f0e011a;
        public static int share_image = 0x7f0e011b;
        public static int share_statistics = 0x7f0e011c;
        public static int share_text = 0x7f0e011d;
        public static int shop_unavailable = 0x7f0e011e;
        public static int show_player_numbers = 0x7f0e011f;
        public static int sound = 0x7f0e0121;
        public static int sound_off = 0x7f0e0122;
        public static int sound_on = 0x7f0e0123;
        public static int sound_unavailable = 0x7f0e0124;
        public static int speech_cadence_help = 0x7f0e0125;
        public static int speech_help = 0x7f0e0126;
        public static int speech_name = 0x7f0e0127;
        public static int speech_off = 0x7f0e0128;
        public static int speech_player = 0x7f0e0129;
        public static int speech_preview = 0x7f0e012a;
        public static int speech_settings = 0x7f0e012b;
        public static int speech_title = 0x7f0e012c;
        public static int speech_unavailable = 0x7f0e012d;
        public static int speech_varied = 0x7f0e012e;
        public static int start = 0x7f0e012f;
        public static int start_new_match = 0x7f0e0130;
        public static int statistics = 0x7f0e0134;
        public static int statistics_caps = 0x7f0e0135;
        public static int system_picker_unavailable = 0x7f0e0138;
        public static int system_sound = 0x7f0e0139;
        public static int table_audience = 0x7f0e013b;
        public static int table_audience_body = 0x7f0e013c;
        public static int tap_turn = 0x7f0e013d;
        public static int total = 0x7f0e0141;
        public static int turn_limit = 0x7f0e0142;
        public static int type_number = 0x7f0e0143;
        public static int vibration = 0x7f0e0144;
        public static int vibration_off = 0x7f0e0145;
        public static int vibration_on = 0x7f0e0146;
        public static int voice_batch_help = 0x7f0e0147;
        public static int voice_edit = 0x7f0e0148;
        public static int voice_help = 0x7f0e0149;
        public static int voice_ignored = 0x7f0e014a;
        public static int voice_invalid = 0x7f0e014b;
        public static int voice_language = 0x7f0e014c;
        public static int voice_listen = 0x7f0e014d;
        public static int voice_listening = 0x7f0e014e;
        public static int voice_network = 0x7f0e014f;
        public static int voice_no_match = 0x7f0e0150;
        public static int voice_permission = 0x7f0e0151;
        public static int voice_settings = 0x7f0e0152;
        public static int voice_stop = 0x7f0e0153;
        public static int voice_title = 0x7f0e0154;
        public static int voice_unavailable = 0x7f0e0155;
        public static int voice_wait = 0x7f0e0156;
        public static int winner = 0x7f0e0158;
        public static int winner_starts = 0x7f0e0159;
        public static int wins = 0x7f0e015a;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_TelneNex = 0x7f0f0110;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f110000;
        public static int data_extraction_rules = 0x7f110002;
        public static int locales_config = 0x7f110004;
        public static int share_paths = 0x7f110005;

        private xml() {
        }
    }
}
