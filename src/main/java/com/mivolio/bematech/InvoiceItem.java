package com.mivolio.bematech;

import java.math.BigDecimal;

/**
 * Describes one line of sold merchandise.
 *
 * <p>The printer applies VAT with two characters: {@link #EXEMPT}
 * charges no VAT.
 */
public final class InvoiceItem {

  /** Tax rate that excludes the merchandise from VAT. */
  public static final String EXEMPT = "II";

  /** Value stating that the printer does not use a unit. */
  public static final String NO_UNIT = "  ";

  private final String code;
  private final String description;
  private final String taxRate;
  private final BigDecimal quantity;
  private final BigDecimal unitPrice;
  /**
   * unit and taxRate are written as fixed two-character fields: longer values are cut and shorter
   * ones are padded with spaces.
   */
  private final String unit;

  /** Creates an item without unit. */
  public InvoiceItem(String code, String description, String taxRate, BigDecimal quantity,
      BigDecimal unitPrice) {
    // NO_UNIT is two spaces, which fills the unit field exactly.
    this(code, description, taxRate, quantity, unitPrice, NO_UNIT);
  }

  /**
   * Creates an item.
   *
   * @param taxRate {@link #EXEMPT} or the VAT code configured in the printer
   * @param unit    two-character unit, or {@link #NO_UNIT}
   */
  public InvoiceItem(
      String code,
      String description,
      String taxRate,
      BigDecimal quantity,
      BigDecimal unitPrice,
      String unit) {
    // Values are stored unchecked. Range errors appear only when FiscalNumber encodes quantity and
    // price.
    this.code = code;
    this.description = description;
    this.taxRate = taxRate;
    this.quantity = quantity;
    this.unitPrice = unitPrice;
    this.unit = unit;
  }

  public String code() {
    return code;
  }

  public String description() {
    return description;
  }

  public String taxRate() {
    return taxRate;
  }

  public BigDecimal quantity() {
    return quantity;
  }

  public BigDecimal unitPrice() {
    return unitPrice;
  }

  public String unit() {
    return unit;
  }

}
