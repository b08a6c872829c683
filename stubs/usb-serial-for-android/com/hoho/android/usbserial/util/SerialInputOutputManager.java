// Stand-in for usb-serial-for-android, which no registry here serves: the background reader that
// hands a port's incoming data to a listener.
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.Arrays;

public class SerialInputOutputManager implements Runnable {

  public interface Listener {
    void onNewData(byte[] data);

    void onRunError(Exception e);
  }

  private static final int READ_TIMEOUT_MILLISECONDS = 200;
  private static final int BUFFER_LENGTH = 4096;

  private final UsbSerialPort port;
  private final Listener listener;
  private volatile boolean running;
  private Thread thread;

  public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
    this.port = port;
    this.listener = listener;
  }

  /**
   * In this stub, calling start while a reader is already running begins a second reader thread on
   * the same port, whereas the library's start throws IllegalStateException when the manager is
   * not stopped.
   */
  public void start() {
    running = true;
    thread = new Thread(this, "SerialInputOutputManager");
    thread.setDaemon(true);
    thread.start();
  }

  public void stop() {
    running = false;
    if (thread != null && thread != Thread.currentThread()) {
      try {
        thread.join(2 * READ_TIMEOUT_MILLISECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }

  @Override
  public void run() {
    byte[] buffer = new byte[BUFFER_LENGTH];
    try {
      while (running) {
        int length = port.read(buffer, READ_TIMEOUT_MILLISECONDS);
        if (length > 0) {
          listener.onNewData(Arrays.copyOf(buffer, length));
        }
      }
    } catch (IOException | RuntimeException e) {
      if (running) {
        running = false;
        listener.onRunError(e);
      }
    }
  }
}
