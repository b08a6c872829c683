package com.mivolio.bematech;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Encodes displayable text in the printer character set.
 */
public final class PrinterText {

  private static final byte PAD = ' ';
  private static final byte TERMINATOR = 0;
  private static final int FIRST_CONVERTED_BYTE = 0xa0;
  private static final int BYTE_MASK = 0xff;

  /**
   * Replaces Latin-1 bytes 0xA0 to 0xFF. It has 96 entries, indexed by the byte value minus 0xA0.
   */
  private static final int[] CODE_PAGE_850 = {
      0xff, 0xad, 0xbd, 0x9c, 0xcf, 0xbe, 0xdd, 0xf5, 0xf9, 0xb8, 0xa6, 0xae, 0xaa, 0xf0, 0xa9, 0xee,
      0xf8, 0xf1, 0xfd, 0xfc, 0xef, 0xe6, 0xf4, 0xfa, 0xf7, 0xfb, 0xa7, 0xaf, 0xac, 0xab, 0xf3, 0xa8,
      0xb7, 0xb5, 0xb6, 0xc7, 0x8e, 0x8f, 0x92, 0x80, 0xd4, 0x90, 0xd2, 0xd3, 0xde, 0xd6, 0xd7, 0xd8,
      0xd1, 0xa5, 0xe3, 0xe0, 0xe2, 0xe5, 0x99, 0x9e, 0x9d, 0xeb, 0xe9, 0xea, 0x9a, 0xed, 0xe8, 0xe1,
      0x85, 0xa0, 0x83, 0xc6, 0x84, 0x86, 0x91, 0x87, 0x8a, 0x82, 0x88, 0x89, 0x8d, 0xa1, 0x8c, 0x8b,
      0xd0, 0xa4, 0x95, 0xa2, 0x93, 0xe4, 0x94, 0xf6, 0x9b, 0x97, 0xa3, 0x96, 0x81, 0xec, 0xe7, 0x98,
  };

  private PrinterText() {
  }

  /**
   * Converts Latin-1 text to the printer's code page 850.
   */
  public static byte[] encode(String text) {
    // Characters outside Latin-1 become '?', so each character up to U+00FF yields exactly one
    // byte.
    var input = text.getBytes(StandardCharsets.ISO_8859_1);
    var output = new byte[input.length];
    for (int position = 0; position < input.length; position += 1) {
      var value = input[position] & BYTE_MASK;
      // Bytes below 0xA0, including all ASCII, pass through unchanged.
      if (value >= FIRST_CONVERTED_BYTE) {
        value = CODE_PAGE_850[value - FIRST_CONVERTED_BYTE];
      }
      output[position] = (byte) value;
    }
    return output;
  }

  /**
   * Encodes a displayable value and pads it to a fixed field width.
   */
  public static byte[] fixed(String text, int length) {
    // Longer text is cut and shorter text is padded with spaces, so the result always has exactly
    // length bytes.
    var encoded = encode(text);
    var padded = new byte[length];
    for (int position = 0; position < length; position += 1) {
      padded[position] = position < encoded.length ? encoded[position] : PAD;
    }
    return padded;
  }

  /**
   * Encodes a string and terminates it with the NUL delimiter used by the
   * printer protocol.
   */
  public static byte[] terminated(String text, int maximumLength) {
    var encoded = encode(text);
    var output = new ByteArrayOutputStream();
    // The cut applies to encoded bytes, so the result is at most maximumLength bytes plus one
    // terminator.
    output.write(encoded, 0, Math.min(encoded.length, maximumLength));
    output.write(TERMINATOR);
    return output.toByteArray();
  }

}
