// Stand-in for usb-serial-for-android, which no registry here serves: finds the attached devices
// that a probe table has a driver for.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {

  private final ProbeTable probeTable;

  public UsbSerialProber(ProbeTable probeTable) {
    this.probeTable = probeTable;
  }

  public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
    List<UsbSerialDriver> result = new ArrayList<>();
    for (UsbDevice device : usbManager.getDeviceList().values()) {
      Class<? extends UsbSerialDriver> driverClass = probeTable.findDriver(device.getVendorId(), device.getProductId());
      if (driverClass == null) {
        continue;
      }
      try {
        result.add(driverClass.getConstructor(UsbDevice.class).newInstance(device));
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot create " + driverClass.getName(), e);
      }
    }
    return result;
  }
}
