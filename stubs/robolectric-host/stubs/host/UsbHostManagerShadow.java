// USB host stand-in under Robolectric: UsbManager answering a permission request as a user would,
// by sending the app's PendingIntent with EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED. Robolectric's
// PendingIntent, like Android's, fills no extras into an immutable one.
package stubs.host;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class UsbHostManagerShadow extends ShadowUsbManager {

  @Implementation
  protected void requestPermission(UsbDevice device, PendingIntent answer) {
    boolean granted = UsbHost.grants();
    if (granted) {
      grantPermission(device);
    }
    Intent result = new Intent()
        .putExtra(UsbManager.EXTRA_DEVICE, device)
        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
    try {
      answer.send(UsbHost.context(), 0, result);
    } catch (PendingIntent.CanceledException e) {
      throw new IllegalStateException(e);
    }
  }
}
