/*
 * Builds the raw byte arrays for each fiscal printer operation, one static method per operation,
 * without sending anything or keeping state. Each method starts a Command, which writes the escape
 * byte and its command-code bytes. It then appends fields in the order that command needs and
 * returns a new array. Numbers become zero-padded digit strings with implied decimals through
 * FiscalNumber. Text becomes code page bytes through PrinterText, either space-padded to a fixed
 * width, NUL-terminated, or cut to a limit and sent as is.
 */
package com.mivolio.bematech;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

final class FiscalCommands {

  private static final int FIRST_OWNER = 1;
  /**
   * Digit widths count digits after the decimal point is dropped, so fourteen digits with two
   * decimals hold at most 999999999999.99; a larger or negative value makes FiscalNumber throw
   * IllegalArgumentException.
   */
  private static final int AMOUNT_DIGITS = 14;
  private static final int QUANTITY_DIGITS = 7;
  private static final int ITEM_ADJUSTMENT_DIGITS = 10;
  private static final int PERCENTAGE_DIGITS = 4;
  private static final int REDUCTION_DIGITS = 4;
  private static final int UNIT_PRICE_DIGITS = 14;
  private static final String ITEM_RESERVED_FIELD = "00000000000000000000";
  private static final String ITEM_FIXED_FIELD = "01";
  private static final String CASH_WITHDRAWAL = "SA";
  private static final String CASH_DEPOSIT = "SU";
  private static final String DETAIL_TAPE_BY_DATE = "D";
  private static final String DETAIL_TAPE_BY_COUPON = "C";
  private static final String PRINTED_REPORT = "I";
  private static final String REDUCTION_PREFIX = "00";
  private static final String LINE_BREAK = "\r\n";
  private static final String IGTF_MODE = "JK";
  private static final byte ESCAPE = 27;
  private static final byte GROUP_SEPARATOR = 29;
  private static final byte BARCODE_COMMAND = 107;
  private static final int PDF417_SYMBOLOGY = 128;
  private static final int BITS_PER_BYTE = 8;
  private static final int BYTE_MASK = 255;
  private static final int TWO_DECIMALS = 2;
  private static final int THREE_DECIMALS = 3;
  private static final int UNIT_LENGTH = 2;
  /**
   * These package-visible limits are the sizes the builders cut or pad text to.
   */
  static final int BARCODE_CLOSING_MESSAGE_LENGTH = 490;
  static final int ITEM_CODE_LENGTH = 48;
  static final int ITEM_DESCRIPTION_LENGTH = 200;
  static final int PAYMENT_DESCRIPTION_LENGTH = 80;
  static final int BARCODE_CONTENT_LENGTH = 1024;
  static final int CUSTOMER_NAME_LENGTH = 41;
  static final int CUSTOMER_RIF_LENGTH = 18;
  static final int CUSTOMER_ADDRESS_LENGTH = 133;
  static final int SERIAL_NUMBER_LENGTH = 15;
  static final int COUPON_NUMBER_LENGTH = 6;
  static final int CLOSING_MESSAGE_LENGTH = 320;
  static final int TOTALIZER_NAME_LENGTH = 19;
  static final int PAYMENT_METHOD_LENGTH = 16;
  static final int TEXT_CHUNK_LENGTH = 600;
  private static final int PAYMENT_INDEX_DIGITS = 2;
  private static final int TOTALIZER_DIGITS = 2;
  private static final int OWNER_DIGITS = 3;
  private static final int CASH_DRAWER_PULSE_MILLISECONDS = 100;
  /**
   * Dates are sent as six digits: day, month, two-digit year; times the same way as hour, minute
   * and second.
   */
  private static final DateTimeFormatter PRINTER_DATE = DateTimeFormatter.ofPattern("ddMMyy");
  private static final DateTimeFormatter PRINTER_TIME = DateTimeFormatter.ofPattern("HHmmss");

  private FiscalCommands() {
  }

  /**
   * With a customer, the name, RIF and address are appended, each padded with spaces or cut to 41,
   * 18 and 133 bytes; without one the command holds only the escape and code bytes.
   */
  static byte[] openInvoice(Invoice invoice) {
    var command = new Command(0);
    invoice.customer().ifPresent(customer -> command
        .add(PrinterText.fixed(customer.name(), CUSTOMER_NAME_LENGTH))
        .add(PrinterText.fixed(customer.rif(), CUSTOMER_RIF_LENGTH))
        .add(PrinterText.fixed(customer.address(), CUSTOMER_ADDRESS_LENGTH)));
    return command.bytes();
  }

  /**
   * Fields follow a fixed order. For example, unit price 12.5 with three decimals becomes
   * "00000000012500" and quantity 1.5 becomes "0001500". The two ten-digit adjustment fields are
   * always zero. Code and description are cut to 48 and 200 bytes, then NUL-terminated.
   */
  static byte[] sellItem(InvoiceItem item) {
    return new Command(62, 71)
        .add(PrinterText.fixed(item.taxRate(), UNIT_LENGTH))
        .add(FiscalNumber.digits(item.unitPrice(), THREE_DECIMALS, UNIT_PRICE_DIGITS))
        .add(FiscalNumber.digits(item.quantity(), THREE_DECIMALS, QUANTITY_DIGITS))
        .add(FiscalNumber.digits(BigDecimal.ZERO, TWO_DECIMALS, ITEM_ADJUSTMENT_DIGITS))
        .add(FiscalNumber.digits(BigDecimal.ZERO, TWO_DECIMALS, ITEM_ADJUSTMENT_DIGITS))
        .add(ascii(ITEM_FIXED_FIELD))
        .add(ascii(ITEM_RESERVED_FIELD))
        .add(PrinterText.fixed(item.unit(), UNIT_LENGTH))
        .add(PrinterText.terminated(item.code(), ITEM_CODE_LENGTH))
        .add(PrinterText.terminated(item.description(), ITEM_DESCRIPTION_LENGTH))
        .bytes();
  }

  /**
   * A percentage of 10 becomes "1000" in four digits, so at most 99.99 fits. Any kind other than
   * the two discounts sends "A" with a zero percentage and ignores the adjustment value.
   */
  static byte[] startClosing(Adjustment adjustment) {
    var command = new Command(32);
    return switch (adjustment.kind()) {
      case PERCENTAGE_DISCOUNT -> command.add(ascii("D"))
          .add(FiscalNumber.digits(adjustment.value(), TWO_DECIMALS, PERCENTAGE_DIGITS)).bytes();
      case AMOUNT_DISCOUNT -> command.add(ascii("d"))
          .add(FiscalNumber.digits(adjustment.value(), TWO_DECIMALS, AMOUNT_DIGITS)).bytes();
      default -> command.add(ascii("A"))
          .add(FiscalNumber.digits(BigDecimal.ZERO, TWO_DECIMALS, PERCENTAGE_DIGITS)).bytes();
    };
  }

  static byte[] startClosingWithIGTF(BigDecimal foreignCurrencyAmountInBolivars) {
    return new Command(32)
        .add(ascii(IGTF_MODE))
        .add(FiscalNumber.digits(foreignCurrencyAmountInBolivars, TWO_DECIMALS, AMOUNT_DIGITS))
        .bytes();
  }

  /**
   * The method index takes two digits, so only 0 to 99 fit. A description is cut to 80 characters
   * and appended without padding or terminator; an empty one is left out entirely.
   */
  static byte[] pay(Payment payment) {
    var command = new Command(72)
        .add(FiscalNumber.integer(payment.methodIndex(), PAYMENT_INDEX_DIGITS))
        .add(FiscalNumber.digits(payment.amount(), TWO_DECIMALS, AMOUNT_DIGITS));
    if (!payment.description().isEmpty()) {
      command.add(PrinterText.encode(cut(payment.description(), PAYMENT_DESCRIPTION_LENGTH)));
    }
    return command.bytes();
  }

  static byte[] finishClosing(String closingMessage) {
    return new Command(34)
        .add(PrinterText.encode(cut(closingMessage, CLOSING_MESSAGE_LENGTH)))
        .bytes();
  }

  /**
   * The message is cut to 490 characters, not 320, and a CRLF separates it from the barcode block
   * that follows.
   */
  static byte[] finishClosingWithBarcode(String closingMessage, Barcode barcode) {
    // The content is cut to 1024 characters; ISO-8859-1 gives one byte per character, so its
    // length always fits in the two length bytes.
    var content = PrinterText.encode(cut(barcode.content(), BARCODE_CONTENT_LENGTH));
    return new Command(34)
        .add(PrinterText.encode(cut(closingMessage, BARCODE_CLOSING_MESSAGE_LENGTH)))
        .add(ascii(LINE_BREAK))
        .add(new byte[] {
            GROUP_SEPARATOR, BARCODE_COMMAND,
            (byte) PDF417_SYMBOLOGY,
            (byte) barcode.errorCorrection(),
            (byte) barcode.height(),
            (byte) barcode.width(),
            (byte) barcode.columns(),
            (byte) (content.length & BYTE_MASK),
            (byte) (content.length >> BITS_PER_BYTE & BYTE_MASK) })
        .add(content)
        .bytes();
  }

  /**
   * The index takes two digits, and the name is padded or cut to 19 bytes.
   */
  static byte[] nameNonFiscalTotalizer(int index, String name) {
    return new Command(40)
        .add(FiscalNumber.integer(index, TOTALIZER_DIGITS))
        .add(PrinterText.fixed(name, TOTALIZER_NAME_LENGTH))
        .bytes();
  }

  static byte[] detailTapeByDate(LocalDate from, LocalDate to) {
    return new Command(99).add(ascii(DETAIL_TAPE_BY_DATE))
        .add(ascii(from.format(PRINTER_DATE)))
        .add(ascii(to.format(PRINTER_DATE)))
        .bytes();
  }

  /**
   * Each coupon number takes six digits, followed by the fixed owner field "001".
   */
  static byte[] detailTapeByCoupon(int from, int to) {
    return new Command(99).add(ascii(DETAIL_TAPE_BY_COUPON))
        .add(FiscalNumber.integer(from, COUPON_NUMBER_LENGTH))
        .add(FiscalNumber.integer(to, COUPON_NUMBER_LENGTH))
        .add(FiscalNumber.integer(FIRST_OWNER, OWNER_DIGITS))
        .bytes();
  }

  /**
   * The original date and time come from one value, which must carry time-of-day fields or the
   * HHmmss format throws.
   */
  static byte[] openCreditNote(CreditNote note) {
    var issuedAt = note.originalIssuedAt();
    return new Command(89)
        .add(PrinterText.fixed(note.customer().name(), CUSTOMER_NAME_LENGTH))
        .add(PrinterText.fixed(note.originalPrinterSerialNumber(), SERIAL_NUMBER_LENGTH))
        .add(PrinterText.fixed(note.customer().rif(), CUSTOMER_RIF_LENGTH))
        .add(ascii(issuedAt.format(PRINTER_DATE)))
        .add(ascii(issuedAt.format(PRINTER_TIME)))
        .add(FiscalNumber.integer(note.originalInvoiceNumber(), COUPON_NUMBER_LENGTH))
        .bytes();
  }

  static byte[] reductionReport() {
    return new Command(5).bytes();
  }

  static byte[] cancelOpenDocument() {
    return new Command(14).bytes();
  }

  static byte[] managementReportText(String text) {
    return new Command(20)
        .add(PrinterText.encode(text))
        .bytes();
  }

  static byte[] closeNonFiscalDocument() {
    return new Command(21).bytes();
  }

  static byte[] openCashDrawer() {
    // The pulse length is written as a single byte after the command codes.
    return new Command(22, CASH_DRAWER_PULSE_MILLISECONDS)
        .bytes();
  }

  static byte[] cashWithdrawal(BigDecimal amount) {
    return nonFiscalReceipt(CASH_WITHDRAWAL, amount, "");
  }

  static byte[] cashDeposit(BigDecimal amount, String payment) {
    return nonFiscalReceipt(CASH_DEPOSIT, amount, payment);
  }

  /**
   * A numeric type is turned into two ASCII digits, for example 3 into "03", filling the same slot
   * as the "SA" and "SU" codes.
   */
  static byte[] nonFiscalReceipt(int type, BigDecimal amount, String payment) {
    var code = new String(
        FiscalNumber.integer(type, PAYMENT_INDEX_DIGITS),
        StandardCharsets.US_ASCII);
    return nonFiscalReceipt(code, amount, payment);
  }

  /**
   * The type text is sent as ASCII as given. A non-empty payment name is padded or cut to 16
   * bytes.
   */
  private static byte[] nonFiscalReceipt(String type, BigDecimal amount, String payment) {
    var command = new Command(25)
        .add(ascii(type))
        .add(FiscalNumber.digits(amount, TWO_DECIMALS, AMOUNT_DIGITS));
    if (!payment.isEmpty()) {
      command.add(PrinterText.fixed(payment, PAYMENT_METHOD_LENGTH));
    }
    return command.bytes();
  }

  static byte[] openLinkedVoucher(String payment, BigDecimal amount, int receiptNumber) {
    return new Command(66)
        .add(PrinterText.fixed(payment, PAYMENT_METHOD_LENGTH))
        .add(FiscalNumber.digits(amount, TWO_DECIMALS, AMOUNT_DIGITS))
        .add(FiscalNumber.integer(receiptNumber, COUPON_NUMBER_LENGTH))
        .bytes();
  }

  /**
   * The text is encoded without any length limit, so a caller must keep it short enough.
   */
  static byte[] freeText(String text) {
    return new Command(67).add(PrinterText.encode(text)).bytes();
  }

  static byte[] fiscalMemoryByDate(LocalDate from, LocalDate to) {
    return new Command(8).add(ascii(from.format(PRINTER_DATE)))
        .add(ascii(to.format(PRINTER_DATE)))
        .add(ascii(PRINTED_REPORT))
        .bytes();
  }

  static byte[] fiscalMemoryByReduction(int from, int to) {
    // Each reduction number becomes six characters, "00" plus four digits, so 12 is sent as
    // "000012".
    return new Command(8).add(ascii(REDUCTION_PREFIX))
        .add(FiscalNumber.integer(from, REDUCTION_DIGITS))
        .add(ascii(REDUCTION_PREFIX))
        .add(FiscalNumber.integer(to, REDUCTION_DIGITS))
        .add(ascii(PRINTED_REPORT))
        .bytes();
  }

  private static byte[] ascii(String text) {
    return text.getBytes(StandardCharsets.US_ASCII);
  }

  /**
   * The cut counts UTF-16 characters, not encoded bytes.
   */
  private static String cut(String text, int maximumLength) {
    return text.length() > maximumLength ? text.substring(0, maximumLength) : text;
  }

  /**
   * Gathers one command's bytes; each method uses a new instance.
   */
  private static final class Command {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    Command(int... commandCodes) {
      bytes.write(ESCAPE);
      for (var commandCode : commandCodes) {
        // ByteArrayOutputStream.write(int) keeps only the low eight bits of each code.
        bytes.write(commandCode);
      }
    }

    Command add(byte[] parameter) {
      bytes.write(parameter, 0, parameter.length);
      return this;
    }

    byte[] bytes() {
      return bytes.toByteArray();
    }
  }
}
