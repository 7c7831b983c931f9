package com.evlevia.talesfromthedeep;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131034145;
        public static int mine_black = 2131034993;
        public static int mine_copper = 2131034994;
        public static int mine_cream = 2131034995;
        public static int mine_muted = 2131034996;
        public static int mine_surface = 2131034997;

        private color() {}
    }

    public static final class drawable {
        public static int chapter_one_control = 2131165313;
        public static int floez_bust = 2131165319;
        public static int grubenzwerg_patrol = 2131165320;
        public static int ic_launcher_background = 2131165333;
        public static int ic_launcher_foreground = 2131165334;
        public static int kobold_pair = 2131165348;
        public static int intro_cage_exit = 2131165344;
        public static int intro_cage_ride = 2131165345;
        public static int intro_preparation_clamp = 2131165346;
        public static int intro_preparation_tools = 2131165347;
        public static int kumpel_1_base = 2131165349;
        public static int launcher_mining_lamp = 2131165350;
        public static int menu_button_dark = 2131165431;
        public static int menu_button_gold = 2131165432;
        public static int menu_landscape = 2131165433;
        public static int menu_panel = 2131165434;
        public static int mine_background = 2131165435;
        public static int mine_cart = 2131165436;
        public static int no_high_heels_sign = 2131165476;
        public static int studio_background = 2131165490;
        public static int studio_logo = 2131165491;
        public static int title_mine_background = 2131165493;

        private drawable() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;

        private xml() {}
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int back_to_menu = 2131755038;
        public static int close = 2131755061;
        public static int continue_game = 2131755062;
        public static int game_over_message = 2131755068;
        public static int game_over_title = 2131755069;
        public static int game_subtitle = 2131755070;
        public static int game_title = 2131755071;
        public static int language_english = 2131755075;
        public static int language_german = 2131755076;
        public static int language_title = 2131755077;
        public static int level_complete_title = 2131755079;
        public static int level_complete_message = 2131755078;
        public static int menu_about = 2131755126;
        public static int menu_language = 2131755127;
        public static int menu_ranking = 2131755128;
        public static int menu_settings = 2131755129;
        public static int menu_share = 2131755130;
        public static int menu_start = 2131755131;
        public static int menu_tutorial = 2131755132;
        public static int opener_presents = 2131755207;
        public static int pause_message = 2131755213;
        public static int pause_title = 2131755214;
        public static int placeholder_message = 2131755215;
        public static int placeholder_title = 2131755216;
        public static int presents = 2131755217;
        public static int restart_level = 2131755218;
        public static int studio_logo_description = 2131755226;
        public static int tap_to_continue = 2131755227;

        private string() {}
    }

    public static final class style {
        public static int Base_Theme_TalesFromTheDeep = 2131820671;
        public static int MenuDarkButton = 2131820872;
        public static int MenuGoldButton = 2131820873;
        public static int Theme_TalesFromTheDeep = 2131821395;

        private style() {}
    }

    public static final class id {
        public static int buttonAbout = 2131230825;
        public static int buttonLanguage = 2131230826;
        public static int buttonRanking = 2131230828;
        public static int buttonSettings = 2131230829;
        public static int buttonShare = 2131230830;
        public static int buttonStart = 2131230831;
        public static int buttonTutorial = 2131230832;
        public static int main = 2131230982;
        public static int mainMenu = 2131230983;
        public static int menuLandscape = 2131231010;
        public static int menuSubtitle = 2131231011;
        public static int menuTitle = 2131231012;
        public static int openerStudio = 2131231092;
        public static int openerTitle = 2131231093;
        public static int skipHint = 2131231159;

        private id() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }

    public static final class raw {
        public static int intro_explosion = 2131689472;

        private raw() {}
    }
}
