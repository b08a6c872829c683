/*
 * Uses the fiscal printer library directly, with no Android or USB layer: BematechPrinter talks to
 * the simulated printer through its in-memory transport. It reads the status and counters, then
 * prints an invoice, a credit note that returns one of its items, and an X reading. The
 * try-with-resources block closes the printer at the end, and the simulator's list of carried-out
 * commands gives the final count.
 */
package examples;

import com.mivolio.bematech.Adjustment;
import com.mivolio.bematech.BematechPrinter;
import com.mivolio.bematech.CreditNote;
import com.mivolio.bematech.Customer;
import com.mivolio.bematech.Invoice;
import com.mivolio.bematech.InvoiceItem;
import com.mivolio.bematech.Payment;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.junit.Test;

import stubs.host.SimulatedFiscalPrinter;

/** The fiscal printer library over the simulated printer. */
public class BematechLibraryExample {

  @Test
  public void run() throws Exception {
    SimulatedFiscalPrinter simulated = new SimulatedFiscalPrinter("ZPA1234567", 120, 87, 14, LocalDateTime.now());
    try (BematechPrinter printer = new BematechPrinter(simulated.transport())) {
      System.out.println("== Bematech library ==");
      System.out.println("status: " + printer.readStatus());
      System.out.println("serial number: " + printer.readSerialNumber() + ", coupon: " + printer.readCouponNumber()
          + ", sales counter: " + printer.readSalesCounter() + ", reductions: " + printer.readReductionCount()
          + ", firmware: " + printer.readFirmwareVersion() + ", clock: " + printer.readDateTime());

      Customer customer = new Customer("Ana Pérez", "V12345678", "Av. Libertador, Caracas");
      List<InvoiceItem> items = List.of(
          new InvoiceItem("7591001", "Harina de maíz 1kg", "T1", new BigDecimal("2"), new BigDecimal("1.35")),
          new InvoiceItem("7592002", "Café molido 500g", "T1", BigDecimal.ONE, new BigDecimal("6.80")));
      // The invoice applies a 10 percent discount. It mixes a cash payment made through
      // Payment.CASH with a payment by method index 3 that carries its own description.
      Invoice invoice = new Invoice(Optional.of(customer), items, Adjustment.percentageDiscount(new BigDecimal("10")),
          List.of(new Payment(Payment.CASH, new BigDecimal("5.00")), new Payment(3, new BigDecimal("3.56"), "Pago móvil")),
          "Gracias por su compra");
      System.out.println("printInvoice: " + printer.printInvoice(invoice));

      // The credit note points back at this printer's serial number and at coupon 121, the number
      // the invoice above is expected to take from a simulator starting at 120. It returns only
      // the second item.
      CreditNote note = new CreditNote(customer, printer.readSerialNumber(), 121, LocalDateTime.now().withNano(0),
          List.of(items.get(1)), Adjustment.NONE, "Devolución de café");
      System.out.println("printCreditNote: " + printer.printCreditNote(note));
      System.out.println("printXReading: " + printer.printXReading());
      System.out.println("commands the printer carried out: " + simulated.printed().size());
    }
  }
}
