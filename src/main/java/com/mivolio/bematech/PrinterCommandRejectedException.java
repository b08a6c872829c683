package com.mivolio.bematech;

/**
 * A command was rejected, accompanied by the complete status reported by the
 * printer.
 */
public class PrinterCommandRejectedException extends PrinterProtocolException {

  private final PrinterStatus status;

  /**
   * The message carries the status string: ST1, ST2 and the descriptions of the active conditions.
   */
  public PrinterCommandRejectedException(PrinterStatus status) {
    super("The fiscal printer rejected the command: " + status);
    this.status = status;
  }

  public PrinterStatus status() {
    return status;
  }
}
