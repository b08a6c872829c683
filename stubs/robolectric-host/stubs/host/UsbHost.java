// USB host stand-in under Robolectric: attaches simulated devices to UsbManager, sends the attach
// and detach broadcasts as Android does, and answers permission requests as a user would. Its
// shadows route each connection's transfers to the device it was opened on.
package stubs.host;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class UsbHost {

  static final Map<String, SimulatedUsbDevice> ATTACHED = new ConcurrentHashMap<>();
  static volatile boolean userGrants = true;

  private UsbHost() {
  }

  /** What the user answers the next permission dialogs. */
  public static void userGrants(boolean grants) {
    userGrants = grants;
  }

  public static UsbDevice attach(SimulatedUsbDevice simulated) {
    UsbDevice device = simulated.device();
    ATTACHED.put(device.getDeviceName(), simulated);
    Shadows.shadowOf(usbManager()).addOrUpdateUsbDevice(device, false);
    context().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    return device;
  }

  public static void detach(SimulatedUsbDevice simulated) {
    UsbDevice device = simulated.device();
    ATTACHED.remove(device.getDeviceName());
    Shadows.shadowOf(usbManager()).removeUsbDevice(device);
    context().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
  }

  static Context context() {
    return RuntimeEnvironment.getApplication();
  }

  static UsbManager usbManager() {
    return (UsbManager) context().getSystemService(Context.USB_SERVICE);
  }
}
