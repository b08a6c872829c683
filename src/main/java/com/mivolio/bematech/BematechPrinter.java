package com.mivolio.bematech;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** The fiscal printer, driven over a transport that is released on close. */
public final class BematechPrinter implements AutoCloseable {

  // The printer's clock reports ddMMyy followed by time, with no separators.
  private static final DateTimeFormatter PRINTER_CLOCK = DateTimeFormatter.ofPattern("ddMMyyHHmmss");

  /**
   * The session sends every command over this transport. close() releases only the transport.
   */
  private final PrinterTransport transport;
  private final ProtocolSession session;

  public BematechPrinter(PrinterTransport transport) {
    this.transport = transport;
    this.session = new ProtocolSession(transport);
  }

  // Reading the printer

  /** What the printer is doing when asked. */
  public PrinterStatus readStatus() throws IOException {
    // Expects no data bytes back and keeps only the status.
    return session.send(BematechCommands.STATUS, 0, defaultTimeoutMs).status();
  }

  public String readSerialNumber() throws IOException {
    // Twenty bytes of ISO-8859-1 text, with surrounding spaces trimmed.
    return new String(readInformation(BematechCommands.InformationIndex.SERIAL_NUMBER), StandardCharsets.ISO_8859_1).trim();
  }

  public String readCouponNumber() throws IOException {
    // Returned as the decoded digit string, not as a number.
    return BinaryCodedDecimal.decode(readInformation(BematechCommands.InformationIndex.COUPON_NUMBER));
  }

  public String readReductionCount() throws IOException {
    return BinaryCodedDecimal.decode(readInformation(BematechCommands.InformationIndex.REDUCTION_COUNT));
  }

  public String readFirmwareVersion() throws IOException {
    return BinaryCodedDecimal.decode(readInformation(BematechCommands.InformationIndex.FIRMWARE_VERSION));
  }

  /** The printer's clock, as of the moment the question was asked. */
  public LocalDateTime readDateTime() throws IOException {
    // Six BCD bytes decode to twelve digits in ddMMyyHHmmss. The two-digit year is read as 2000 to
    // 2099.
    return LocalDateTime.parse(BinaryCodedDecimal.decode(readInformation(BematechCommands.InformationIndex.DATE_TIME)), PRINTER_CLOCK);
  }

  /** The printer's sales counter. */
  public String readSalesCounter() throws IOException {
    return BinaryCodedDecimal.decode(readInformation(BematechCommands.InformationIndex.SALES_COUNTER));
  }

  // What prints on paper

  public IssuedDocument printInvoice(Invoice invoice) throws IOException {
    // Clears any stale document first so this invoice does not land inside it. The order is open,
    // items, start closing, payments, finish closing.
    cancelLeftoverDocument();
    // Only printer rejections trigger the cancel. Transport or protocol failures propagate and may
    // leave the document open until the next print clears it.
    try {
      openInvoice(invoice);
      for (InvoiceItem item : invoice.items()) {
        documentStep(FiscalCommands.sellItem(item));
      }
      startClosing(invoice);
      for (Payment payment : invoice.payments()) {
        documentStep(FiscalCommands.pay(payment));
      }
      documentStep(invoice.barcode()
          .map(barcode -> FiscalCommands.finishClosingWithBarcode(invoice.closingMessage(), barcode))
          .orElse(FiscalCommands.finishClosing(invoice.closingMessage())));
    } catch (PrinterCommandRejectedException e) {
      // Don't leave the failed document open.
      cancelLeftoverDocument();
      throw e;
    }
    // Read after the document is closed. A failure here throws even though the invoice has
    // printed.
    return new IssuedDocument(readCouponNumber(), readSalesCounter());
  }

  /**
   * Starts the closing: with the adjustment when there is one or no IGTF is due, then with
   * the IGTF when it is due.
   */
  private void startClosing(Invoice invoice) throws IOException {
    // With NONE and no IGTF, only startClosing(NONE) is sent. With an adjustment and IGTF, both
    // are sent, adjustment first. With NONE and IGTF, only the IGTF step is sent.
    Optional<BigDecimal> igtfDueInBs = invoice.foreignCurrencyAmountInBolivars();
    if (invoice.adjustment() != Adjustment.NONE || !igtfDueInBs.isPresent()) {
      documentStep(FiscalCommands.startClosing(invoice.adjustment()));
    }
    if (igtfDueInBs.isPresent()) {
      documentStep(FiscalCommands.startClosingWithIGTF(igtfDueInBs.get()));
    }
  }

  /** Names one of the printer's non-fiscal totalizers. */
  public PrinterStatus createNonFiscalTotalizer(int index, String description) throws IOException {
    return session.require(FiscalCommands.nameNonFiscalTotalizer(index, description), 0, defaultTimeoutMs).status();
  }

  /** Prints the detailed sales tape for a date range. */
  public PrinterStatus printDetailTapeByDate(LocalDate from, LocalDate to) throws IOException {
    // Long timeout of 900000 ms, which is 15 minutes.
    return session.require(FiscalCommands.detailTapeByDate(from, to), 0, longOperationTimeoutMs).status();
  }

  /** Prints the detailed sales tape for a range of coupons. */
  public PrinterStatus printDetailTapeByCoupon(int firstCoupon, int lastCoupon) throws IOException {
    return session.require(FiscalCommands.detailTapeByCoupon(firstCoupon, lastCoupon), 0, longOperationTimeoutMs).status();
  }

  /** Prints a credit note against an earlier invoice. No payments are declared for it. */
  public IssuedDocument printCreditNote(CreditNote creditNote) throws IOException {
    cancelLeftoverDocument();
    try {
      documentStep(FiscalCommands.openCreditNote(creditNote));
      for (InvoiceItem item : creditNote.items()) {
        documentStep(FiscalCommands.sellItem(item));
      }
      // No payment steps. Closing goes straight from the adjustment to the message.
      documentStep(FiscalCommands.startClosing(creditNote.adjustment()));
      documentStep(FiscalCommands.finishClosing(creditNote.closingMessage()));
    } catch (PrinterCommandRejectedException e) {
      cancelLeftoverDocument();
      throw e;
    }
    String number = readCouponNumber();
    // The sales counter is not read, so the coupon number fills both fields.
    return new IssuedDocument(number, number);
  }

  /** Prints the reduction report. */
  public PrinterStatus printReductionReport() throws IOException {
    return session.require(FiscalCommands.reductionReport(), 0, longOperationTimeoutMs).status();
  }

  public PrinterStatus openCashDrawer() throws IOException {
    return session.require(FiscalCommands.openCashDrawer(), 0, defaultTimeoutMs).status();
  }

  /**
   * Prints free text as a management report, sent in chunks of at most 600 characters.
   */
  public String printManagementReport(String text) throws IOException {
    // Unlike invoices, this does not cancel a leftover document first. Empty text sends only the
    // close.
    for (String chunk : chunks(text)) {
      documentStep(FiscalCommands.managementReportText(chunk));
    }
    documentStep(FiscalCommands.closeNonFiscalDocument());
    return readCouponNumber();
  }

  /** Records a cash withdrawal: money leaving the drawer. */
  public String registerCashWithdrawal(BigDecimal amountInBolivars) throws IOException {
    documentStep(FiscalCommands.cashWithdrawal(amountInBolivars));
    return readCouponNumber();
  }

  /** Records a cash deposit: money entering the drawer. */
  public String registerCashDeposit(BigDecimal amountInBolivars, String closingMessage) throws IOException {
    documentStep(FiscalCommands.cashDeposit(amountInBolivars, closingMessage));
    return readCouponNumber();
  }

  /** Prints a non-fiscal receipt. */
  public String printNonFiscalReceipt(int movementCode, BigDecimal amountInBolivars, String closingMessage) throws IOException {
    documentStep(FiscalCommands.nonFiscalReceipt(movementCode, amountInBolivars, closingMessage));
    return readCouponNumber();
  }

  /** Prints a linked voucher followed by its free-text lines. */
  public String printLinkedVoucher(String closingMessage, BigDecimal amountInBolivars, int installments, String voucherProse) throws IOException {
    documentStep(FiscalCommands.openLinkedVoucher(closingMessage, amountInBolivars, installments));
    for (String chunk : chunks(voucherProse)) {
      documentStep(FiscalCommands.freeText(chunk));
    }
    documentStep(FiscalCommands.closeNonFiscalDocument());
    return readCouponNumber();
  }

  /** The fiscal memory between two dates. */
  public PrinterStatus printFiscalMemoryByDate(LocalDate from, LocalDate to) throws IOException {
    return session.require(FiscalCommands.fiscalMemoryByDate(from, to), 0, longOperationTimeoutMs).status();
  }

  /** The fiscal memory between two reductions. */
  public PrinterStatus printFiscalMemoryByReduction(int firstReduction, int lastReduction) throws IOException {
    return session.require(FiscalCommands.fiscalMemoryByReduction(firstReduction, lastReduction), 0, longOperationTimeoutMs).status();
  }

  /**
   * Splits into 600-character pieces, so 1250 characters give 600, 600 and 50. Empty text gives an
   * empty list.
   */
  private static List<String> chunks(String text) {
    List<String> result = new ArrayList<>();
    for (int start = 0; start < text.length(); start += FiscalCommands.TEXT_CHUNK_LENGTH) {
      result.add(text.substring(start, Math.min(text.length(), start + FiscalCommands.TEXT_CHUNK_LENGTH)));
    }
    return result;
  }

  /**
   * Opens the invoice, recovering once from a document the printer has left open.
   */
  private void openInvoice(Invoice invoice) throws IOException {
    // Only one retry. A second rejection propagates to the caller.
    try {
      documentStep(FiscalCommands.openInvoice(invoice));
    } catch (PrinterCommandRejectedException e) {
      // Rejections for any other reason are rethrown unchanged.
      if (!e.status().has(StatusCondition.DOCUMENT_OPEN)) {
        throw e;
      }
      documentStep(FiscalCommands.cancelOpenDocument());
      documentStep(FiscalCommands.openInvoice(invoice));
    }
  }

  /**
   * Cancels a document left open by an earlier attempt, if there is one. Returns whether
   * it found such a document.
   */
  public boolean cancelLeftoverDocument() throws IOException {
    // Costs one status read. The cancel is sent only when a document is open.
    if (readStatus().has(StatusCondition.DOCUMENT_OPEN)) {
      documentStep(FiscalCommands.cancelOpenDocument());
      return true;
    }
    return false;
  }

  /** Runs one step of a document already underway. */
  private void documentStep(byte[] command) throws IOException {
    // Expects no data back and allows 60 seconds per step. Callers catch
    // PrinterCommandRejectedException from here.
    session.require(command, 0, documentStepTimeoutMs);
  }

  /** Prints an X reading. */
  public PrinterStatus printXReading() throws IOException {
    return session.require(BematechCommands.X_READING, 0, longOperationTimeoutMs).status();
  }

  private byte[] readInformation(BematechCommands.InformationIndex index) throws IOException {
    // The reply must carry exactly the index's data length.
    return session.require(index.command(), index.dataLength(), defaultTimeoutMs).data();
  }

  // Timeout for queries and short commands.
  private final int defaultTimeoutMs = ProtocolSession.STANDARD_DEADLINE_MILLISECONDS;
  // Timeout for each step of a document in progress.
  private final int documentStepTimeoutMs = ProtocolSession.DOCUMENT_DEADLINE_MILLISECONDS;
  // Timeout for reports and tapes that take long to print.
  private final int longOperationTimeoutMs = ProtocolSession.REPORT_DEADLINE_MILLISECONDS;

  @Override
  public void close() throws IOException {
    // The session is not closed separately. It shares this transport.
    transport.close();
  }
}
