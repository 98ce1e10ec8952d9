package com.garriro.alma;

public final class R {
  private R() {}
  public static final class drawable {
    private drawable() {}
    public static int alma = 0x7f040000;
    public static int ic_back = 0x7f040001;
    public static int ic_call = 0x7f040002;
    public static int ic_call_end = 0x7f040009;
    public static int ic_launcher_foreground = 0x7f04000a;
    public static int ic_settings = 0x7f04000b;
    public static int music = 0x7f04000c;
    public static int news = 0x7f04000d;
    public static int phone = 0x7f04001b;
    public static int photos = 0x7f04001c;
    public static int radio = 0x7f04001d;
  }
  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f080000;
  }
  public static final class string {
    private string() {}
    public static int app_name = 0x7f090003;
    public static int sos = 0x7f090069;
    public static int sos_set = 0x7f09006a;
    public static int sos_unset = 0x7f09006b;
  }
}
