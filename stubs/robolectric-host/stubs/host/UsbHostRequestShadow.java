// USB host stand-in under Robolectric: a UsbRequest whose queued OUT data reaches the simulated
// device at once; the connection's requestWait then hands the request back.
package stubs.host;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.nio.ByteBuffer;

@Implements(UsbRequest.class)
public class UsbHostRequestShadow {

  @RealObject
  private UsbRequest realRequest;
  private UsbHostConnectionShadow connection;
  private UsbEndpoint endpoint;

  @Implementation
  protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
    this.connection = Shadow.extract(connection);
    this.endpoint = endpoint;
    return this.connection.target() != null;
  }

  @Implementation
  protected void close() {
  }

  /**
   * Every queued buffer goes to bulkOut, even on an IN endpoint, and completes at once, unlike
   * Android, where an IN request is filled from the device.
   */
  @Implementation
  protected boolean queue(ByteBuffer buffer, int length) {
    SimulatedUsbDevice device = connection.target();
    byte[] data = new byte[length];
    buffer.duplicate().get(data);
    if (device == null || device.bulkOut(endpoint.getAddress(), data, 0, length) != length) {
      return false;
    }
    connection.completed.add(realRequest);
    return true;
  }

  @Implementation
  protected boolean queue(ByteBuffer buffer) {
    return queue(buffer, buffer.remaining());
  }
}
