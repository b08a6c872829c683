/*
 * Holds one tendered amount with the index of a payment method configured in the printer and an
 * optional description. FiscalCommands.pay sends the index as two digits and leaves out an empty
 * description.
 */
package com.mivolio.bematech;

import java.math.BigDecimal;

/**
 * Tendered amount using predefined payment method {@code methodIndex}.
 */
public final class Payment {

  public static final int CASH = 1;

  private final int methodIndex;
  private final BigDecimal amount;
  private final String description;

  /**
   * An empty description means none is sent.
   */
  public Payment(int methodIndex, BigDecimal amount) {
    this(methodIndex, amount, "");
  }

  public Payment(int methodIndex, BigDecimal amount, String description) {
    this.methodIndex = methodIndex;
    this.amount = amount;
    this.description = description;
  }

  public int methodIndex() {
    return methodIndex;
  }

  public BigDecimal amount() {
    return amount;
  }

  public String description() {
    return description;
  }

}
