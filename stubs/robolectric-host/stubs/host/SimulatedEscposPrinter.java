// Device stand-in: a simulated ESC/POS USB printer that keeps what it receives, in order, as what it
// printed. Two forms: a printer-class interface with a bulk OUT endpoint (taking bulk transfers and
// UsbRequest writes), and a HID-style device with no OUT endpoint that takes its data through class
// control transfers (SET_REPORT of one report type and id).
package stubs.host;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class SimulatedEscposPrinter extends SimulatedUsbDevice {

  private static final int BULK_OUT = 0x01;

  private final UsbDevice device;
  /** The SET_REPORT wValue a HID printer takes; -1 for the bulk one. */
  private final int reportValue;
  private final ByteArrayOutputStream received = new ByteArrayOutputStream();
  private final List<Integer> transfers = new ArrayList<>();
  private int failures;
  private int haltsCleared;

  private SimulatedEscposPrinter(UsbDevice device, int reportValue) {
    this.device = device;
    this.reportValue = reportValue;
  }

  /** A printer-class interface (id 0) with a bulk OUT endpoint. */
  public static SimulatedEscposPrinter bulk(String name, int vendorId, int productId) {
    UsbInterface printer = new UsbInterface(0, 0, "Printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
    printer.setEndpoints(new UsbEndpoint[] {
        new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
        new UsbEndpoint(BULK_OUT, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
    return new SimulatedEscposPrinter(describe(name, vendorId, productId, 0, "Receipt printer", printer), -1);
  }

  /** A HID interface (id 0) with only an interrupt IN endpoint, taking SET_REPORT with this wValue. */
  public static SimulatedEscposPrinter hid(String name, int vendorId, int productId, int reportValue) {
    UsbInterface hid = new UsbInterface(0, 0, "HID", UsbConstants.USB_CLASS_HID, 0, 0);
    hid.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 10)});
    return new SimulatedEscposPrinter(describe(name, vendorId, productId, 0, null, hid), reportValue);
  }

  @Override
  public UsbDevice device() {
    return device;
  }

  /** The next {@code count} data transfers fail. */
  public synchronized void failTransfers(int count) {
    failures = count;
  }

  public synchronized byte[] received() {
    return received.toByteArray();
  }

  /** The size of each data transfer it took, in order. */
  public synchronized List<Integer> transfers() {
    return new ArrayList<>(transfers);
  }

  /** How many CLEAR_FEATURE(ENDPOINT_HALT) requests it took: a driver sends one each time it opens. */
  public synchronized int haltsCleared() {
    return haltsCleared;
  }

  @Override
  public synchronized int bulkOut(int endpointAddress, byte[] data, int offset, int length) {
    if (reportValue >= 0 || endpointAddress != BULK_OUT || failures-- > 0) {
      return -1;
    }
    return take(data, offset, length);
  }

  @Override
  public synchronized int control(int requestType, int request, int value, int index, byte[] data, int length) {
    if (requestType == 0x02 && request == 0x01) {
      haltsCleared++; // CLEAR_FEATURE(ENDPOINT_HALT)
      return 0;
    }
    if (requestType == 0x21 && request == 0x09 && value == reportValue && index == 0 && failures-- <= 0) {
      return take(data, 0, length);
    }
    return -1;
  }

  private int take(byte[] data, int offset, int length) {
    received.write(data, offset, length);
    transfers.add(length);
    return length;
  }
}
