package aab.ru.foglamp;

public final class R {
  private R() {}

  public static final class array {
    private array() {}

    public static int mainscreen_gear_value = 0x7f030000;

    public static int settingscreen_akpp_position = 0x7f030001;

    public static int settingscreen_item_admin = 0x7f030002;

    public static int settingscreen_item_apk = 0x7f030003;

    public static int settingscreen_item_apk_extra = 0x7f030004;

    public static int settingscreen_item_expert_user = 0x7f030005;

    public static int settingscreen_item_foglamp = 0x7f030006;

    public static int settingscreen_item_support = 0x7f030007;

    public static int settingscreen_steeringWheelButtonClick = 0x7f030008;
  }

  public static final class color {
    private color() {}

    public static int black = 0x7f050002;

    public static int purple_200 = 0x7f050007;

    public static int purple_500 = 0x7f050008;

    public static int purple_700 = 0x7f050009;

    public static int teal_200 = 0x7f05000a;

    public static int teal_700 = 0x7f05000b;

    public static int white = 0x7f05000e;
  }

  public static final class drawable {
    private drawable() {}

    public static int baseline_add_24 = 0x7f07000e;

    public static int baseline_construction_24 = 0x7f07000f;

    public static int dark_light_mode = 0x7f070010;

    public static int dark_mode = 0x7f070011;

    public static int engine = 0x7f070012;

    public static int fog_lamp_admin = 0x7f070013;

    public static int fog_light_right = 0x7f070014;

    public static int foglamp_firmware = 0x7f070015;

    public static int folder_download = 0x7f070016;

    public static int front_fog_lamp = 0x7f070017;

    public static int ic_launcher_background = 0x7f07001e;

    public static int ic_launcher_foreground = 0x7f07001f;

    public static int light_mode = 0x7f070020;

    public static int outline_arrow_upward_alt_24 = 0x7f07002e;

    public static int outline_draft_24 = 0x7f07002f;

    public static int outline_folder_24 = 0x7f070030;

    public static int outline_home_24 = 0x7f070031;

    public static int outline_lightbulb_2_24 = 0x7f070032;

    public static int outline_news_24 = 0x7f070033;

    public static int outline_photo_24 = 0x7f070034;

    public static int outline_refresh_24 = 0x7f070035;

    public static int outline_sd_card_24 = 0x7f070036;

    public static int outline_wifi_24 = 0x7f070037;

    public static int rotate = 0x7f070038;

    public static int rotate_left = 0x7f070039;

    public static int rotate_right = 0x7f07003a;

    public static int rotation_locked = 0x7f07003b;

    public static int rule_settings_24 = 0x7f07003c;

    public static int steering_wheel = 0x7f07003d;

    public static int turn_slight_left = 0x7f07003e;

    public static int turn_slight_right = 0x7f07003f;

    public static int wheel = 0x7f070040;
  }

  public static final class font {
    private font() {}

    public static int digital_7 = 0x7f080000;

    public static int digital_7_italic = 0x7f080001;

    public static int digital_7_mono = 0x7f080002;

    public static int digital_7_mono_italic = 0x7f080003;

    public static int digitalreg = 0x7f080004;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;

    public static int ic_launcher_round = 0x7f0c0001;
  }

  public static final class raw {
    private raw() {}

    public static int license = 0x7f0d0000;

    public static int wificonfigstore = 0x7f0d0001;
  }

  public static final class string {
    private string() {}

    public static int access_denied = 0x7f0e0000;

    public static int agree = 0x7f0e0001;

    public static int app_build = 0x7f0e0005;

    public static int app_name = 0x7f0e0006;

    public static int app_name_debug = 0x7f0e0007;

    public static int app_name_default = 0x7f0e0008;

    public static int app_name_description = 0x7f0e0009;

    public static int application_not_found = 0x7f0e000a;

    public static int big_text = 0x7f0e000b;

    public static int blocked = 0x7f0e000c;

    public static int cancel = 0x7f0e0014;

    public static int close = 0x7f0e0015;

    public static int connected = 0x7f0e0018;

    public static int connected_search_device_config = 0x7f0e0019;

    public static int connecting = 0x7f0e001a;

    public static int contentDescriptionBack = 0x7f0e001b;

    public static int contentDescriptionLogo = 0x7f0e001c;

    public static int contentDescriptionMenu = 0x7f0e001d;

    public static int contentDescriptionRestartService = 0x7f0e001e;

    public static int contentDescriptionStopService = 0x7f0e001f;

    public static int contentDescriptionTakeScreenshot = 0x7f0e0020;

    public static int decline = 0x7f0e0021;

    public static int disconnected = 0x7f0e0024;

    public static int ecarx_error = 0x7f0e0026;

    public static int ecarx_start_ok = 0x7f0e0027;

    public static int edit = 0x7f0e0028;

    public static int error = 0x7f0e0029;

    public static int filemanager = 0x7f0e002a;

    public static int filemanager_android_root = 0x7f0e002b;

    public static int filemanager_downloads = 0x7f0e002c;

    public static int filemanager_photos = 0x7f0e002d;

    public static int init = 0x7f0e0030;

    public static int init_request = 0x7f0e0031;

    public static int init_start = 0x7f0e0032;

    public static int internet_not_available = 0x7f0e0033;

    public static int language_const = 0x7f0e0034;

    public static int mainscreen_info_free_status = 0x7f0e0077;

    public static int mainscreen_info_ipv4 = 0x7f0e0078;

    public static int mainscreen_info_mac = 0x7f0e0079;

    public static int mainscreen_info_serialnumber = 0x7f0e007a;

    public static int mainscreen_info_version = 0x7f0e007b;

    public static int mainscreen_info_wifi = 0x7f0e007c;

    public static int max_value = 0x7f0e007d;

    public static int menu = 0x7f0e007e;

    public static int menu_FogLamp = 0x7f0e007f;

    public static int menu_FogLampRestart = 0x7f0e0080;

    public static int menu_Service = 0x7f0e0081;

    public static int menu_ServiceRestart = 0x7f0e0082;

    public static int menu_ServiceStop = 0x7f0e0083;

    public static int menu_check_update = 0x7f0e0084;

    public static int menu_check_update_expanded = 0x7f0e0085;

    public static int menu_check_update_firmware = 0x7f0e0086;

    public static int menu_general_option = 0x7f0e0087;

    public static int menu_settings = 0x7f0e0088;

    public static int menu_settings_android = 0x7f0e0089;

    public static int menu_settings_android_expanded = 0x7f0e008a;

    public static int menu_settings_android_wifi = 0x7f0e008b;

    public static int menu_settings_engineering = 0x7f0e008c;

    public static int menu_settings_license_agreement = 0x7f0e008d;

    public static int menu_title = 0x7f0e008e;

    public static int min_value = 0x7f0e008f;

    public static int notification_settings_general = 0x7f0e0092;

    public static int ok = 0x7f0e0093;

    public static int permission_location = 0x7f0e0094;

    public static int permission_read_write = 0x7f0e0095;

    public static int permission_request = 0x7f0e0096;

    public static int remote_not_available = 0x7f0e0099;

    public static int request_turn_gps = 0x7f0e009a;

    public static int save = 0x7f0e009b;

    public static int screenshot_error = 0x7f0e009c;

    public static int screenshot_ok = 0x7f0e009d;

    public static int select = 0x7f0e009e;

    public static int select_file = 0x7f0e009f;

    public static int select_folder = 0x7f0e00a0;

    public static int settings = 0x7f0e00a2;

    public static int settings_ip_options = 0x7f0e00a3;

    public static int settings_mac = 0x7f0e00a4;

    public static int settings_password = 0x7f0e00a5;

    public static int settings_protect_hint = 0x7f0e00a6;

    public static int settings_serialnumber = 0x7f0e00a7;

    public static int settings_ssid = 0x7f0e00a8;

    public static int settings_version = 0x7f0e00a9;

    public static int settings_wizard = 0x7f0e00aa;

    public static int settings_wizard_connect_manual = 0x7f0e00ab;

    public static int settings_wizard_empty_ssid_password = 0x7f0e00ac;

    public static int settings_wizard_save = 0x7f0e00ad;

    public static int settings_wizard_saving_params = 0x7f0e00ae;

    public static int settings_wizard_search_connect = 0x7f0e00af;

    public static int settings_wizard_search_params = 0x7f0e00b0;

    public static int settings_wizard_shared_log = 0x7f0e00b1;

    public static int settings_wizard_ssid_password_save_error = 0x7f0e00b2;

    public static int settings_wizard_ssid_password_save_ok = 0x7f0e00b3;

    public static int settings_wizard_ssid_password_saving = 0x7f0e00b4;

    public static int settings_wizard_title_wifi = 0x7f0e00b5;

    public static int settingscreen_command_error = 0x7f0e00b6;

    public static int settingscreen_command_ok = 0x7f0e00b7;

    public static int settingscreen_engineering_menu_error_password = 0x7f0e00b8;

    public static int settingscreen_engineering_menu_hint_password = 0x7f0e00b9;

    public static int settingscreen_range_min_max_error = 0x7f0e00ba;

    public static int settingscreen_range_min_max_hint = 0x7f0e00bb;

    public static int settingscreen_send_command_data_not_ready = 0x7f0e00bc;

    public static int settingscreen_send_command_error = 0x7f0e00bd;

    public static int settingscreen_send_command_ok = 0x7f0e00be;

    public static int settingscreen_send_command_running = 0x7f0e00bf;

    public static int settingscreen_speed_order_error = 0x7f0e00c0;

    public static int settingscreen_wifi_edit_error = 0x7f0e00c1;

    public static int speed_unit = 0x7f0e00c3;

    public static int toast_server_init_start = 0x7f0e00cb;

    public static int toast_server_started = 0x7f0e00cc;

    public static int toast_server_starting = 0x7f0e00cd;

    public static int trademark = 0x7f0e00d0;

    public static int turn_gps = 0x7f0e00d1;

    public static int update_available = 0x7f0e00d2;

    public static int update_available_firmware = 0x7f0e00d3;

    public static int update_check = 0x7f0e00d4;

    public static int update_check_global = 0x7f0e00d5;

    public static int update_check_local = 0x7f0e00d6;

    public static int update_description = 0x7f0e00d7;

    public static int update_error_code = 0x7f0e00d8;

    public static int update_error_unknown = 0x7f0e00d9;

    public static int update_install = 0x7f0e00da;

    public static int update_last_version = 0x7f0e00db;

    public static int update_load_file_error_unknown = 0x7f0e00dc;

    public static int update_load_file_updates = 0x7f0e00dd;

    public static int update_load_last_apk = 0x7f0e00de;

    public static int update_not_found_file = 0x7f0e00df;

    public static int update_not_found_file_apk = 0x7f0e00e0;

    public static int update_ok_found_file = 0x7f0e00e1;

    public static int update_ok_found_file_apk = 0x7f0e00e2;

    public static int update_ok_found_file_firmware = 0x7f0e00e3;

    public static int update_progress = 0x7f0e00e4;

    public static int update_progress_firmware = 0x7f0e00e5;

    public static int update_start_check = 0x7f0e00e6;

    public static int updating = 0x7f0e00e7;

    public static int updating_file_corrupted = 0x7f0e00e8;

    public static int updating_file_unknown = 0x7f0e00e9;

    public static int updating_firmware = 0x7f0e00ea;

    public static int updating_firmware_allow_update_release = 0x7f0e00eb;

    public static int updating_firmware_current = 0x7f0e00ec;

    public static int updating_firmware_not_found_file = 0x7f0e00ed;

    public static int updating_firmware_not_update_mode = 0x7f0e00ee;

    public static int updating_firmware_packet_not_found = 0x7f0e00ef;

    public static int updating_firmware_update_error = 0x7f0e00f0;

    public static int updating_firmware_update_ok = 0x7f0e00f1;

    public static int updating_update = 0x7f0e00f2;

    public static int warning = 0x7f0e00f3;

    public static int warning_install = 0x7f0e00f4;

    public static int warning_run_master_wizard = 0x7f0e00f5;

    public static int warning_set_default_setting = 0x7f0e00f6;

    public static int warning_set_new_wifi_setting = 0x7f0e00f7;

    public static int wifi_off = 0x7f0e00f8;
  }

  public static final class style {
    private style() {}

    public static int Theme_FogLamp = 0x7f0f0009;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f110000;

    public static int data_extraction_rules = 0x7f110001;

    public static int network_security_config = 0x7f110002;

    public static int provider_paths = 0x7f110003;
  }
}
