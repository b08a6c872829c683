package com.mivolio.bematech;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Describes one receipt to be issued by the printer.
 *
 * @param customer               optional fiscal customer
 * @param items                  sold items in receipt order
 * @param adjustment             receipt discount or surcharge
 * @param payments               tendered payments
 * @param closingMessage         fiscal message (cut to 320 characters, or 490 with a barcode)
 * @param foreignCurrencyAmountInBolivars optional foreign-currency amount
 *     converted to bolivars; when present the closing starts in IGTF mode
 * @param barcode optional PDF-417 barcode
 */
public final class Invoice {

  /**
   * An empty customer makes openInvoice send no customer fields.
   */
  private final Optional<Customer> customer;
  private final List<InvoiceItem> items;
  private final Adjustment adjustment;
  private final List<Payment> payments;
  private final String closingMessage;
  private final Optional<BigDecimal> foreignCurrencyAmountInBolivars;
  private final Optional<Barcode> barcode;

  /**
   * Builds an invoice with no foreign-currency amount and no barcode.
   */
  public Invoice(Optional<Customer> customer, List<InvoiceItem> items, Adjustment adjustment, List<Payment> payments,
      String closingMessage) {
    this(customer, items, adjustment, payments, closingMessage, Optional.empty(), Optional.empty());
  }

  public Invoice(
      Optional<Customer> customer,
      List<InvoiceItem> items,
      Adjustment adjustment,
      List<Payment> payments,
      String closingMessage,
      Optional<BigDecimal> foreignCurrencyAmountInBolivars,
      Optional<Barcode> barcode) {
    // Optionals are stored as given; a null is not turned into an empty Optional.
    this.customer = customer;
    // The lists are copied, so later changes to the caller's lists do not reach the invoice. The
    // accessors return read-only views.
    this.items = Collections.unmodifiableList(new ArrayList<>(items));
    this.adjustment = adjustment;
    this.payments = Collections.unmodifiableList(new ArrayList<>(payments));
    this.closingMessage = closingMessage;
    this.foreignCurrencyAmountInBolivars = foreignCurrencyAmountInBolivars;
    this.barcode = barcode;
  }

  public Optional<BigDecimal> foreignCurrencyAmountInBolivars() {
    return foreignCurrencyAmountInBolivars;
  }

  public Optional<Barcode> barcode() {
    return barcode;
  }

  public Optional<Customer> customer() {
    return customer;
  }

  public List<InvoiceItem> items() {
    return items;
  }

  public Adjustment adjustment() {
    return adjustment;
  }

  public List<Payment> payments() {
    return payments;
  }

  public String closingMessage() {
    return closingMessage;
  }

}
