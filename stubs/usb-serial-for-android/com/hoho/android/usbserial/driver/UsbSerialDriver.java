// Stand-in for usb-serial-for-android, which no registry here serves: a driver bound to one USB device.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface UsbSerialDriver {

  UsbDevice getDevice();

  List<UsbSerialPort> getPorts();
}
