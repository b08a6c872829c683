package com.mivolio.bematech;

/** A barcode to print with a coupon. */
public final class Barcode {

  /** Default error-correction level. */
  public static final int DEFAULT_ERROR_CORRECTION = 4;
  /** Default barcode height. */
  public static final int DEFAULT_HEIGHT = 100;
  /** Default barcode width. */
  public static final int DEFAULT_WIDTH = 1;
  /** Column count that leaves the number of columns automatic. */
  public static final int AUTOMATIC_COLUMNS = 0;

  /**
   * All fields are stored as given. Neither the content nor the sizes are checked.
   */
  private final String content;
  private final int errorCorrection;
  private final int height;
  private final int width;
  private final int columns;

  /** A barcode with the default dimensions. */
  public Barcode(String content) {
    // Uses error correction 4, height 100, width 1 and automatic columns (0).
    this(content, DEFAULT_ERROR_CORRECTION, DEFAULT_HEIGHT, DEFAULT_WIDTH, AUTOMATIC_COLUMNS);
  }

  /**
   * @param errorCorrection error-correction level.
   * @param height barcode height.
   * @param width barcode width.
   * @param columns number of columns (0 for automatic).
   */
  public Barcode(String content, int errorCorrection, int height, int width, int columns) {
    this.content = content;
    this.errorCorrection = errorCorrection;
    this.height = height;
    this.width = width;
    this.columns = columns;
  }

  public String content() { return content; }
  public int errorCorrection() { return errorCorrection; }
  public int height() { return height; }
  public int width() { return width; }
  public int columns() { return columns; }
}
