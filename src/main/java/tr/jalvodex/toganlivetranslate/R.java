package tr.jalvodex.toganlivetranslate;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 2131492892;
        public static int dialog_settings = 2131492909;

        private layout() {}
    }

    public static final class id {
        public static int accountButton = 2131296304;
        public static int apiGuideButton = 2131296334;
        public static int apiKeyEdit = 2131296335;
        public static int apiKeyLayout = 2131296336;
        public static int apiModeRadio = 2131296337;
        public static int appAudioControlPanel = 2131296338;
        public static int appVersionLabel = 2131296339;
        public static int authModeGroup = 2131296343;
        public static int authStatus = 2131296344;
        public static int bottomDock = 2131296355;
        public static int clearButton = 2131296370;
        public static int contentScroll = 2131296381;
        public static int copyButton = 2131296384;
        public static int echoTargetCheck = 2131296420;
        public static int googleAccountText = 2131296457;
        public static int googleAuthPanel = 2131296458;
        public static int googleModeRadio = 2131296459;
        public static int googleSignInButton = 2131296460;
        public static int googleWebClientIdEdit = 2131296461;
        public static int googleWebClientIdLayout = 2131296462;
        public static int inputLevel = 2131296482;
        public static int languageChip = 2131296490;
        public static int languageDropdown = 2131296491;
        public static int languageLayout = 2131296492;
        public static int logText = 2131296503;
        public static int microphoneTestButton = 2131296530;
        public static int noiseGateSeek = 2131296573;
        public static int noiseGateValue = 2131296574;
        public static int outputLevel = 2131296597;
        public static int recordButton = 2131296618;
        public static int root = 2131296626;
        public static int sessionTimer = 2131296652;
        public static int settingsButton = 2131296653;
        public static int shareButton = 2131296654;
        public static int sourceDuckingSwitch = 2131296666;
        public static int sourceFollowButton = 2131296667;
        public static int sourceLanguageChip = 2131296668;
        public static int sourceModeDropdown = 2131296669;
        public static int sourceModeHint = 2131296670;
        public static int sourceText = 2131296671;
        public static int sourceTextScroll = 2131296672;
        public static int sourceVolumeSeek = 2131296673;
        public static int sourceVolumeValue = 2131296674;
        public static int startButton = 2131296687;
        public static int statusText = 2131296693;
        public static int targetLanguageChip = 2131296712;
        public static int tokenEndpointEdit = 2131296734;
        public static int tokenEndpointLayout = 2131296735;
        public static int translationFollowButton = 2131296749;
        public static int translationText = 2131296750;
        public static int translationTextScroll = 2131296751;
        public static int translationVolumeValue = 2131296752;
        public static int volumeSeek = 2131296767;

        private id() {}
    }

    public static final class string {
        public static int app_name = 2131689502;

        private string() {}
    }

    public static final class style {
        public static int Theme_ToganLiveTranslate = 2131755637;

        private style() {}
    }

    public static final class color {
        public static int accent_blue = 2131099673;
        public static int bg = 2131099682;
        public static int danger = 2131099709;
        public static int primary = 2131100414;
        public static int primary_dark = 2131100415;
        public static int primary_soft = 2131100420;
        public static int stroke = 2131100431;
        public static int stroke_soft = 2131100432;
        public static int success = 2131100433;
        public static int surface = 2131100434;
        public static int surface_alt = 2131100435;
        public static int surface_deep = 2131100436;
        public static int text_muted = 2131100443;
        public static int text_primary = 2131100444;
        public static int text_secondary = 2131100445;
        public static int transparent = 2131100448;
        public static int warning = 2131100449;

        private color() {}
    }

    public static final class drawable {
        public static int bg_bottom_dock = 2131230844;
        public static int bg_card = 2131230845;
        public static int bg_chip = 2131230846;
        public static int bg_control_panel = 2131230847;
        public static int bg_header = 2131230848;
        public static int bg_icon_button = 2131230849;
        public static int bg_live_chip = 2131230850;
        public static int bg_status = 2131230851;
        public static int bg_status_dot = 2131230852;
        public static int bg_text_panel = 2131230853;
        public static int bg_timer = 2131230854;
        public static int ic_app = 2131230891;
        public static int ic_copy_pro = 2131230901;
        public static int ic_play = 2131230910;
        public static int ic_record = 2131230911;
        public static int ic_settings_pro = 2131230913;
        public static int ic_share = 2131230914;
        public static int ic_stop = 2131230915;
        public static int togan_lingo_logo = 2131230990;

        private drawable() {}
    }

    public static final class xml {
        public static int file_paths = 2131886080;

        private xml() {}
    }
}
