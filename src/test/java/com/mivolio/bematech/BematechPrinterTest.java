/*
 * Tests BematechPrinter against the simulated fiscal printer by inspecting the commands the
 * simulator carried out. Each command is read as its code after ESC, and text() gives its fields
 * as ISO-8859-1 text. JUnit builds a new instance for each test, so every test starts with a fresh
 * simulator holding coupon 41, sales counter 30 and 7 reductions. Rejections are staged with
 * reject(code, times, conditions), and a rejected command does not appear among the printed
 * commands, which is how the retry and cancel sequences are read.
 */
package com.mivolio.bematech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.Test;

import stubs.host.SimulatedFiscalPrinter;

public class BematechPrinterTest {

  /**
   * A fixed clock gives the date checks a known value. readDateTime only has to land within 5
   * seconds of it, which allows for the simulator's clock moving on.
   */
  static final LocalDateTime CLOCK = LocalDateTime.of(2026, 12, 16, 10, 15, 30);

  private final SimulatedFiscalPrinter simulated = new SimulatedFiscalPrinter("ZPA1234567", 41, 30, 7, CLOCK);
  private final BematechPrinter printer = new BematechPrinter(simulated.transport());

  static InvoiceItem item(String code, String price) {
    return new InvoiceItem(code, "Producto " + code, "T1", BigDecimal.ONE, new BigDecimal(price));
  }

  /**
   * Two items of 10.50 and 4.25 are paid by 10 in cash plus 4.75 by method 2, so the payments add
   * up to the 14.75 total before any adjustment. The IGTF amount is optional, and a barcode is
   * always added.
   */
  static Invoice invoice(Adjustment adjustment, Optional<BigDecimal> igtf) {
    return new Invoice(Optional.of(new Customer("Ana Perez", "V12345678", "Caracas")),
        List.of(item("A1", "10.50"), item("B2", "4.25")), adjustment,
        List.of(new Payment(Payment.CASH, new BigDecimal("10")), new Payment(2, new BigDecimal("4.75"), "Tarjeta")),
        "Gracias", igtf, Optional.of(new Barcode("https://example.test/f/42")));
  }

  /** Each command carried out, as its code after ESC, with the information index for ESC 0x23. */
  private List<String> codes() {
    List<String> codes = new ArrayList<>();
    for (byte[] command : simulated.printed()) {
      // Codes are masked with 0xff so values above 127 read as unsigned.
      codes.add(command[1] == 0x23 ? "23/" + Integer.toHexString(command[2]) : Integer.toString(command[1] & 0xff));
    }
    return codes;
  }

  /**
   * Keeps overwriting the match, so it returns the most recent command with that code, or null if
   * none was carried out.
   */
  private byte[] last(int code) {
    byte[] found = null;
    for (byte[] command : simulated.printed()) {
      if ((command[1] & 0xff) == code) {
        found = command;
      }
    }
    return found;
  }

  /**
   * Skips the ESC and code bytes, leaving only the fields.
   */
  private static String text(byte[] command) {
    return new String(command, 2, command.length - 2, StandardCharsets.ISO_8859_1);
  }

  @Test
  public void readsStatusAndInformation() throws IOException {
    assertTrue(printer.readStatus().conditions().isEmpty());
    assertEquals("ZPA1234567", printer.readSerialNumber());
    assertEquals("000041", printer.readCouponNumber());
    assertEquals("0007", printer.readReductionCount());
    assertEquals("010000", printer.readFirmwareVersion());
    assertEquals("000030", printer.readSalesCounter());
    assertTrue(Duration.between(CLOCK, printer.readDateTime()).getSeconds() < 5);
  }

  @Test
  public void printsInvoiceAndReturnsItsNumbers() throws IOException {
    IssuedDocument document = printer.printInvoice(invoice(Adjustment.percentageDiscount(new BigDecimal("10")), Optional.empty()));

    // The coupon advances from 41 to 42, and the fiscal document number advances from the sales
    // counter 30 to 31.
    assertEquals("000042", document.couponNumber());
    assertEquals("000031", document.fiscalDocumentNumber());
    // Two items give two 62 commands and two payments give two 72 commands. The single 32 carries
    // the discount, 34 closes the document, and two information reads follow.
    assertEquals(List.of("19", "0", "62", "62", "32", "72", "72", "34", "23/6", "23/37"), codes());
    // The customer name fills a fixed-width 41-character field at the start of the open command,
    // padded with spaces.
    assertEquals("Ana Perez", text(last(0)).substring(0, 41).trim());
    // A 10 percent discount is encoded as D followed by 1000, the rate with two implied decimals.
    assertEquals("D1000", text(last(32)));
    // The payment index comes first in two digits, then 4.75 as 14 digits with two implied
    // decimals, then the description.
    assertEquals("0200000000000475Tarjeta", text(last(72)));
    String closing = text(last(34));
    // The closing command carries the closing message and a CRLF, and ends with the barcode text.
    assertTrue(closing.startsWith("Gracias\r\n"));
    assertTrue(closing.endsWith("https://example.test/f/42"));
  }

  @Test
  public void startClosingSendsAdjustmentIgtfOrBoth() throws IOException {
    printer.printInvoice(invoice(Adjustment.NONE, Optional.empty()));
    // Even with no adjustment, a 32 command is still sent, carrying A0000.
    assertEquals("A0000", text(last(32)));

    printer.printInvoice(invoice(Adjustment.NONE, Optional.of(new BigDecimal("4.75"))));
    // With only IGTF, the single 32 command carries JK followed by 4.75 in 14 digits.
    assertEquals("JK00000000000475", text(last(32)));

    printer.printInvoice(invoice(Adjustment.amountDiscount(new BigDecimal("1.5")), Optional.of(new BigDecimal("4.75"))));
    List<byte[]> printed = simulated.printed();
    List<String> closings = new ArrayList<>();
    // The last nine commands all belong to the third invoice, so only its two 32 commands are
    // collected: first the amount discount (1.5 as 00000000000150 after d), then IGTF.
    for (byte[] command : printed.subList(printed.size() - 9, printed.size())) {
      if (command[1] == 32) {
        closings.add(text(command));
      }
    }
    assertEquals(List.of("d00000000000150", "JK00000000000475"), closings);
  }

  @Test
  public void openInvoiceRetriesOnceOverAnOpenDocument() throws IOException {
    // The open command is rejected once as though a document were already open. The printer then
    // sends 19 and 14 and opens again.
    simulated.reject(0, 1, StatusCondition.DOCUMENT_OPEN, StatusCondition.COMMAND_NOT_EXECUTED);
    printer.printInvoice(invoice(Adjustment.NONE, Optional.empty()));
    assertEquals(List.of("19", "14", "0", "62"), codes().subList(0, 4));

    // Two rejections of the open command use up the single retry and surface as
    // PrinterCommandRejectedException.
    simulated.reject(0, 2, StatusCondition.DOCUMENT_OPEN, StatusCondition.COMMAND_NOT_EXECUTED);
    assertThrows(PrinterCommandRejectedException.class, () -> printer.printInvoice(invoice(Adjustment.NONE, Optional.empty())));

    // A paper-out rejection of the open command is not retried, and the exception carries the
    // printer's status.
    simulated.reject(0, 1, StatusCondition.PAPER_OUT);
    PrinterCommandRejectedException rejected = assertThrows(PrinterCommandRejectedException.class,
        () -> printer.printInvoice(invoice(Adjustment.NONE, Optional.empty())));
    assertTrue(rejected.status().has(StatusCondition.PAPER_OUT));
  }

  @Test
  public void rejectedStepCancelsTheDocument() {
    // Every item command is rejected. The exception keeps the tax-rate condition, and the printer
    // sends 19 and 14 afterwards, leaving the simulator with no open document.
    simulated.reject(62, Integer.MAX_VALUE, StatusCondition.TAX_RATE_NOT_PROGRAMMED);
    PrinterCommandRejectedException rejected = assertThrows(PrinterCommandRejectedException.class,
        () -> printer.printInvoice(invoice(Adjustment.NONE, Optional.empty())));

    assertTrue(rejected.status().has(StatusCondition.TAX_RATE_NOT_PROGRAMMED));
    assertFalse(simulated.documentOpen());
    assertEquals(List.of("19", "0", "19", "14"), codes());
  }

  @Test
  public void printsCreditNote() throws IOException {
    CreditNote note = new CreditNote(new Customer("Ana Pérez", "V12345678", ""), "ZPA1234567", 41,
        LocalDateTime.of(2026, 12, 15, 9, 30, 5), List.of(item("A1", "10.50")), Adjustment.NONE, "Devolución");
    IssuedDocument document = printer.printCreditNote(note);

    assertEquals("000042", document.couponNumber());
    assertEquals("000042", document.fiscalDocumentNumber());
    // A credit note opens with 89 instead of 0 and reads only information 6 at the end. Both
    // returned numbers are 000042.
    assertEquals(List.of("19", "89", "62", "32", "34", "23/6"), codes());
    // The open command ends with the original issue date as day, month and two-digit year, then
    // the time as hours, minutes and seconds, then invoice 41 in six digits.
    assertTrue(text(last(89)).endsWith("151226093005000041"));
  }

  @Test
  public void printsReadingsAndReports() throws IOException {
    printer.printXReading();
    printer.printReductionReport();
    // The reduction report raises the count from 7 to 8, which is read back through information 9.
    assertEquals("0008", printer.readReductionCount());

    printer.printDetailTapeByDate(LocalDate.of(2026, 12, 1), LocalDate.of(2026, 12, 15));
    printer.printDetailTapeByCoupon(12, 40);
    printer.printFiscalMemoryByDate(LocalDate.of(2026, 11, 1), LocalDate.of(2026, 11, 30));
    printer.printFiscalMemoryByReduction(12, 20);
    List<byte[]> printed = simulated.printed();
    // A detail tape by date is sent as D followed by both dates, each as day, month and two-digit
    // year.
    assertEquals("D011226151226", text(printed.get(3)));
    // A detail tape by coupon is sent as C, then the first and last coupon in six digits each,
    // followed by 001.
    assertEquals("C000012000040001", text(printed.get(4)));
    // Fiscal memory ranges end in I, after either the two dates or the two six-digit reduction
    // numbers.
    assertEquals("011126301126I", text(printed.get(5)));
    assertEquals("000012000020I", text(printed.get(6)));
    // Both detail tape prints use code 99, and both fiscal memory prints use code 8.
    assertEquals(List.of("6", "5", "23/9", "99", "99", "8", "8"), codes());
  }

  @Test
  public void opensCashDrawer() throws IOException {
    printer.openCashDrawer();
    assertArrayEquals(new byte[] {0x1b, 22, 100}, last(22));
  }

  @Test
  public void printsNonFiscalDocuments() throws IOException {
    // The 1250 characters go out in pieces of at most 600: 600, 600 and 50 characters, then the
    // closing command 21.
    assertEquals("000042", printer.printManagementReport("x".repeat(1250)));
    List<byte[]> printed = simulated.printed();
    assertEquals(600, printed.get(0).length - 2);
    assertEquals(50, printed.get(2).length - 2);
    assertEquals(21, printed.get(3)[1]);

    assertEquals("000043", printer.registerCashWithdrawal(new BigDecimal("20")));
    // SA followed by 20 as 14 digits with two implied decimals.
    assertEquals("SA00000000002000", text(last(25)));
    assertEquals("000044", printer.registerCashDeposit(new BigDecimal("5"), "Efectivo"));
    // A deposit also appends its description, padded to 16 characters.
    assertEquals(String.format("SU00000000000500%-16s", "Efectivo"), text(last(25)));
    assertEquals("000045", printer.printNonFiscalReceipt(3, new BigDecimal("1"), ""));
    assertEquals("0300000000000100", text(last(25)));
    assertEquals("000046", printer.printLinkedVoucher("Tarjeta", new BigDecimal("14.75"), 42, "Voucher"));
    // The method name padded to 16, then 14.75 in 14 digits, then coupon 42 in six digits. The
    // voucher text follows in a separate 67 command.
    assertEquals(String.format("%-16s00000000001475000042", "Tarjeta"), text(last(66)));
    assertEquals("Voucher", text(last(67)));
    printer.createNonFiscalTotalizer(3, "Propinas");
    // Totalizer index 3 in two digits, then the name padded to 19.
    assertEquals(String.format("03%-19s", "Propinas"), text(last(40)));
    // Each of these non-fiscal documents advances the coupon number, from 42 up to 46, but none of
    // them moves the sales counter.
    assertEquals("000030", printer.readSalesCounter());
  }

  @Test
  public void cancelsLeftoverDocument() throws IOException {
    // Leaves an invoice open by sending the open command straight through a ProtocolSession. The
    // arguments 0 and 1000 are the expected data byte count and the timeout in milliseconds, as in
    // ProtocolRulesTest.
    new ProtocolSession(simulated.transport()).require(FiscalCommands.openInvoice(invoice(Adjustment.NONE, Optional.empty())), 0, 1000);
    // The first call finds the open document and cancels it, returning true. A second call finds
    // nothing open and returns false.
    assertTrue(printer.cancelLeftoverDocument());
    assertFalse(simulated.documentOpen());
    assertFalse(printer.cancelLeftoverDocument());
  }

  @Test
  public void failuresBecomeProtocolExceptionsAndCashierSentences() {
    // A NAK reply becomes a PrinterProtocolException, and CashierMessage turns it into the
    // sentence asking the cashier to check power and connection.
    simulated.setNegative(true);
    PrinterProtocolException nak = assertThrows(PrinterProtocolException.class, printer::readStatus);
    assertTrue(nak.getMessage().contains("NAK"));
    assertEquals("La impresora no responde. Revisa que esté encendida y conectada, y vuelve a intentar.", CashierMessage.describe(nak));

    simulated.setNegative(false);
    // A printer that never replies produces a protocol exception about the timeout.
    simulated.setSilent(true);
    assertTrue(assertThrows(PrinterProtocolException.class, printer::readStatus).getMessage().contains("did not answer in time"));

    // This transport answers each write with a single byte and then nothing, so a reply never
    // completes. readStatus must fail with a protocol exception rather than wait.
    PrinterTransport chatty = new PrinterTransport() {
      private boolean answered;

      @Override
      public void write(byte[] bytes) {
        answered = false;
      }

      @Override
      public int read(byte[] buffer, int timeout) {
        if (answered) {
          return 0;
        }
        answered = true;
        buffer[0] = 7;
        return 1;
      }

      @Override
      public void close() {
      }
    };
    assertThrows(PrinterProtocolException.class, () -> new BematechPrinter(chatty).readStatus());

    simulated.setSilent(false);
    // Code 0x06 is the X reading, seen as 6 in codes(). A printer-error rejection maps to the
    // sentence asking the cashier to power-cycle the printer.
    simulated.reject(0x06, 1, StatusCondition.PRINTER_ERROR);
    PrinterCommandRejectedException rejected = assertThrows(PrinterCommandRejectedException.class, printer::printXReading);
    assertEquals("La impresora está en error. Apágala, enciéndela y vuelve a intentar.", CashierMessage.describe(rejected));
    // A plain IOException maps to the sentence about the fiscal printer not being connected.
    assertEquals("La impresora fiscal no está conectada. Revisa el cable USB y que esté encendida.",
        CashierMessage.describe(new IOException("gone")));
  }
}
