package com.zalnetro.android;

public final class R {
  private R() {
  }

  public static final class color {
    public static int black = 2130837506;

    public static int zalnetro_launcher_background = 2130837509;

    public static int purple_200 = 2130837512;

    public static int purple_500 = 2130837513;

    public static int purple_700 = 2130837514;

    public static int teal_200 = 2130837515;

    public static int teal_700 = 2130837516;

    public static int white = 2130837519;

    private color() {
    }
  }

  public static final class drawable {
    public static int zalnetro_app_icon = 2130968577;

    public static int zalnetro_mic_error = 2130968578;

    public static int zalnetro_mic_idle = 2130968579;

    public static int zalnetro_mic_processing = 2130968580;

    public static int zalnetro_mic_recording = 2130968581;

    public static int ic_launcher_background = 2130968588;

    public static int ic_launcher_foreground = 2130968589;

    public static int ic_visibility = 2130968590;

    public static int ic_visibility_off = 2130968591;

    private drawable() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131230720;

    public static int ic_launcher_round = 2131230721;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name = 2131296259;

    public static int keyboard_name = 2131296275;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_ZalnetroAndroid = 2131361801;

    private style() {
    }
  }

  public static final class xml {
    public static int backup_rules = 2131492864;

    public static int data_extraction_rules = 2131492865;

    public static int zalnetro_input_method = 2131492866;

    public static int file_paths = 2131492867;

    private xml() {
    }
  }
}
