package com.velvirio.pangrenovado;

public final class R {

    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int black = 0x7f020002;
        public static int purple_200 = 0x7f020007;
        public static int purple_500 = 0x7f020008;
        public static int purple_700 = 0x7f020009;
        public static int teal_200 = 0x7f02000a;
        public static int teal_700 = 0x7f02000b;
        public static int white = 0x7f02000e;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 0x7f040006;
        public static int ic_launcher_foreground = 0x7f040007;
        public static int ic_launcher_foreground_asset = 0x7f040008;
        public static int menu_background = 0x7f040009;
        public static int menu_badge = 0x7f04000a;
        public static int menu_button_primary = 0x7f04000b;
        public static int menu_level_locked = 0x7f04000c;
        public static int menu_level_selected = 0x7f04000d;
        public static int menu_level_unlocked = 0x7f04000e;
        public static int menu_panel = 0x7f04000f;
        public static int player_base_explorer = 0x7f04001d;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f090001;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_PangRenovado = 0x7f0a000a;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 0x7f0c0000;
        public static int data_extraction_rules = 0x7f0c0001;
    }
}
