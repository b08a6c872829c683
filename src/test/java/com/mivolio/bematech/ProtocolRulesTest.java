/*
 * Checks the protocol building blocks one rule at a time, without BematechPrinter. It covers the
 * frame layout, fixed-width numbers, code page 850 text, the sell-item field layout, packed
 * decimal reads, and how ProtocolSession handles a stale reply and its deadline.
 */
package com.mivolio.bematech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import stubs.host.SimulatedFiscalPrinter;

public class ProtocolRulesTest {

  private static String ascii(byte[] bytes) {
    return new String(bytes, StandardCharsets.ISO_8859_1);
  }

  @Test
  public void framesCarryLengthAndSumLowByteFirst() {
    // The length 4 counts the two command bytes plus the two sum bytes, and the sum is 0x1b + 5 =
    // 0x20. Both values are written low byte first.
    assertArrayEquals(new byte[] {2, 4, 0, 0x1b, 5, 0x20, 0}, ProtocolFrame.encode(new byte[] {0x1b, 5}));
    byte[] large = new byte[300];
    java.util.Arrays.fill(large, (byte) 0xff);
    byte[] frame = ProtocolFrame.encode(large);
    // 300 bytes plus 2 sum bytes give a length of 302 = 0x012e. The sum 300 × 255 = 76500 is kept
    // to 16 bits, giving 0x2ad4.
    assertEquals(0x2e, frame[1] & 0xff);
    assertEquals(0x01, frame[2] & 0xff);
    assertEquals(300 * 255 & 0xff, frame[frame.length - 2] & 0xff);
    assertEquals(300 * 255 >> 8 & 0xff, frame[frame.length - 1] & 0xff);
    // A 1001-byte command is refused.
    assertThrows(IllegalArgumentException.class, () -> ProtocolFrame.encode(new byte[1001]));
  }

  @Test
  public void fiscalNumbersRoundAndRefuse() {
    // 12.345 at two decimals rounds up to 1235 and is padded to 14 digits. 10000 at three decimals
    // needs 8 digits, so it is refused for width 7. A negative value is refused as well.
    assertEquals("00000000001235", ascii(FiscalNumber.digits(new BigDecimal("12.345"), 2, 14)));
    assertEquals("0001500", ascii(FiscalNumber.digits(new BigDecimal("1.5"), 3, 7)));
    assertEquals("000042", ascii(FiscalNumber.integer(42, 6)));
    assertThrows(IllegalArgumentException.class, () -> FiscalNumber.digits(new BigDecimal("10000"), 3, 7));
    assertThrows(IllegalArgumentException.class, () -> FiscalNumber.digits(new BigDecimal("-0.001"), 2, 4));
  }

  @Test
  public void printerTextUsesCodePage850AndFixedOrTerminatedFields() {
    // ñ and é map to their code page 850 bytes, and €, which code page 850 lacks, becomes a
    // question mark.
    assertArrayEquals(new byte[] {'a', (byte) 0xa4, (byte) 0x82, '?'}, PrinterText.encode("añé€"));
    assertEquals("ab   ", ascii(PrinterText.fixed("ab", 5)));
    assertEquals("abc", ascii(PrinterText.fixed("abcdef", 3)));
    // terminated cuts the text to the given length, then appends a zero byte.
    assertArrayEquals(new byte[] {'a', 'b', 0}, PrinterText.terminated("abc", 2));
  }

  @Test
  public void sellItemLaysOutItsFields() {
    byte[] command = FiscalCommands.sellItem(new InvoiceItem("A1", "Café", "T1", new BigDecimal("1.5"), new BigDecimal("10.25"), "KG"));
    // The price is 14 digits and the quantity 7 digits, both with three implied decimals. Fixed
    // zero fields and the unit follow, then the code and description, each ending in a zero byte,
    // with é written as 0x82.
    String expected = "T1" + "00000000010250" + "0001500" + "0000000000" + "0000000000" + "01"
        + "00000000000000000000" + "KG" + "A1\0" + "Caf\u0082\0";
    assertArrayEquals(new byte[] {0x1b, 62, 71}, java.util.Arrays.copyOf(command, 3));
    assertEquals(expected, ascii(java.util.Arrays.copyOfRange(command, 3, command.length)));
  }

  @Test
  public void binaryCodedDecimalGivesTwoDigitsPerByte() {
    assertEquals("00123405", BinaryCodedDecimal.decode(new byte[] {0x00, 0x12, 0x34, 0x05}));
    assertEquals("161226", BinaryCodedDecimal.decode(new byte[] {0x16, 0x12, 0x26}));
  }

  @Test
  public void sessionDiscardsLeftoversAndKeepsItsDeadline() throws IOException {
    SimulatedFiscalPrinter simulated = new SimulatedFiscalPrinter("Z1", 1, 1, 1, BematechPrinterTest.CLOCK);
    PrinterTransport transport = simulated.transport();
    ProtocolSession session = new ProtocolSession(transport);
    // A reply that came after an earlier timeout is still waiting on the link.
    transport.write(ProtocolFrame.encode(BematechCommands.STATUS));
    // The leftover status reply must be skipped, so that the coupon read returns the simulator's
    // coupon 1 as 000001.
    assertEquals("000001", BinaryCodedDecimal.decode(session.require(BematechCommands.InformationIndex.COUPON_NUMBER.command(), 3, 1000).data()));

    simulated.reject(0x23, 1);
    long started = System.currentTimeMillis();
    PrinterProtocolException late = assertThrows(PrinterProtocolException.class,
        () -> session.send(BematechCommands.InformationIndex.COUPON_NUMBER.command(), 3, 300));
    // The rejected read gets a reply too short for 3 data bytes. It must fail with both byte
    // counts named, and within 2 seconds, so the 300 ms deadline bounds the whole exchange rather
    // than each read.
    assertTrue(late.getMessage().contains("expected 5 bytes, received 2"));
    assertTrue(System.currentTimeMillis() - started < 2000);
  }
}
