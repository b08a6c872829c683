/*
 * Drives BematechFiscalModule through ExpoHost against a simulated fiscal printer attached over
 * USB, and checks what JavaScript receives. A test calls a module function by name and waits for
 * its promise, then checks the resolved map, the rejection code and Spanish message, or the bytes
 * the printer received. Before each test the printer is attached ahead of loading the module;
 * after it, the module is destroyed. Failure paths are staged through the simulator: rejecting
 * statuses, silence, a detached device and refused permission.
 */
package expo.modules.bematechfiscal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mivolio.bematech.StatusCondition;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.host.ExpoHost;
import stubs.host.FiscalPrinterUsbDevice;
import stubs.host.SimulatedEscposPrinter;
import stubs.host.SimulatedFiscalPrinter;
import stubs.host.UsbHost;

@RunWith(RobolectricTestRunner.class)
public class BematechFiscalModuleTest {

  /**
   * The first item's subtotal is 2 × 1.35 = 2.70; with the second item that makes 9.50 before the
   * 10 percent discount. The two payments add up to 5 + 3.56 = 8.56.
   */
  static final String INVOICE = "{\"customer\":{\"name\":\"Ana Perez\",\"rif\":\"V12345678\"},"
      + "\"items\":[{\"code\":\"A1\",\"description\":\"Harina\",\"taxRate\":\"T1\",\"quantity\":\"2\",\"unitPrice\":\"1.35\"},"
      + "{\"code\":\"B2\",\"description\":\"Cafe\",\"taxRate\":\"T1\",\"quantity\":\"1\",\"unitPrice\":\"6.80\"}],"
      + "\"discount\":{\"kind\":\"PERCENTAGE\",\"value\":\"10\"},"
      + "\"payments\":[{\"methodIndex\":1,\"amount\":\"5\"},{\"methodIndex\":3,\"amount\":\"3.56\",\"description\":\"Pago movil\"}],"
      + "\"closingMessage\":\"Gracias\"}";
  /**
   * Points back at an invoice on the same serial number, so the printer can reference the document
   * being credited.
   */
  static final String CREDIT_NOTE = "{\"customer\":{\"name\":\"Ana Perez\",\"rif\":\"V12345678\"},"
      + "\"originalSerialNumber\":\"ZPA1234567\",\"originalInvoiceNumber\":121,\"originalIssuedAt\":\"2026-12-15T09:30:05\","
      + "\"items\":[{\"code\":\"B2\",\"description\":\"Cafe\",\"taxRate\":\"T1\",\"quantity\":\"1\",\"unitPrice\":\"6.80\"}]}";

  /**
   * The counters 120, 87 and 14 come back zero-padded as 000120, 000087 and 0014, and printedAt is
   * read from the printer's clock.
   */
  private final SimulatedFiscalPrinter simulated =
      new SimulatedFiscalPrinter("ZPA1234567", 120, 87, 14, LocalDateTime.of(2026, 12, 16, 10, 15, 30));
  private final FiscalPrinterUsbDevice usbPrinter = new FiscalPrinterUsbDevice(simulated, "/dev/bus/usb/001/002");
  private ExpoHost host;

  @Before
  public void load() {
    // The device is attached before the module is created, so the printer is already present when
    // the module loads.
    UsbHost.attach(usbPrinter);
    host = new ExpoHost(new BematechFiscalModule(), RuntimeEnvironment.getApplication());
  }

  @After
  public void destroy() {
    host.destroy();
  }

  private List<Integer> codes() {
    // Takes the second byte of each command the printer received, masked to 0 to 255 so that bytes
    // above 127 do not show up as negative numbers.
    return simulated.printed().stream().map(command -> command[1] & 0xff).toList();
  }

  @Test
  public void isAttachedFollowsThePrinter() {
    assertEquals(true, host.call("isAttached").value);
    UsbHost.detach(usbPrinter);
    assertEquals(false, host.call("isAttached").value);
  }

  @Test
  public void readsInformationAndCounters() {
    assertEquals(Map.of("serialNumber", "ZPA1234567", "couponNumber", "000120", "salesCounter", "000087",
        "reductionCount", "0014", "firmwareVersion", "010000"), host.call("readInformation").value);
    assertEquals(Map.of("serialNumber", "ZPA1234567", "couponNumber", "000120", "salesCounter", "000087"),
        host.call("readCounters").value);
  }

  @Test
  public void printsInvoiceWithThePrinterClock() {
    Map<?, ?> result = (Map<?, ?>) host.call("printInvoice", INVOICE).value;

    assertEquals("ZPA1234567", result.get("serialNumber"));
    assertEquals("000121", result.get("couponNumber"));
    // The sales counter moves from 87 to 88 and the coupon from 120 to 121, so both are numbered
    // from the counters read before printing.
    assertEquals("000088", result.get("fiscalDocumentNumber"));
    // The final second digit is left open, so the seconds that pass during the call still match;
    // the offset must be -04:00.
    assertTrue(((String) result.get("printedAt")).matches("2026-12-16T10:15:3\\d-04:00"));
    assertEquals(List.of(19, 0, 62, 62, 32, 72, 72, 34), codes().subList(0, 8));
  }

  @Test
  public void printsCreditNote() {
    Map<?, ?> result = (Map<?, ?>) host.call("printCreditNote", CREDIT_NOTE).value;

    assertEquals("000121", result.get("couponNumber"));
    assertEquals("000121", result.get("fiscalDocumentNumber"));
    assertEquals(List.of(19, 89, 62, 32, 34), codes().subList(0, 5));
  }

  @Test
  public void runsReportsCopiesAndDrawer() {
    assertEquals(true, host.call("printXReading").value);
    assertEquals(true, host.call("printReductionReport").value);
    assertEquals(false, host.call("cancelOpenDocument").value);
    assertEquals(true, host.call("printInvoiceCopy", 120).value);
    assertEquals(true, host.call("openCashDrawer").value);
    assertEquals(List.of(6, 5, 19, 99, 22), codes());
    // The fourth command, the copy of coupon 120, is compared as the 16 characters that follow its
    // first two bytes.
    assertEquals("C000120000120001", new String(simulated.printed().get(3), 2, 16));
  }

  @Test
  public void failureRejectsDropsAndReconnects() {
    // The printer answers with a paper-out status, which the module turns into the rejection and
    // message checked below.
    simulated.reject(0, Integer.MAX_VALUE, StatusCondition.PAPER_OUT);
    ExpoHost.Call rejected = host.call("printInvoice", INVOICE);
    assertEquals("ERR_FISCAL_PRINTER", rejected.code);
    assertEquals("Sin papel o con la tapa abierta. Revisa el rollo, cierra la tapa y vuelve a intentar.", rejected.message);
    // The line is configured once per connection, so one connection has been opened at this point.
    assertEquals(1, usbPrinter.lineCodingsSet());

    simulated.setSilent(true);
    assertEquals("La impresora no responde. Revisa que esté encendida y conectada, y vuelve a intentar.",
        host.call("readCounters").message);
    simulated.setSilent(false);
    assertEquals("000120", ((Map<?, ?>) host.call("readCounters").value).get("couponNumber"));
    // Three line configurations mean three connections: the first one, a new one for the call that
    // got no reply, and another for the call that recovered.
    assertEquals(3, usbPrinter.lineCodingsSet());
  }

  @Test
  public void errorPathsSendNothingOrLeaveOutTheClock() {
    // With the payments key renamed the input is incomplete; the rejection names the field, and
    // the check that follows confirms nothing reached the printer.
    ExpoHost.Call missing = host.call("printInvoice", INVOICE.replace("\"payments\"", "\"pagos\""));
    assertTrue(missing.toString(), missing.code != null && missing.message.contains("payments"));
    assertTrue(simulated.printed().isEmpty());

    // One information read now fails with a clock error; the invoice still prints, and printedAt
    // is left out instead of failing the call.
    simulated.rejectInformation(0x17, 1, StatusCondition.CLOCK_ERROR);
    Map<?, ?> result = (Map<?, ?>) host.call("printInvoice", INVOICE).value;
    assertEquals("000121", result.get("couponNumber"));
    assertNull(result.get("printedAt"));

    UsbHost.detach(usbPrinter);
    assertEquals("La impresora fiscal no está conectada. Revisa el cable USB y que esté encendida.",
        host.call("readCounters").message);
  }

  @Test
  public void permissionDeniedRejects() {
    UsbHost.userGrants(false);
    ExpoHost.Call denied = host.call("readCounters");
    assertEquals("ERR_FISCAL_PRINTER", denied.code);
    assertEquals("Permiso de USB denegado para la impresora.", denied.message);
  }

  @Test
  public void eventsFollowThePrinterOnly() {
    // A second printer that is not the fiscal one is attached and detached, but only the fiscal
    // printer's own detach and reattach appear as events, each with an empty body.
    SimulatedEscposPrinter other = SimulatedEscposPrinter.bulk("/dev/bus/usb/001/003", 0x0483, 0x5743);
    UsbHost.attach(other);
    UsbHost.detach(other);
    UsbHost.detach(usbPrinter);
    UsbHost.attach(usbPrinter);
    assertEquals(List.of("onDetached {}", "onAttached {}"), host.events());
  }
}
