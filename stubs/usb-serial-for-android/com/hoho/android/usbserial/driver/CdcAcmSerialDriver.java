// Stand-in for usb-serial-for-android, which no registry here serves: the CDC-ACM driver. It claims
// the communication and data interfaces, sets the line coding and the control lines with class
// requests, and moves data over the data interface's bulk endpoints.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.List;

public class CdcAcmSerialDriver implements UsbSerialDriver {

  private static final int REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21;
  private static final int SET_LINE_CODING = 0x20;
  private static final int SET_CONTROL_LINE_STATE = 0x22;
  private static final int CONTROL_TIMEOUT_MILLISECONDS = 5000;

  private final UsbDevice device;
  private final UsbSerialPort port = new CdcAcmSerialPort();

  public CdcAcmSerialDriver(UsbDevice device) {
    this.device = device;
  }

  @Override
  public UsbDevice getDevice() {
    return device;
  }

  @Override
  public List<UsbSerialPort> getPorts() {
    return List.of(port);
  }

  private final class CdcAcmSerialPort implements UsbSerialPort {
    private UsbDeviceConnection connection;
    private UsbInterface controlInterface;
    private UsbInterface dataInterface;
    private UsbEndpoint readEndpoint;
    private UsbEndpoint writeEndpoint;
    private boolean dtr;
    private boolean rts;

    @Override
    public void open(UsbDeviceConnection connection) throws IOException {
      // A null connection gives IOException here, where the library throws
      // IllegalArgumentException, and a port already open is not refused.
      if (connection == null) {
        throw new IOException("Cannot open the USB device");
      }
      this.connection = connection;
      try {
        claimInterfaces();
      } catch (IOException e) {
        // A port that fails to open closes its connection itself.
        connection.close();
        this.connection = null;
        throw e;
      }
    }

    private void claimInterfaces() throws IOException {
      for (int i = 0; i < device.getInterfaceCount(); i++) {
        UsbInterface candidate = device.getInterface(i);
        if (candidate.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
          controlInterface = candidate;
        } else if (candidate.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
          dataInterface = candidate;
        }
      }
      // Both a communication and a data interface are required here, unlike the library, which
      // also opens single-interface CDC-ACM devices.
      if (controlInterface == null || dataInterface == null) {
        throw new IOException("No CDC-ACM control and data interfaces");
      }
      if (!connection.claimInterface(controlInterface, true) || !connection.claimInterface(dataInterface, true)) {
        throw new IOException("Cannot claim the CDC-ACM interfaces");
      }
      for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
        UsbEndpoint endpoint = dataInterface.getEndpoint(i);
        if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
          if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            readEndpoint = endpoint;
          } else {
            writeEndpoint = endpoint;
          }
        }
      }
      if (readEndpoint == null || writeEndpoint == null) {
        throw new IOException("No bulk endpoints on the data interface");
      }
    }

    @Override
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
      // No argument is checked here, where the library rejects an invalid baud rate or data bits
      // with IllegalArgumentException.
      int charFormat = stopBits == STOPBITS_1 ? 0 : stopBits == STOPBITS_1_5 ? 1 : 2;
      byte[] lineCoding = {
          (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
          (byte) charFormat, (byte) parity, (byte) dataBits};
      control(SET_LINE_CODING, 0, lineCoding);
    }

    @Override
    public void setDTR(boolean value) throws IOException {
      dtr = value;
      control(SET_CONTROL_LINE_STATE, (dtr ? 1 : 0) | (rts ? 2 : 0), null);
    }

    @Override
    public void setRTS(boolean value) throws IOException {
      rts = value;
      control(SET_CONTROL_LINE_STATE, (dtr ? 1 : 0) | (rts ? 2 : 0), null);
    }

    private void control(int request, int value, byte[] data) throws IOException {
      int length = data == null ? 0 : data.length;
      int result = connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, request, value,
          controlInterface.getId(), data, length, CONTROL_TIMEOUT_MILLISECONDS);
      if (result < 0) {
        throw new IOException("Control request " + request + " failed: " + result);
      }
    }

    @Override
    public void write(byte[] source, int timeoutMilliseconds) throws IOException {
      int offset = 0;
      while (offset < source.length) {
        int sent = connection.bulkTransfer(writeEndpoint, source, offset, source.length - offset, timeoutMilliseconds);
        // Any failed transfer throws a plain IOException here, where the library throws
        // SerialTimeoutException when the write times out.
        if (sent <= 0) {
          throw new IOException("Write failed after " + offset + " of " + source.length + " bytes");
        }
        offset += sent;
      }
    }

    @Override
    public int read(byte[] destination, int timeoutMilliseconds) throws IOException {
      long startedAt = System.nanoTime();
      int received = connection.bulkTransfer(readEndpoint, destination, destination.length, timeoutMilliseconds);
      if (received >= 0) {
        return received;
      }
      // A failure well before the timeout is a broken link, not silence.
      if ((System.nanoTime() - startedAt) / 1_000_000 < timeoutMilliseconds / 2) {
        throw new IOException("USB read failed: the connection is lost");
      }
      return 0;
    }

    @Override
    public void close() throws IOException {
      // Taken once, so a close racing another one on a second thread works on a connection that
      // stays set.
      UsbDeviceConnection closing = connection;
      if (closing == null) {
        throw new IOException("Already closed");
      }
      connection = null;
      closing.releaseInterface(dataInterface);
      closing.releaseInterface(controlInterface);
      closing.close();
    }
  }
}
