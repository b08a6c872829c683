package examples;

import expo.modules.escposusb.EscposUsbModule;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.host.ExpoHost;
import stubs.host.SimulatedEscposPrinter;
import stubs.host.UsbHost;

/** The EscposUsb module as the app calls it, against a bulk and a HID simulated printer. */
@RunWith(RobolectricTestRunner.class)
public class EscposUsbModuleExample {

  private static String receipt(String title) {
    String escpos = "\u001b@\u001ba\u0001" + title + "\nHarina de maiz 1kg   2 x 1.35\nCafe molido 500g     1 x 6.80\n"
        + "TOTAL 8.56\n\n\n\u001dV\u0000";
    return Base64.getEncoder().encodeToString(escpos.getBytes(StandardCharsets.ISO_8859_1));
  }

  private static String shown(byte[] printed) {
    return new String(printed, StandardCharsets.ISO_8859_1).replaceAll("[\\x00-\\x09\\x0b-\\x1f]", "·").replace("\n", "⏎");
  }

  @Test
  public void run() {
    ExpoHost host = new ExpoHost(new EscposUsbModule(), RuntimeEnvironment.getApplication());
    System.out.println("== " + host.name() + " module ==");
    SimulatedEscposPrinter bulk = SimulatedEscposPrinter.bulk("/dev/bus/usb/001/003", 0x0483, 0x5743);
    SimulatedEscposPrinter hid = SimulatedEscposPrinter.hid("/dev/bus/usb/001/004", 0x0483, 0x5720, 0x0201);
    UsbHost.attach(bulk);
    UsbHost.attach(hid);
    System.out.println("listDevices: " + host.call("listDevices"));
    for (int productId : new int[] {0x5743, 0x5720}) {
      System.out.println("requestPermission " + Integer.toHexString(productId) + ": " + host.call("requestPermission", 0x0483, productId));
      System.out.println("connect: " + host.call("connect", 0x0483, productId));
      System.out.println("isDeviceConnected: " + host.call("isDeviceConnected", 0x0483, productId));
      System.out.println("write: " + host.call("write", 0x0483, productId, receipt("Recibo por write"), null));
      System.out.println("writeBuffer: " + host.call("writeBuffer", 0x0483, productId, receipt("Recibo por writeBuffer"), null));
      System.out.println("disconnect: " + host.call("disconnect", 0x0483, productId));
    }
    UsbHost.detach(hid);
    System.out.println("events: " + host.events());
    System.out.println("bulk printer received " + bulk.received().length + " bytes in transfers " + bulk.transfers() + ": " + shown(bulk.received()));
    System.out.println("HID printer received " + hid.received().length + " bytes in transfers " + hid.transfers() + ": " + shown(hid.received()));
    host.destroy();
  }
}
