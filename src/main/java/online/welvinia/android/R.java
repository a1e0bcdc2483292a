package online.welvinia.android;

public final class R {
    private R() {
    }

    public static final class color {
        public static int accent = 2131099673;
        public static int accent_soft = 2131099676;
        public static int bg = 2131099683;
        public static int border = 2131099684;
        public static int danger = 2131099699;
        public static int elevated = 2131099742;
        public static int fg = 2131099752;
        public static int heart = 2131099755;
        public static int muted = 2131100412;
        public static int nav_item_color = 2131100413;
        public static int on_accent = 2131100417;
        public static int surface = 2131100432;
        public static int surface2 = 2131100433;
        public static int text = 2131100440;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_chip_active = 2131230841;
        public static int bg_chip_idle = 2131230842;
        public static int bg_hub_icon = 2131230843;
        public static int bg_pill_button = 2131230844;
        public static int bg_pill_input = 2131230845;
        public static int bg_play_circle = 2131230846;
        public static int bg_player_bar = 2131230847;
        public static int bg_progress_fill = 2131230848;
        public static int bg_progress_track = 2131230849;
        public static int bg_search_pill = 2131230850;
        public static int bg_track_ripple = 2131230851;
        public static int ic_back = 2131230947;
        public static int ic_chevron_right = 2131230954;
        public static int ic_cover_placeholder = 2131230957;
        public static int ic_heart_filled = 2131230958;
        public static int ic_heart_notif_off = 2131230959;
        public static int ic_heart_notif_on = 2131230960;
        public static int ic_heart_outline = 2131230961;
        public static int ic_hub_download = 2131230962;
        public static int ic_hub_heart = 2131230963;
        public static int ic_hub_history = 2131230964;
        public static int ic_lumi_logo = 2131230966;
        public static int ic_nav_admin = 2131230974;
        public static int ic_nav_home = 2131230975;
        public static int ic_nav_library = 2131230976;
        public static int ic_nav_search = 2131230977;
        public static int ic_notif_heart_off = 2131230978;
        public static int ic_notif_heart_on = 2131230979;
        public static int ic_notif_next = 2131230980;
        public static int ic_notif_pause = 2131230981;
        public static int ic_notif_play = 2131230982;
        public static int ic_notif_prev = 2131230983;
        public static int ic_pause_filled = 2131230984;
        public static int ic_play_filled = 2131230985;
        public static int ic_profile = 2131230986;
        public static int ic_settings = 2131230988;
        public static int ic_stat_lumi = 2131230989;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_logout = 2131361855;
        public static int artist = 2131361875;
        public static int backLabel = 2131361882;
        public static int bottomNav = 2131361890;
        public static int btnFav = 2131361895;
        public static int btnHeaderAction = 2131361896;
        public static int btnNext = 2131361897;
        public static int btnPlay = 2131361898;
        public static int btnPrev = 2131361899;
        public static int btnProfile = 2131361900;
        public static int btnSearch = 2131361901;
        public static int chipRow = 2131361918;
        public static int chipScroll = 2131361919;
        public static int codeInput = 2131361927;
        public static int cover = 2131361941;
        public static int emptyText = 2131361985;
        public static int errorText = 2131361991;
        public static int header = 2131362074;
        public static int headerSubtitle = 2131362075;
        public static int headerTitle = 2131362076;
        public static int hubIcon = 2131362084;
        public static int hubSubtitle = 2131362085;
        public static int hubTitle = 2131362086;
        public static int loginBtn = 2131362114;
        public static int miniPlayer = 2131362146;
        public static int miniProgress = 2131362147;
        public static int nav_admin = 2131362179;
        public static int nav_home = 2131362180;
        public static int nav_library = 2131362181;
        public static int nav_search = 2131362182;
        public static int notif_artist = 2131362198;
        public static int notif_cover = 2131362199;
        public static int notif_fav = 2131362200;
        public static int notif_next = 2131362201;
        public static int notif_play = 2131362202;
        public static int notif_prev = 2131362203;
        public static int notif_title = 2131362204;
        public static int nowArtist = 2131362208;
        public static int nowCover = 2131362209;
        public static int nowTitle = 2131362210;
        public static int progress = 2131362248;
        public static int searchInput = 2131362272;
        public static int sectionAction = 2131362283;
        public static int sectionTitle = 2131362284;
        public static int subtitle = 2131362327;
        public static int title = 2131362362;
        public static int topBlock = 2131362367;
        public static int trackList = 2131362370;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_login = 2131558428;
        public static int activity_main = 2131558429;
        public static int item_back_row = 2131558458;
        public static int item_hub = 2131558459;
        public static int item_playlist_tile = 2131558460;
        public static int item_section = 2131558461;
        public static int item_section_row = 2131558462;
        public static int item_track = 2131558463;
        public static int notif_lumi_media = 2131558524;
        public static int notif_lumi_media_dark = 2131558525;

        private layout() {
        }
    }

    public static final class menu {
        public static int bottom_nav = 2131689472;
        public static int main_menu = 2131689473;

        private menu() {
        }
    }

    public static final class string {
        public static int app_name = 2131820572;
        public static int empty_favorites = 2131820592;
        public static int error_generic = 2131820594;
        public static int login_action = 2131820671;
        public static int login_help = 2131820672;
        public static int login_hint = 2131820673;
        public static int login_title = 2131820674;
        public static int tab_favorites = 2131820793;
        public static int tab_home = 2131820794;
        public static int tab_new = 2131820795;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Lumi = 2131886668;
        public static int Widget_Lumi_Button = 2131886946;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2132017152;

        private xml() {
        }
    }
}
