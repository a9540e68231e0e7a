package ru.ralmerix.tsd.controls;

public final class R {
  private R() {}

  public static final class color {
    public static int tsd_control_primary = 0x7f0603c1;
    private color() {}
  }

  public static final class style {
    public static int TsdPickerDialogTheme = 0x7f12034a;
    private style() {}
  }

  public static final class xml {
    public static int tsd_update_paths = 0x7f140009;
    private xml() {}
  }
}
