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
