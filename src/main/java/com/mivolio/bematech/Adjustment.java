package com.mivolio.bematech;

import java.math.BigDecimal;

/** Discount or nothing, applied when closing a fiscal document. */
public final class Adjustment {

  /**
   * The kind decides how the value is read: as a percentage, as an amount, or ignored for NONE.
   */
  enum Kind { NONE, PERCENTAGE_DISCOUNT, AMOUNT_DISCOUNT }

  /** No adjustment. */
  public static final Adjustment NONE = new Adjustment(Kind.NONE, BigDecimal.ZERO);

  private final Kind kind;
  private final BigDecimal value;

  /**
   * Private, so NONE and the two factories are the only instances. Callers compare against NONE by
   * identity, so percentageDiscount(0) still counts as an adjustment. Values are not checked.
   */
  private Adjustment(Kind kind, BigDecimal value) {
    this.kind = kind;
    this.value = value;
  }

  /** A discount expressed as a percentage of the document total. */
  public static Adjustment percentageDiscount(BigDecimal percent) { return new Adjustment(Kind.PERCENTAGE_DISCOUNT, percent); }
  /** A discount expressed as a fixed amount. */
  public static Adjustment amountDiscount(BigDecimal amount) { return new Adjustment(Kind.AMOUNT_DISCOUNT, amount); }

  Kind kind() { return kind; }
  BigDecimal value() { return value; }
}
