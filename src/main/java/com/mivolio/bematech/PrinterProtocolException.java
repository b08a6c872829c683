package com.mivolio.bematech;

import java.io.IOException;

/**
 * A failure in the communication protocol with the printer.
 */
public class PrinterProtocolException extends IOException {

  /**
   * Extends IOException, so one catch handles both protocol failures and transport I/O errors.
   */
  public PrinterProtocolException(String message) {
    super(message);
  }

}
