package ru.obsatec.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int obsatec_background = 0x7f020000;
    public static int obsatec_primary = 0x7f020001;
  }

  public static final class drawable {
    private drawable() {}

    public static int obsatec_icon = 0x7f040000;
    public static int ic_ios_attach = 0x7f04001c;
    public static int ic_ios_back = 0x7f04001d;
    public static int ic_ios_calendar = 0x7f04001e;
    public static int ic_ios_chats = 0x7f04001f;
    public static int ic_ios_compose = 0x7f040020;
    public static int ic_ios_contacts = 0x7f040021;
    public static int ic_ios_diagnostics = 0x7f040022;
    public static int ic_ios_expand = 0x7f040023;
    public static int ic_ios_info = 0x7f040024;
    public static int ic_ios_mail = 0x7f040025;
    public static int ic_ios_mic = 0x7f040026;
    public static int ic_ios_more = 0x7f040027;
    public static int ic_ios_phone = 0x7f040028;
    public static int ic_ios_refresh = 0x7f040029;
    public static int ic_ios_send = 0x7f04002a;
    public static int ic_ios_server = 0x7f04002b;
    public static int ic_ios_shield = 0x7f04002c;
    public static int ic_ios_smile = 0x7f04002d;
    public static int ic_ios_tasks = 0x7f04002e;
    public static int ic_ios_video = 0x7f04002f;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f090003;
    public static int default_web_client_id = 0x7f090021;
    public static int gcm_defaultSenderId = 0x7f090024;
    public static int google_api_key = 0x7f090025;
    public static int google_app_id = 0x7f090026;
    public static int google_crash_reporting_api_key = 0x7f090027;
    public static int google_storage_bucket = 0x7f090028;
    public static int notification_call_channel_description = 0x7f090074;
    public static int notification_call_channel_name = 0x7f090075;
    public static int notification_channel_description = 0x7f090076;
    public static int notification_channel_name = 0x7f090077;
    public static int project_id = 0x7f090078;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f0a0000;
  }
}
