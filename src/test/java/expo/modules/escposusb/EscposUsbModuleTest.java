package expo.modules.escposusb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.host.ExpoHost;
import stubs.host.SimulatedEscposPrinter;
import stubs.host.UsbHost;

@RunWith(RobolectricTestRunner.class)
public class EscposUsbModuleTest {

  static final int VENDOR = 0x0483;
  static final int BULK = 0x5743;
  static final int HID = 0x5720;
  static final byte[] RECEIPT = "\u001b@Hola\n\u001dV\u0000".getBytes();

  private final SimulatedEscposPrinter bulk = SimulatedEscposPrinter.bulk("/dev/bus/usb/001/003", VENDOR, BULK);
  private final SimulatedEscposPrinter hid = SimulatedEscposPrinter.hid("/dev/bus/usb/001/004", VENDOR, HID, 0x0201);
  private ExpoHost host;

  static String base64(byte[] bytes) {
    return Base64.getEncoder().encodeToString(bytes);
  }

  @Before
  public void load() {
    UsbHost.attach(bulk);
    UsbHost.attach(hid);
    host = new ExpoHost(new EscposUsbModule(), RuntimeEnvironment.getApplication());
  }

  @After
  public void destroy() {
    host.destroy();
  }

  @Test
  public void listsDevices() {
    List<?> devices = (List<?>) host.call("listDevices").value;
    assertEquals(2, devices.size());
    assertTrue(devices.contains(Map.of("vendorIdentifier", VENDOR, "productIdentifier", BULK, "deviceName", "/dev/bus/usb/001/003",
        "productName", "Receipt printer", "deviceClass", 0, "hasPermission", false)));
    assertTrue(devices.contains(Map.of("vendorIdentifier", VENDOR, "productIdentifier", HID, "deviceName", "/dev/bus/usb/001/004",
        "productName", "", "deviceClass", 0, "hasPermission", false)));
  }

  @Test
  public void requestsPermission() {
    UsbHost.userGrants(false);
    assertEquals(false, host.call("requestPermission", VENDOR, BULK).value);
    UsbHost.userGrants(true);
    assertEquals(true, host.call("requestPermission", VENDOR, BULK).value);
    assertEquals(true, host.call("requestPermission", VENDOR, BULK).value);

    ExpoHost.Call absent = host.call("requestPermission", 0x1234, 0x0001);
    assertEquals("device_not_found", absent.code);
    assertTrue(absent.message.startsWith("USB device 0x1234:0x0001 not found. Found 2 device(s): "));
    assertTrue(absent.message.contains("Receipt printer (0x0483:0x5743)"));
    assertTrue(absent.message.contains("Unknown (0x0483:0x5720)"));
  }

  @Test
  public void connectsChecksDisconnectsResetsAndReleases() {
    assertEquals("permission_denied", host.call("connect", VENDOR, BULK).code);
    host.call("requestPermission", VENDOR, BULK);
    assertNull(host.call("connect", VENDOR, BULK).code);
    assertEquals(true, host.call("isDeviceConnected", VENDOR, BULK).value);
    assertNull(host.call("disconnect", VENDOR, BULK).code);
    assertEquals(false, host.call("isDeviceConnected", VENDOR, BULK).value);
    assertEquals("no_connection", host.call("disconnect", VENDOR, BULK).code);

    host.call("connect", VENDOR, BULK);
    assertNull(host.call("reset").code);
    assertEquals(false, host.call("isDeviceConnected", VENDOR, BULK).value);
    assertEquals("device_not_found", host.call("connect", VENDOR, 0x9999).code);

    host.call("write", VENDOR, BULK, base64(RECEIPT), null);
    assertNull(host.call("releaseDevice", VENDOR, BULK).code);
    host.call("write", VENDOR, BULK, base64(RECEIPT), null);
    assertEquals(2, bulk.haltsCleared());
  }

  @Test
  public void writeBufferAsksPermissionAndSendsChunks() {
    byte[] data = new byte[40000];
    for (int i = 0; i < data.length; i++) {
      data[i] = (byte) i;
    }
    assertNull(host.call("writeBuffer", VENDOR, BULK, base64(data), null).code);
    assertEquals(List.of(16384, 16384, 7232), bulk.transfers());
    assertArrayEquals(data, bulk.received());

    assertEquals("write_failed", host.call("writeBuffer", VENDOR, BULK, "not base64!", null).code);
    ExpoHost.Call noInterface = host.call("writeBuffer", VENDOR, BULK, base64(RECEIPT), 5);
    assertEquals("Interface 5 not found", noInterface.message);
    assertNull(host.call("writeBuffer", VENDOR, BULK, base64(RECEIPT), 0).code);

    UsbHost.userGrants(false);
    assertEquals("permission_denied", host.call("writeBuffer", VENDOR, HID, base64(RECEIPT), null).code);
  }

  @Test
  public void writeUsesTheEndpointOrTheHidRecipes() {
    assertNull(host.call("write", VENDOR, BULK, base64(RECEIPT), null).code);
    assertArrayEquals(RECEIPT, bulk.received());

    assertNull(host.call("write", VENDOR, HID, base64(RECEIPT), null).code);
    assertArrayEquals(RECEIPT, hid.received());

    hid.failTransfers(5);
    ExpoHost.Call failed = host.call("write", VENDOR, HID, base64(RECEIPT), null);
    assertEquals("control_transfer_failed", failed.code);
    assertEquals("all control transfer recipes failed; last returned -1", failed.message);
  }

  @Test
  public void failedOrIdleConnectionsAreReopened() {
    host.call("write", VENDOR, BULK, base64(RECEIPT), null);
    host.call("write", VENDOR, BULK, base64(RECEIPT), null);
    assertEquals(1, bulk.haltsCleared());

    bulk.failTransfers(1);
    assertEquals("request_queue_failed", host.call("write", VENDOR, BULK, base64(RECEIPT), null).code);
    host.call("write", VENDOR, BULK, base64(RECEIPT), null);
    assertEquals(2, bulk.haltsCleared());

    ShadowSystemClock.advanceBy(Duration.ofMillis(120_001));
    host.call("write", VENDOR, BULK, base64(RECEIPT), null);
    assertEquals(3, bulk.haltsCleared());
    assertEquals(4 * RECEIPT.length, bulk.received().length);
  }

  @Test
  public void attachAndDetachAreReportedAndDropTheConnection() {
    host.call("requestPermission", VENDOR, BULK);
    host.call("connect", VENDOR, BULK);
    host.call("write", VENDOR, BULK, base64(RECEIPT), null);
    UsbHost.detach(bulk);
    UsbHost.attach(bulk);

    String fields = "{vendorIdentifier=1155, productIdentifier=22339, deviceName=/dev/bus/usb/001/003, "
        + "productName=Receipt printer, deviceClass=0}";
    assertEquals(List.of("onDetached " + fields, "onAttached " + fields), host.events());
    assertEquals(false, host.call("isDeviceConnected", VENDOR, BULK).value);
    host.call("write", VENDOR, BULK, base64(RECEIPT), null);
    assertEquals(2, bulk.haltsCleared());
  }
}
