/*
 * Wraps a command in a frame: a start byte, a two-byte length, the command, then a two-byte
 * checksum.
 */
package com.mivolio.bematech;

/**
 * Encodes command frames below the printer command layer.
 */
public final class ProtocolFrame {

  public static final int ACKNOWLEDGE = 0x06;
  public static final int NEGATIVE_ACKNOWLEDGE = 0x15;
  public static final int START_OF_TEXT = 0x02;
  public static final int ESCAPE = 0x1b;

  private static final int BITS_PER_BYTE = 8;
  private static final int BYTE_MASK = 0xff;
  private static final int CHECKSUM_LENGTH = 2;
  private static final int HEADER_LENGTH = 3;

  public static final int MAXIMUM_COMMAND_LENGTH = 1_000;

  private ProtocolFrame() {
  }

  /**
   * With a command of 0x1B 0x05 the frame is 02 04 00 1B 05 20 00. The length fields and checksum
   * are low byte first. The checksum is the unsigned sum of the command bytes only, keeping its
   * low 16 bits, since 1000 bytes can sum to 255000.
   */
  public static byte[] encode(byte[] command) {
    if (command.length > MAXIMUM_COMMAND_LENGTH) {
      throw new IllegalArgumentException("Command exceeds " + MAXIMUM_COMMAND_LENGTH + " bytes");
    }
    // The length field counts the command and the checksum, not the header
    int declaredLength = command.length + CHECKSUM_LENGTH;
    int sum = 0;
    for (var value : command) {
      sum += value & BYTE_MASK;
    }

    var frame = new byte[HEADER_LENGTH + command.length + CHECKSUM_LENGTH];
    frame[0] = START_OF_TEXT;
    frame[1] = (byte) (declaredLength & BYTE_MASK);
    frame[2] = (byte) (declaredLength >> BITS_PER_BYTE & BYTE_MASK);
    System.arraycopy(command, 0, frame, HEADER_LENGTH, command.length);
    frame[frame.length - CHECKSUM_LENGTH] = (byte) (sum & BYTE_MASK);
    frame[frame.length - 1] = (byte) (sum >> BITS_PER_BYTE & BYTE_MASK);
    return frame;
  }

}
