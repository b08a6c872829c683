package expo.modules.escposusb;

public final class R {
  private R() {}
}
