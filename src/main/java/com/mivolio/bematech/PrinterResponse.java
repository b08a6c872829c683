package com.mivolio.bematech;

import java.util.Arrays;

/**
 * The reply returned by the printer after a command was accepted and executed.
 *
 * @param data command-specific data
 * @param status status condition returned by the printer
 */
public final class PrinterResponse {

  private final byte[] data;
  private final PrinterStatus status;

  public PrinterResponse(byte[] data, PrinterStatus status) {
    // Copied when stored and again on every read, so no caller can change the stored bytes.
    this.data = Arrays.copyOf(data, data.length);
    this.status = status;
  }

  public byte[] data() {
    return Arrays.copyOf(data, data.length);
  }

  public PrinterStatus status() {
    return status;
  }

}
