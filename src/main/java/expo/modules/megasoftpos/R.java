package expo.modules.megasoftpos;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int merchant_pos_step_check = 2131231117;
  }

  public static final class string {
    private string() {}

    public static int megasoft_accessibility_description = 2131886324;
  }

  public static final class xml {
    private xml() {}

    public static int megasoft_accessibility = 2132082694;
  }
}
