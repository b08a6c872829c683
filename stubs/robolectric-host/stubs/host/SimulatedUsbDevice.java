// Device stand-in: what a simulated USB device answers to the USB host stand-in. Each subclass
// describes itself as Android's UsbDevice and serves the transfers routed to it.
package stubs.host;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

public abstract class SimulatedUsbDevice {

  /** The description Android enumerates: one configuration holding these interfaces. */
  protected static UsbDevice describe(String name, int vendorId, int productId, int deviceClass, String productName,
      UsbInterface... interfaces) {
    UsbConfiguration configuration = new UsbConfiguration(1, "default", 0x80, 50);
    configuration.setInterfaces(interfaces);
    return new UsbDevice.Builder(name, vendorId, productId, deviceClass, 0, 0, "Simulated", productName, "1.0",
        new UsbConfiguration[] {configuration}, null, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
          @Override
          public String getSerial(String packageName) {
            return name;
          }
        });
  }

  public abstract UsbDevice device();

  /** Takes a bulk or interrupt OUT transfer; returns the bytes taken, or -1 when it fails. */
  public int bulkOut(int endpointAddress, byte[] data, int offset, int length) {
    return -1;
  }

  /** Fills a bulk IN transfer, waiting up to the timeout; returns the bytes given, or -1 when none came. */
  public int bulkIn(int endpointAddress, byte[] buffer, int offset, int length, int timeoutMilliseconds) {
    return -1;
  }

  /** Takes a control transfer; returns the bytes moved, or -1 when the device stalls it. */
  public abstract int control(int requestType, int request, int value, int index, byte[] data, int length);
}
