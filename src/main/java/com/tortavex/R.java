package com.tortavex;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int black = 2131034145;
        public static int contrast_dark = 2131034169;
        public static int contrast_light = 2131034170;
        public static int hsf_bg = 2131034219;
        public static int hsf_blue = 2131034220;
        public static int hsf_blue_light = 2131034221;
        public static int hsf_card = 2131034222;
        public static int hsf_card_border = 2131034223;
        public static int hsf_green = 2131034224;
        public static int hsf_input = 2131034225;
        public static int hsf_mixer = 2131034226;
        public static int hsf_red = 2131034227;
        public static int hsf_text = 2131034228;
        public static int hsf_text_muted = 2131034229;
        public static int hsf_text_soft = 2131034230;
        public static int ic_launcher_background = 2131034231;
        public static int primary_dark = 2131034721;
        public static int primary_medium = 2131034726;
        public static int white = 2131034745;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int bg_archive_player = 2131165299;
        public static int bg_badge_blue = 2131165300;
        public static int bg_badge_gray = 2131165301;
        public static int bg_badge_red = 2131165302;
        public static int bg_button_blue = 2131165303;
        public static int bg_button_gray = 2131165304;
        public static int bg_button_red = 2131165305;
        public static int bg_card_dark = 2131165306;
        public static int bg_info_circle = 2131165307;
        public static int bg_input_dark = 2131165308;
        public static int bg_mini_mixer = 2131165309;
        public static int bg_reaction_count = 2131165310;
        public static int bg_reaction_selected_check = 2131165311;
        public static int bg_rss_item = 2131165312;
        public static int bg_sponsor_servpro = 2131165313;
        public static int bg_stream_card_active = 2131165314;
        public static int bg_tab_active = 2131165315;
        public static int bg_tab_inactive = 2131165316;
        public static int codes_active_transparent = 2131165325;
        public static int codes_inactive_transparent = 2131165326;
        public static int headlines_active_transparent = 2131165353;
        public static int headlines_inactive_transparent = 2131165354;
        public static int ic_phone_blue = 2131165365;
        public static int ic_pushpin = 2131165366;
        public static int ic_volume_blue = 2131165367;
        public static int info = 2131165368;
        public static int logo = 2131165369;
        public static int logo_512x512 = 2131165370;
        public static int map_active_transparent = 2131165379;
        public static int map_inactive_transparent = 2131165380;
        public static int more_vert = 2131165391;
        public static int nav_codes_active = 2131165429;
        public static int nav_codes_inactive = 2131165430;
        public static int nav_headlines_active = 2131165431;
        public static int nav_headlines_inactive = 2131165432;
        public static int nav_map_active = 2131165433;
        public static int nav_map_inactive = 2131165434;
        public static int nav_scanners_active = 2131165435;
        public static int nav_scanners_inactive = 2131165436;
        public static int nav_settings_active = 2131165437;
        public static int nav_settings_inactive = 2131165438;
        public static int radio = 2131165453;
        public static int refresh = 2131165454;
        public static int scanners_active_transparent = 2131165455;
        public static int scanners_inactive_transparent = 2131165456;
        public static int settings = 2131165457;
        public static int settings_active_transparent = 2131165458;
        public static int settings_inactive_transparent = 2131165459;
        public static int splash_transparent_icon = 2131165460;
        public static int warning = 2131165464;
    }

    public static final class id {
        private id() {
        }

        public static int arrestsCard = 2131230804;
        public static int arrestsPlaceholder = 2131230805;
        public static int articleBackButton = 2131230806;
        public static int articleLoadingOverlay = 2131230807;
        public static int articleLoadingSpinner = 2131230808;
        public static int articleLoadingText = 2131230809;
        public static int articlePinButton = 2131230810;
        public static int articlePostedDate = 2131230811;
        public static int articleProgress = 2131230812;
        public static int articleRefreshButton = 2131230813;
        public static int articleRoot = 2131230814;
        public static int articleSponsorBannerImage = 2131230815;
        public static int articleToolbar = 2131230816;
        public static int articleToolbarLogo = 2131230817;
        public static int articleWebContainer = 2131230818;
        public static int articleWebView = 2131230819;
        public static int contentContainer = 2131230865;
        public static int contentScroll = 2131230867;
        public static int contentSwipeRefresh = 2131230868;
        public static int continueButton = 2131230870;
        public static int createAccountLink = 2131230876;
        public static int dashboardRoot = 2131230882;
        public static int emailInput = 2131230918;
        public static int emailLabel = 2131230919;
        public static int failure_message = 2131230929;
        public static int failure_retry = 2131230930;
        public static int headerLogo = 2131230956;
        public static int headerSubtitle = 2131230957;
        public static int headerTitle = 2131230958;
        public static int headline = 2131230960;
        public static int headlineChipRow = 2131230961;
        public static int headlineChipScroll = 2131230962;
        public static int incidentsCard = 2131230977;
        public static int incidentsPlaceholder = 2131230978;
        public static int itemRecyclerView = 2131230985;
        public static int listen = 2131231000;
        public static int liveBadge = 2131231001;
        public static int loginCard = 2131231003;
        public static int loginFooter = 2131231004;
        public static int loginLogo = 2131231005;
        public static int loginRoot = 2131231006;
        public static int loginScroll = 2131231007;
        public static int loginSponsorLogoText = 2131231008;
        public static int loginSponsorStrip = 2131231009;
        public static int loginSubtitle = 2131231010;
        public static int loginTitle = 2131231011;
        public static int logo = 2131231012;
        public static int miniMixer = 2131231040;
        public static int miniMixerButton = 2131231041;
        public static int miniMixerText = 2131231042;
        public static int more = 2131231049;
        public static int popup_navigation_privacy_policy = 2131231112;
        public static int popup_navigation_terms_of_service = 2131231113;
        public static int progressBar = 2131231120;
        public static int reactionBar = 2131231125;
        public static int reactionDown = 2131231126;
        public static int reactionDownCount = 2131231127;
        public static int reactionDownSelected = 2131231128;
        public static int reactionHeart = 2131231129;
        public static int reactionHeartCount = 2131231130;
        public static int reactionHeartSelected = 2131231131;
        public static int reactionPrayers = 2131231132;
        public static int reactionPrayersCount = 2131231133;
        public static int reactionPrayersSelected = 2131231134;
        public static int reactionSad = 2131231135;
        public static int reactionSadCount = 2131231136;
        public static int reactionSadSelected = 2131231137;
        public static int reactionSmile = 2131231138;
        public static int reactionSmileCount = 2131231139;
        public static int reactionSmileSelected = 2131231140;
        public static int reactionUp = 2131231141;
        public static int reactionUpCount = 2131231142;
        public static int reactionUpSelected = 2131231143;
        public static int refresh = 2131231146;
        public static int sectionSubtitle = 2131231175;
        public static int sectionTitle = 2131231176;
        public static int settings = 2131231182;
        public static int settingsGear = 2131231183;
        public static int splashLogo = 2131231202;
        public static int splashRoot = 2131231203;
        public static int splashTitle = 2131231204;
        public static int splashVersion = 2131231205;
        public static int sponsorBannerImage = 2131231208;
        public static int stickySectionHeader = 2131231223;
        public static int subheading = 2131231226;
        public static int swipeRefreshLayout = 2131231230;
        public static int tabCodes = 2131231232;
        public static int tabHeadlines = 2131231233;
        public static int tabMap = 2131231234;
        public static int tabRow = 2131231236;
        public static int tabScanners = 2131231237;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_article_viewer = 2131427356;
        public static int activity_dashboard = 2131427357;
        public static int activity_login = 2131427358;
        public static int activity_main = 2131427359;
        public static int activity_splash = 2131427360;
        public static int list_item = 2131427379;
    }

    public static final class menu {
        private menu() {
        }

        public static int main = 2131558400;
        public static int popup = 2131558401;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;
    }

    public static final class raw {
        private raw() {
        }

        public static int the_tones = 2131755009;
        public static int tones = 2131755010;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131820572;
        public static int default_web_client_id = 2131820603;
        public static int failed_to_load_feed = 2131820610;
        public static int gcm_defaultSenderId = 2131820612;
        public static int google_api_key = 2131820613;
        public static int google_app_id = 2131820614;
        public static int google_crash_reporting_api_key = 2131820615;
        public static int google_storage_bucket = 2131820616;
        public static int listen = 2131820620;
        public static int notification_all_channel_description = 2131820711;
        public static int notification_all_channel_name = 2131820712;
        public static int notification_arrest_channel_description = 2131820713;
        public static int notification_arrest_channel_name = 2131820714;
        public static int notification_priority_channel_description = 2131820715;
        public static int notification_priority_channel_name = 2131820716;
        public static int notification_toneout_channel_description = 2131820717;
        public static int notification_toneout_channel_name = 2131820718;
        public static int notifications = 2131820719;
        public static int notify_all_incidents = 2131820720;
        public static int notify_all_summary = 2131820721;
        public static int notify_arrest_incidents = 2131820722;
        public static int notify_arrest_summary = 2131820723;
        public static int notify_priority_incidents = 2131820724;
        public static int notify_priority_summary = 2131820725;
        public static int notify_toneouts = 2131820726;
        public static int privacy_policy = 2131820733;
        public static int project_id = 2131820734;
        public static int refresh = 2131820735;
        public static int retry = 2131820736;
        public static int section_headlines = 2131820738;
        public static int show_arrest_reports = 2131820739;
        public static int show_toneouts = 2131820740;
        public static int terms_of_service = 2131820743;
        public static int title_settings = 2131820744;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_Havasu = 2131886625;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int file_paths = 2132017154;
        public static int preferences = 2132017155;
    }
}
