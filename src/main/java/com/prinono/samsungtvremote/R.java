package com.prinono.samsungtvremote;

/**
 * Wrapper class for static inner classes R.type
 */
public final class R {
  private R() { }

  public static final class color {
    private color() { }
    public static int ic_bg = 0x7f020004;
  }

  public static final class drawable {
    private drawable() { }
    public static int ic_launcher_fg = 0x7f040006;
  }

  public static final class mipmap {
    private mipmap() { }
    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_round = 0x7f080001;
  }

  public static final class string {
    private string() { }
    public static int allow_note = 0x7f090000;
    public static int app_name = 0x7f090002;
    public static int game_note = 0x7f09000f;
    public static int wol_note = 0x7f090059;
    public static int action_connect = 0x7f09005a;
    public static int action_wake = 0x7f09005b;
    public static int action_rename = 0x7f09005c;
    public static int action_mac = 0x7f09005d;
    public static int action_forget = 0x7f09005e;
    public static int settings_photo_gallery = 0x7f09005f;
    public static int settings_photo_take = 0x7f090060;
    public static int settings_photo_reset = 0x7f090061;
  }

  public static final class style {
    private style() { }
    public static int Theme_SamsungTvRemote = 0x7f0a000a;
  }

  public static final class xml {
    private xml() { }
    public static int file_paths = 0x7f0c0000;
    public static int network_security_config = 0x7f0c0001;
  }
}
