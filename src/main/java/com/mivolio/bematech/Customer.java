/*
 * Immutable holder for a document's customer: name, rif and address. They are stored as given,
 * with no checks, so nulls pass through.
 */
package com.mivolio.bematech;

/**
 * The customer a document is addressed to.
 */
public final class Customer {
  private final String name;
  private final String rif;
  private final String address;

  public Customer(String name, String rif, String address) {
    this.name = name;
    this.rif = rif;
    this.address = address;
  }

  public String name() { return name; }
  public String rif() { return rif; }
  public String address() { return address; }
}
