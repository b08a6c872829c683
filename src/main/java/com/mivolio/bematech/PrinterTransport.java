package com.mivolio.bematech;

import java.io.IOException;

/**
 * Byte stream used to exchange frames with the printer.
 */
public interface PrinterTransport extends AutoCloseable {

  /**
   * Sends all bytes through the transport.
   */
  void write(byte[] bytes) throws IOException;

  /**
   * Reads bytes from the transport into the buffer.
   */
  int read(byte[] buffer, int timeout) throws IOException;

  /**
   * Narrows AutoCloseable.close to IOException, so try-with-resources does not force a catch of
   * Exception.
   */
  @Override
  void close() throws IOException;

}
