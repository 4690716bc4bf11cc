package com.drarira.accesspoint;

/** Application-specific resources. */
public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 2130968582;

    public static int logist_icon = 2130968583;

    public static int logist_logo = 2130968584;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131230720;
  }

  public static final class string {
    private string() {}

    public static int about_app = 2131296256;

    public static int app_description = 2131296258;

    public static int app_name = 2131296259;

    public static int contact_phone = 2131296269;
  }

  public static final class style {
    private style() {}

    public static int Theme_AccessPointProgrammer = 2131361802;
  }
}
