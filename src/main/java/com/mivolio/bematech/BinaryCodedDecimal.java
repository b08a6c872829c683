package com.mivolio.bematech;

/**
 * Reads the packed decimal digits the printer answers information requests with.
 */
public final class BinaryCodedDecimal {

  private static final int NIBBLE_BITS = 4;
  private static final int NIBBLE_MASK = 0x0f;

  private BinaryCodedDecimal() {
  }

  /**
   * Two digits a byte, high nibble first: 0x12 0x34 becomes "1234".
   */
  public static String decode(byte[] packed) {
    var digits = new StringBuilder(packed.length * 2);
    for (var value : packed) {
      digits.append(Character.forDigit(value >> NIBBLE_BITS & NIBBLE_MASK, 16));
      digits.append(Character.forDigit(value & NIBBLE_MASK, 16));
    }
    return digits.toString();
  }

}
