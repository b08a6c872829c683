// Stand-in for usb-serial-for-android, which no registry here serves: one serial port of a USB device.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.Closeable;
import java.io.IOException;

public interface UsbSerialPort extends Closeable {

  int STOPBITS_1 = 1;
  int STOPBITS_1_5 = 3;
  int STOPBITS_2 = 2;

  int PARITY_NONE = 0;

  void open(UsbDeviceConnection connection) throws IOException;

  void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

  void setDTR(boolean value) throws IOException;

  void setRTS(boolean value) throws IOException;

  /** Sends every byte, or throws. */
  void write(byte[] source, int timeoutMilliseconds) throws IOException;

  /** Waits up to the timeout for data; returns how many bytes arrived, 0 when none did. */
  int read(byte[] destination, int timeoutMilliseconds) throws IOException;
}
