// Device stand-in: the simulated Bematech fiscal printer on USB, as a CDC-ACM device 0B1B:0105 with
// a communication interface and a data interface holding a bulk IN and a bulk OUT endpoint.
package stubs.host;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/**
 * Connects USB traffic to a SimulatedFiscalPrinter: bulk OUT writes go into its receive, and bulk
 * IN reads take its queued answers, giving -1 when none come before the timeout. Only two class
 * control requests succeed, and each records what it set: a 7-byte line coding, or the
 * control-line value.
 */
public final class FiscalPrinterUsbDevice extends SimulatedUsbDevice {

  private static final int BULK_IN = 0x81;
  private static final int BULK_OUT = 0x02;

  private final SimulatedFiscalPrinter printer;
  private final UsbDevice device;
  /** The last SET_LINE_CODING payload and SET_CONTROL_LINE_STATE value received. */
  private byte[] lineCoding = new byte[0];
  private int controlLines;
  private int lineCodingsSet;

  public FiscalPrinterUsbDevice(SimulatedFiscalPrinter printer, String name) {
    this.printer = printer;
    UsbInterface communication = new UsbInterface(0, 0, "CDC", UsbConstants.USB_CLASS_COMM, 2, 1);
    communication.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 16)});
    UsbInterface data = new UsbInterface(1, 0, "CDC Data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
    data.setEndpoints(new UsbEndpoint[] {
        new UsbEndpoint(BULK_IN, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
        new UsbEndpoint(BULK_OUT, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
    this.device = describe(name, 0x0B1B, 0x0105, UsbConstants.USB_CLASS_COMM, "SX-MP4200", communication, data);
  }

  @Override
  public UsbDevice device() {
    return device;
  }

  public SimulatedFiscalPrinter printer() {
    return printer;
  }

  public byte[] lineCoding() {
    return lineCoding;
  }

  public int controlLines() {
    return controlLines;
  }

  /** How many times a driver configured the line: once a connection. */
  public int lineCodingsSet() {
    return lineCodingsSet;
  }

  @Override
  public int bulkOut(int endpointAddress, byte[] data, int offset, int length) {
    if (endpointAddress != BULK_OUT) {
      return -1;
    }
    printer.receive(data, offset, length);
    return length;
  }

  @Override
  public int bulkIn(int endpointAddress, byte[] buffer, int offset, int length, int timeoutMilliseconds) {
    if (endpointAddress != BULK_IN) {
      return -1;
    }
    int count = printer.send(buffer, offset, length, timeoutMilliseconds);
    return count == 0 ? -1 : count;
  }

  @Override
  public int control(int requestType, int request, int value, int index, byte[] data, int length) {
    if (requestType == 0x21 && request == 0x20 && data != null && length == 7) {
      lineCoding = java.util.Arrays.copyOf(data, length);
      lineCodingsSet++;
      return length;
    }
    if (requestType == 0x21 && request == 0x22) {
      controlLines = value;
      return 0;
    }
    return -1;
  }
}
