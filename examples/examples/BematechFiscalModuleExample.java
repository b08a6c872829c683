/*
 * Runs the BematechFiscal Expo module end to end under Robolectric. A simulated fiscal printer is
 * wrapped as a USB device, and ExpoHost calls each module function by name while the results and
 * emitted events are printed. The printer has to be attached through UsbHost before the calls that
 * reach it. It is detached at the end, so the last isAttached call and the event list both show
 * the detach.
 */
package examples;

import expo.modules.bematechfiscal.BematechFiscalModule;

import java.time.LocalDateTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.host.ExpoHost;
import stubs.host.FiscalPrinterUsbDevice;
import stubs.host.SimulatedFiscalPrinter;
import stubs.host.UsbHost;

/** The BematechFiscal module as the app calls it, over USB to the simulated printer. */
@RunWith(RobolectricTestRunner.class)
public class BematechFiscalModuleExample {

  @Test
  public void run() {
    // The simulator starts with coupon 120, sales counter 87 and 14 reductions (the order
    // BematechPrinterTest reads them back in), and its clock is set to the current time.
    SimulatedFiscalPrinter simulated = new SimulatedFiscalPrinter("ZPA1234567", 120, 87, 14, LocalDateTime.now());
    FiscalPrinterUsbDevice usbPrinter = new FiscalPrinterUsbDevice(simulated, "/dev/bus/usb/001/002");
    ExpoHost host = new ExpoHost(new BematechFiscalModule(), RuntimeEnvironment.getApplication());
    System.out.println("== " + host.name() + " module ==");
    UsbHost.attach(usbPrinter);
    System.out.println("isAttached: " + host.call("isAttached"));
    System.out.println("readInformation: " + host.call("readInformation"));
    // The module takes each document as one JSON string. Quantities, prices and amounts are
    // strings, while payment method indexes are numbers.
    String invoice = "{\"customer\":{\"name\":\"Ana Pérez\",\"rif\":\"V12345678\",\"address\":\"Caracas\"},"
        + "\"items\":[{\"code\":\"7591001\",\"description\":\"Harina de maíz 1kg\",\"taxRate\":\"T1\",\"quantity\":\"2\",\"unitPrice\":\"1.35\"},"
        + "{\"code\":\"7592002\",\"description\":\"Café molido 500g\",\"taxRate\":\"T1\",\"quantity\":\"1\",\"unitPrice\":\"6.80\"}],"
        + "\"discount\":{\"kind\":\"PERCENTAGE\",\"value\":\"10\"},"
        + "\"payments\":[{\"methodIndex\":1,\"amount\":\"5.00\"},{\"methodIndex\":3,\"amount\":\"3.56\",\"description\":\"Pago móvil\"}],"
        + "\"closingMessage\":\"Gracias por su compra\"}";
    System.out.println("printInvoice: " + host.call("printInvoice", invoice));
    // originalInvoiceNumber 121 is the coupon number the invoice above is expected to get, one
    // past the simulator's 120. withNano(0) keeps the issue time to whole seconds.
    String creditNote = "{\"customer\":{\"name\":\"Ana Pérez\",\"rif\":\"V12345678\"},\"originalSerialNumber\":\"ZPA1234567\","
        + "\"originalInvoiceNumber\":121,\"originalIssuedAt\":\"" + LocalDateTime.now().withNano(0) + "\","
        + "\"items\":[{\"code\":\"7592002\",\"description\":\"Café molido 500g\",\"taxRate\":\"T1\",\"quantity\":\"1\",\"unitPrice\":\"6.80\"}],"
        + "\"closingMessage\":\"Devolución\"}";
    System.out.println("printCreditNote: " + host.call("printCreditNote", creditNote));
    System.out.println("printXReading: " + host.call("printXReading"));
    System.out.println("openCashDrawer: " + host.call("openCashDrawer"));
    UsbHost.detach(usbPrinter);
    System.out.println("isAttached after detach: " + host.call("isAttached"));
    System.out.println("events: " + host.events());
    host.destroy();
  }
}
