// USB host stand-in under Robolectric: a UsbDeviceConnection whose transfers reach the simulated
// device it was opened on, until it is closed or the device is detached.
package stubs.host;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@Implements(UsbDeviceConnection.class)
public class UsbHostConnectionShadow {

  @RealObject
  private UsbDeviceConnection realConnection;
  private volatile boolean closed;
  final LinkedBlockingQueue<UsbRequest> completed = new LinkedBlockingQueue<>();

  /** The simulated device this connection reaches, or null once it is closed or detached. */
  SimulatedUsbDevice target() {
    UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
    return closed ? null : UsbHost.attached(device.getDeviceName());
  }

  public boolean isClosed() {
    return closed;
  }

  @Implementation
  protected void close() {
    closed = true;
  }

  /**
   * The force flag is ignored here, unlike Android, which detaches a kernel driver when it is set;
   * the claim succeeds whenever the device is still attached.
   */
  @Implementation
  protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
    return target() != null;
  }

  @Implementation
  protected boolean releaseInterface(UsbInterface usbInterface) {
    return target() != null;
  }

  @Implementation
  protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
    // The timeout is never passed on, unlike Android, where a control transfer waits at most that
    // long.
    SimulatedUsbDevice device = target();
    return device == null ? -1 : device.control(requestType, request, value, index, buffer, length);
  }

  @Implementation
  protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
    SimulatedUsbDevice device = target();
    if (device == null) {
      return -1;
    }
    if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
      return device.bulkOut(endpoint.getAddress(), buffer, offset, length);
    }
    return device.bulkIn(endpoint.getAddress(), buffer, offset, length, timeout);
  }

  @Implementation
  protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
    return bulkTransfer(endpoint, buffer, 0, length, timeout);
  }

  @Implementation
  protected UsbRequest requestWait(long timeout) throws TimeoutException {
    try {
      UsbRequest request = completed.poll(timeout, TimeUnit.MILLISECONDS);
      if (request == null) {
        throw new TimeoutException();
      }
      return request;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return null;
    }
  }
}
