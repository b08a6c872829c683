package com.mivolio.bematech;

/**
 * The fiscal identifiers returned by the printer after it issues a document.
 *
 * @param couponNumber coupon order number (COO)
 * @param fiscalDocumentNumber fiscal document number
 */
public final class IssuedDocument {

  /**
   * Kept as strings, so any leading zeros are preserved.
   */
  private final String couponNumber;
  private final String fiscalDocumentNumber;

  public IssuedDocument(String couponNumber, String fiscalDocumentNumber) {
    this.couponNumber = couponNumber;
    this.fiscalDocumentNumber = fiscalDocumentNumber;
  }

  public String couponNumber() {
    return couponNumber;
  }

  public String fiscalDocumentNumber() {
    return fiscalDocumentNumber;
  }

  /**
   * Produces text such as "COO 000123, documento 000045".
   */
  @Override
  public String toString() {
    return "COO " + couponNumber + ", documento " + fiscalDocumentNumber;
  }

}
