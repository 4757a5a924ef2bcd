package app.favoriteplaces;

public final class R {

    private R() {
    }

    public static final class string {
        public static int about = 0x7f0a0000;
        public static int about_tagline = 0x7f0a0001;
        public static int add = 0x7f0a0002;
        public static int allow_ask = 0x7f0a0003;
        public static int allow_button = 0x7f0a0004;
        public static int allow_failed = 0x7f0a0005;
        public static int allow_go = 0x7f0a0006;
        public static int allow_note = 0x7f0a0007;
        public static int already_there = 0x7f0a0008;
        public static int app_name = 0x7f0a000a;
        public static int apps_no_list = 0x7f0a000b;
        public static int apps_offline = 0x7f0a000c;
        public static int apps_reading = 0x7f0a000d;
        public static int apps_status = 0x7f0a000e;
        public static int bad_address = 0x7f0a000f;
        public static int br_ask = 0x7f0a0010;
        public static int br_default = 0x7f0a0011;
        public static int br_firefox = 0x7f0a0012;
        public static int cancel = 0x7f0a001a;
        public static int close = 0x7f0a001b;
        public static int contact_email = 0x7f0a001c;
        public static int copied = 0x7f0a001d;
        public static int delete = 0x7f0a001e;
        public static int delete_ask = 0x7f0a001f;
        public static int dl_delete = 0x7f0a0020;
        public static int dl_no_files = 0x7f0a0021;
        public static int dl_none = 0x7f0a0022;
        public static int dl_note = 0x7f0a0023;
        public static int dl_open = 0x7f0a0024;
        public static int dl_open_left = 0x7f0a0025;
        public static int dl_state_deleted = 0x7f0a0026;
        public static int dl_state_gone = 0x7f0a0027;
        public static int dl_state_installed = 0x7f0a0028;
        public static int dl_state_kept = 0x7f0a0029;
        public static int dl_title = 0x7f0a002a;
        public static int drive_folder = 0x7f0a002b;
        public static int ed_add = 0x7f0a002c;
        public static int ed_address = 0x7f0a002d;
        public static int ed_edit = 0x7f0a002e;
        public static int ed_fetch = 0x7f0a002f;
        public static int ed_kind = 0x7f0a0030;
        public static int ed_name = 0x7f0a0031;
        public static int ed_no_title = 0x7f0a0032;
        public static int ed_note = 0x7f0a0033;
        public static int ed_open_with = 0x7f0a0034;
        public static int ed_paste = 0x7f0a0035;
        public static int ed_paste_none = 0x7f0a0036;
        public static int ed_reading = 0x7f0a0037;
        public static int empty_add = 0x7f0a0038;
        public static int empty_starter = 0x7f0a0039;
        public static int empty_text = 0x7f0a003a;
        public static int empty_title = 0x7f0a003b;
        public static int err_cancelled = 0x7f0a003c;
        public static int err_install = 0x7f0a003d;
        public static int err_not_apk = 0x7f0a003e;
        public static int err_wrong_app = 0x7f0a003f;
        public static int export = 0x7f0a0040;
        public static int export_copied = 0x7f0a0041;
        public static int export_subject = 0x7f0a0042;
        public static int filter_all = 0x7f0a0043;
        public static int filter_apps = 0x7f0a0044;
        public static int filter_drive = 0x7f0a0045;
        public static int filter_site = 0x7f0a0046;
        public static int filter_web = 0x7f0a0047;
        public static int firefox_found = 0x7f0a0048;
        public static int firefox_missing = 0x7f0a0049;
        public static int help = 0x7f0a004a;
        public static int help_text = 0x7f0a004b;
        public static int help_title = 0x7f0a004c;
        public static int import_ = 0x7f0a004d;
        public static int import_bad = 0x7f0a004e;
        public static int import_done = 0x7f0a004f;
        public static int import_file = 0x7f0a0050;
        public static int import_hint = 0x7f0a0051;
        public static int import_note = 0x7f0a0052;
        public static int install = 0x7f0a0053;
        public static int install_allowed = 0x7f0a0054;
        public static int install_failed = 0x7f0a0055;
        public static int install_not_allowed = 0x7f0a0056;
        public static int installed_ok = 0x7f0a0057;
        public static int m_copy = 0x7f0a0058;
        public static int m_delete = 0x7f0a0059;
        public static int m_down = 0x7f0a005a;
        public static int m_downloads = 0x7f0a005b;
        public static int m_edit = 0x7f0a005c;
        public static int m_open = 0x7f0a005d;
        public static int m_open_apps = 0x7f0a005e;
        public static int m_open_page = 0x7f0a005f;
        public static int m_open_with = 0x7f0a0060;
        public static int m_pin = 0x7f0a0061;
        public static int m_reinstall = 0x7f0a0062;
        public static int m_share = 0x7f0a0063;
        public static int m_top = 0x7f0a0064;
        public static int m_up = 0x7f0a0065;
        public static int more = 0x7f0a0066;
        public static int nothing_text = 0x7f0a0067;
        public static int nothing_title = 0x7f0a0068;
        public static int open = 0x7f0a0069;
        public static int open_failed = 0x7f0a006a;
        public static int open_fallback = 0x7f0a006b;
        public static int pin_unsupported = 0x7f0a006c;
        public static int places_count = 0x7f0a006d;
        public static int refresh = 0x7f0a006e;
        public static int save = 0x7f0a006f;
        public static int screen_auto = 0x7f0a0070;
        public static int screen_note = 0x7f0a0071;
        public static int screen_phone = 0x7f0a0072;
        public static int screen_tablet = 0x7f0a0073;
        public static int screen_title = 0x7f0a0074;
        public static int search_hint = 0x7f0a0075;
        public static int set_apps = 0x7f0a0076;
        public static int set_apps_note = 0x7f0a0077;
        public static int set_auto = 0x7f0a0078;
        public static int set_auto_note = 0x7f0a0079;
        public static int set_browser = 0x7f0a007a;
        public static int set_browser_note = 0x7f0a007b;
        public static int set_places = 0x7f0a007c;
        public static int set_places_note = 0x7f0a007d;
        public static int set_update_note = 0x7f0a007e;
        public static int set_update_title = 0x7f0a007f;
        public static int settings = 0x7f0a0080;
        public static int share_no_url = 0x7f0a0081;
        public static int shortcut_gone = 0x7f0a0082;
        public static int sort_az = 0x7f0a0083;
        public static int sort_manual = 0x7f0a0084;
        public static int sort_recent = 0x7f0a0085;
        public static int sort_title = 0x7f0a0086;
        public static int sort_used = 0x7f0a0087;
        public static int src_label = 0x7f0a0088;
        public static int src_original = 0x7f0a0089;
        public static int starter_added = 0x7f0a008a;
        public static int starter_none = 0x7f0a008b;
        public static int state_confirm = 0x7f0a008c;
        public static int state_current = 0x7f0a008d;
        public static int state_downloading = 0x7f0a008e;
        public static int state_installing = 0x7f0a008f;
        public static int state_not_installed = 0x7f0a0090;
        public static int state_update = 0x7f0a0091;
        public static int terms = 0x7f0a0093;
        public static int update = 0x7f0a0094;
        public static int web_browser = 0x7f0a0095;
        public static int web_confirm = 0x7f0a0096;
        public static int web_done = 0x7f0a0097;
        public static int web_downloading = 0x7f0a0098;
        public static int web_failed = 0x7f0a0099;
        public static int web_failed_install = 0x7f0a009a;
        public static int web_installing = 0x7f0a009b;
        public static int web_list = 0x7f0a009c;
        public static int with_ask = 0x7f0a009d;
        public static int with_auto = 0x7f0a009e;
        public static int with_default = 0x7f0a009f;
        public static int with_drive = 0x7f0a00a0;
        public static int with_firefox = 0x7f0a00a1;
        public static int with_inapp = 0x7f0a00a2;
        public static int with_title = 0x7f0a00a3;

        private string() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {
        }
    }

    public static final class drawable {
        public static int ic_add = 0x7f040000;
        public static int ic_apps = 0x7f040001;
        public static int ic_back_arrow = 0x7f040002;
        public static int ic_fg = 0x7f040009;
        public static int ic_folder = 0x7f04000a;
        public static int ic_link = 0x7f04000b;
        public static int ic_more = 0x7f04000c;
        public static int ic_refresh = 0x7f04000d;
        public static int ic_settings = 0x7f04000e;
        public static int ic_site = 0x7f04000f;
        public static int ic_sort = 0x7f040010;

        private drawable() {
        }
    }

    public static final class color {
        public static int ic_bg = 0x7f020004;

        private color() {
        }
    }

    public static final class plurals {
        public static int dl_delete_ask = 0x7f090000;
        public static int dl_deleted = 0x7f090001;
        public static int dl_files_left = 0x7f090002;
        public static int update_all = 0x7f090003;
        public static int updates_waiting = 0x7f090004;

        private plurals() {
        }
    }
}
