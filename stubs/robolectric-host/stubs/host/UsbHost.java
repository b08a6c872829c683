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

  private static final Map<String, SimulatedUsbDevice> ATTACHED = new ConcurrentHashMap<>();
  private static volatile boolean userGrants = true;
  /** The application of the test the state belongs to: each test starts with none attached. */
  private static Object owner;

  private UsbHost() {
  }

  /** What the user answers the next permission dialogs. */
  public static void userGrants(boolean grants) {
    fresh();
    userGrants = grants;
  }

  static synchronized void fresh() {
    if (owner != RuntimeEnvironment.getApplication()) {
      owner = RuntimeEnvironment.getApplication();
      ATTACHED.clear();
      userGrants = true;
    }
  }

  static boolean grants() {
    fresh();
    return userGrants;
  }

  /** The simulated device attached under this name, if any. */
  static SimulatedUsbDevice attached(String deviceName) {
    return ATTACHED.get(deviceName);
  }

  public static UsbDevice attach(SimulatedUsbDevice simulated) {
    fresh();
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
