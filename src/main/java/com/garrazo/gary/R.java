package com.garrazo.gary;

public final class R {

    public static final class color {
        public static int iconBackground = 0x7f060072;
        public static int splashprimary = 0x7f06031b;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f0800c0;
        public static int node_modules_emojimartnative_dist_assets_arrowback = 0x7f08011a;
        public static int node_modules_emojimartnative_dist_assets_arrowbackdark = 0x7f08011b;
        public static int node_modules_emojimartnative_dist_assets_clearicon = 0x7f08011c;
        public static int node_modules_emojimartnative_dist_assets_clearicondark = 0x7f08011d;
        public static int node_modules_emojimartnative_dist_assets_emojiicon = 0x7f08011e;
        public static int node_modules_reactnative_libraries_logbox_ui_logboximages_alerttriangle = 0x7f08011f;
        public static int node_modules_reactnative_libraries_logbox_ui_logboximages_chevronleft = 0x7f080120;
        public static int node_modules_reactnative_libraries_logbox_ui_logboximages_chevronright = 0x7f080121;
        public static int node_modules_reactnative_libraries_logbox_ui_logboximages_close = 0x7f080122;
        public static int node_modules_reactnative_libraries_logbox_ui_logboximages_loader = 0x7f080123;
        public static int node_modules_reactnativecalendars_src_calendar_img_next = 0x7f080124;
        public static int node_modules_reactnativecalendars_src_calendar_img_previous = 0x7f080125;
        public static int node_modules_reactnativecalendars_src_img_down = 0x7f080126;
        public static int node_modules_reactnativecalendars_src_img_up = 0x7f080127;
        public static int node_modules_reactnavigation_elements_src_assets_backicon = 0x7f080128;
        public static int node_modules_reactnavigation_elements_src_assets_backiconmask = 0x7f080129;
        public static int node_modules_rnmapbox_maps_src_assets_heading = 0x7f08012a;
        public static int rn_edit_text_material = 0x7f08013e;
        public static int splash_image = 0x7f08013f;
        public static int splashscreen = 0x7f080140;
        public static int src_assets_images_archietypowhite = 0x7f080141;
        public static int src_assets_images_floormapping_icons_accessible = 0x7f080142;
        public static int src_assets_images_floormapping_icons_elevator = 0x7f080143;
        public static int src_assets_images_floormapping_icons_emergencyexit = 0x7f080144;
        public static int src_assets_images_floormapping_icons_fireextinguisher = 0x7f080145;
        public static int src_assets_images_floormapping_icons_firstaidkit = 0x7f080146;
        public static int src_assets_images_floormapping_icons_kitchen = 0x7f080147;
        public static int src_assets_images_floormapping_icons_lockers = 0x7f080148;
        public static int src_assets_images_floormapping_icons_menrestroom = 0x7f080149;
        public static int src_assets_images_floormapping_icons_printer = 0x7f08014a;
        public static int src_assets_images_floormapping_icons_reception = 0x7f08014b;
        public static int src_assets_images_floormapping_icons_restroom = 0x7f08014c;
        public static int src_assets_images_floormapping_icons_sanitizationstation = 0x7f08014d;
        public static int src_assets_images_floormapping_icons_womenrestroom = 0x7f08014e;
        public static int src_assets_images_gary = 0x7f08014f;
        public static int src_assets_images_googlesignin = 0x7f080150;
        public static int src_assets_images_logo = 0x7f080151;
        public static int src_assets_images_microsoft365signin = 0x7f080152;
        public static int src_assets_images_oktasignin = 0x7f080153;
        public static int src_assets_images_oneloginsignin = 0x7f080154;
        public static int src_assets_images_providers_googlelogo = 0x7f080155;
        public static int src_assets_images_providers_microsoftlogo = 0x7f080156;
        public static int src_assets_images_providers_oktalogo = 0x7f080157;
        public static int src_assets_images_providers_oneloginlogo = 0x7f080158;
        public static int src_assets_images_receptionimage = 0x7f080159;

        private drawable() {
        }
    }

    public static final class integer {
        public static int react_native_dev_server_port = 0x7f0a0043;

        private integer() {
        }
    }

    public static final class layout {
        public static int launch_screen = 0x7f0c0036;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_foreground = 0x7f0f0000;
        public static int ic_launcher = 0x7f0f0001;
        public static int ic_launcher_foreground = 0x7f0f0002;
        public static int ic_launcher_round = 0x7f0f0003;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f12001e;
        public static int expo_runtime_version = 0x7f12006c;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f13000d;
        public static int SplashScreenTheme = 0x7f1301a5;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 0x7f150006;

        private xml() {
        }
    }

    private R() {
    }
}
