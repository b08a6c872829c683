package com.mivolio.bematech;

/**
 * The low-level commands a Bematech printer answers to, as wire bytes. Fiscal
 * document commands (opening an invoice, selling items, closing it) are
 * assembled by the higher layers on top of these.
 */
public final class BematechCommands {

  private BematechCommands() {}

  /**
   * The first byte of every command here.
   */
  private static final byte ESCAPE = 0x1B;

  /** Asks for the printer's status. */
  public static final byte[] STATUS = {ESCAPE, 0x13};

  /** Prints an X reading. */
  public static final byte[] X_READING = {ESCAPE, 0x06};

  /** Second byte of every information request. */
  public static final byte INFORMATION = 0x23;

  /** Helper to read a piece of information registered in the printer. */
  public static final class InformationIndex {
    /**
     * Each entry gives the index sent as the third command byte and the reply length.
     * COUPON_NUMBER sends ESC, 0x23, 0x06 and expects 3 data bytes back.
     */
    public static final InformationIndex COUPON_NUMBER = new InformationIndex(0x06, 3);
    public static final InformationIndex REDUCTION_COUNT = new InformationIndex(0x09, 2);
    public static final InformationIndex SERIAL_NUMBER = new InformationIndex(0x28, 20);
    public static final InformationIndex SALES_COUNTER = new InformationIndex(0x37, 3);
    public static final InformationIndex DATE_TIME = new InformationIndex(0x17, 6);
    public static final InformationIndex FIRMWARE_VERSION = new InformationIndex(0x29, 3);

    private final int index;
    private final int dataLength;

    private InformationIndex(int index, int dataLength) {
      this.index = index;
      this.dataLength = dataLength;
    }

    /**
     * Builds a new array on each call, so callers never share one.
     */
    public byte[] command() {
      // The index is cast to a byte, so it must fit in 0x00 to 0xFF. All indices above do.
      return new byte[] {ESCAPE, INFORMATION, (byte) index};
    }

    public int dataLength() { return dataLength; }
  }
}
