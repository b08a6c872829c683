package com.mivolio.bematech;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;

/**
 * Encodes amounts using the printer fiscal number format.
 */
public final class FiscalNumber {

  private static final char ZERO = '0';

  private FiscalNumber() {
  }

  /**
   * Converts a value to its fixed-width digit field without decimal separators.
   */
  public static byte[] digits(BigDecimal value, int decimals, int width) {
    // Rounds half up before dropping the point: 12.345 with 2 decimals and width 14 becomes
    // "00000000001235".
    var digits = value.setScale(decimals, RoundingMode.HALF_UP)
        .unscaledValue()
        .toString();
    // The sign is tested on the unrounded value, so -0.001 is rejected even though it rounds to
    // zero.
    if (digits.length() > width || value.signum() < 0) {
      throw new IllegalArgumentException(value + " does not fit in " + width + " digits with " + decimals + " decimals");
    }
    var number = new StringBuilder(width);
    for (int padding = digits.length(); padding < width; padding += 1) {
      number.append(ZERO);
    }
    return number.append(digits).toString().getBytes(StandardCharsets.US_ASCII);
  }

  /**
   * Converts an integer to a fixed-width numeric field.
   */
  public static byte[] integer(int value, int width) {
    return digits(BigDecimal.valueOf(value), 0, width);
  }

}
