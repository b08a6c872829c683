/*
 * Holds a credit note's data: the customer, the serial number, invoice number and issue time of
 * the original invoice, the returned items, an adjustment and a closing message.
 * BematechPrinter.printCreditNote passes the note to FiscalCommands.openCreditNote, sells each
 * item, starts closing with the adjustment and finishes with the closing message.
 */
package com.mivolio.bematech;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A credit note against an earlier invoice. No payments are declared for it.
 */
public final class CreditNote {

  private final Customer customer;
  /** Serial number of the printer that issued the original invoice. */
  private final String originalPrinterSerialNumber;
  private final int originalInvoiceNumber;
  private final LocalDateTime originalIssuedAt;
  private final List<InvoiceItem> items;
  private final Adjustment adjustment;
  private final String closingMessage;

  public CreditNote(Customer customer, String originalPrinterSerialNumber, int originalInvoiceNumber, LocalDateTime originalIssuedAt,
                  List<InvoiceItem> items, Adjustment adjustment, String closingMessage) {
    this.customer = customer;
    this.originalPrinterSerialNumber = originalPrinterSerialNumber;
    this.originalInvoiceNumber = originalInvoiceNumber;
    this.originalIssuedAt = originalIssuedAt;
    // The caller's list is copied before it is wrapped, so later changes to that list don't reach
    // the note and items() can't be modified; a null list throws NullPointerException.
    this.items = Collections.unmodifiableList(new ArrayList<>(items));
    this.adjustment = adjustment;
    this.closingMessage = closingMessage;
  }

  public Customer customer() { return customer; }
  public String originalPrinterSerialNumber() { return originalPrinterSerialNumber; }
  public int originalInvoiceNumber() { return originalInvoiceNumber; }
  public LocalDateTime originalIssuedAt() { return originalIssuedAt; }
  public List<InvoiceItem> items() { return items; }
  public Adjustment adjustment() { return adjustment; }
  public String closingMessage() { return closingMessage; }
}
