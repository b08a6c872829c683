/*
 * Tests BematechUSBConnector and USBSerialPrinterTransport under Robolectric, with UsbHost
 * controlling which devices are attached and how the user answers the permission request.
 * connect() returns the listener's outcome: a BematechPrinter on success or a cashier message on
 * failure. Fields are rebuilt for each test, so every test starts from a fresh simulated printer
 * at the same USB path.
 */
package com.mivolio.bematech.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.mivolio.bematech.BematechCommands;
import com.mivolio.bematech.BematechPrinter;
import com.mivolio.bematech.ProtocolFrame;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import stubs.host.FiscalPrinterUsbDevice;
import stubs.host.SimulatedFiscalPrinter;
import stubs.host.UsbHost;

@RunWith(RobolectricTestRunner.class)
public class BematechUSBConnectorTest {

  private final SimulatedFiscalPrinter simulated =
      new SimulatedFiscalPrinter("ZPA1234567", 120, 87, 14, LocalDateTime.of(2026, 12, 16, 10, 15, 30));
  private final FiscalPrinterUsbDevice usbPrinter = new FiscalPrinterUsbDevice(simulated, "/dev/bus/usb/001/002");
  private final List<Object> outcomes = new ArrayList<>();

  private Object connect() {
    new BematechUSBConnector(RuntimeEnvironment.getApplication()).connect(new BematechUSBConnector.Listener() {
      @Override
      public void onConnected(BematechPrinter printer) {
        outcomes.add(printer);
      }

      @Override
      public void onFailure(String message) {
        outcomes.add(message);
      }
    });
    // Permission and connection results arrive through main-looper work, so the looper is drained
    // before the last outcome is read.
    ShadowLooper.idleMainLooper();
    return outcomes.get(outcomes.size() - 1);
  }

  @Test
  public void connectsAfterPermissionAsA9600EightNOneLine() throws IOException {
    UsbHost.attach(usbPrinter);
    try (BematechPrinter printer = (BematechPrinter) connect()) {
      assertEquals("ZPA1234567", printer.readSerialNumber());
    }
    // Checks the line coding and control-line state the connector set on the device against the
    // expected bytes for the line named in the test.
    assertArrayEquals(new byte[] {(byte) 0x80, 0x25, 0, 0, 0, 0, 8}, usbPrinter.lineCoding());
    assertEquals(3, usbPrinter.controlLines());
    UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    // Connecting leaves the permission granted for the device.
    assertTrue(usbManager.hasPermission(usbPrinter.device()));
  }

  @Test
  public void failsWhenAbsentDeniedOrUnopenable() {
    // With nothing attached, the failure message asks the cashier to check the USB cable and
    // power.
    assertEquals("La impresora fiscal no está conectada. Revisa el cable USB y que esté encendida.", connect());

    UsbHost.attach(usbPrinter);
    UsbHost.userGrants(false);
    // A denied permission request produces its own message.
    assertEquals("Permiso de USB denegado para la impresora.", connect());

    // Attached and granted, but gone before the port opens.
    UsbHost.userGrants(true);
    Shadows.shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE))
        .addOrUpdateUsbDevice(new FiscalPrinterUsbDevice(simulated, "/dev/bus/usb/001/009").device(), true);
    UsbHost.detach(usbPrinter);
    // Opening fails, and the message starts with a fixed prefix followed by the cause.
    assertTrue(((String) connect()).startsWith("No se pudo abrir la impresora: "));
  }

  @Test
  public void transportCarriesFramesAndReportsALostLink() throws Exception {
    UsbHost.attach(usbPrinter);
    UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    // The port is opened directly with the CDC ACM driver, so the transport is tested without the
    // connector.
    UsbSerialPort port = new CdcAcmSerialDriver(usbPrinter.device()).getPorts().get(0);
    port.open(usbManager.openDevice(usbPrinter.device()));
    USBSerialPrinterTransport transport = new USBSerialPrinterTransport(port);

    transport.write(ProtocolFrame.encode(BematechCommands.STATUS));
    byte[] reply = new byte[2];
    int received = 0;
    // The 3-byte status reply is read through a 2-byte buffer, so it takes more than one read. Up
    // to 50 tries of 100 ms each are allowed.
    for (int tries = 0; tries < 50 && received < 3; tries++) {
      received += transport.read(reply, 100);
    }
    assertEquals(3, received);

    UsbHost.detach(usbPrinter);
    // The pause gives the link time to register the detach, so the next read must throw the
    // transport's IOException.
    Thread.sleep(500);
    IOException lost = assertThrows(IOException.class, () -> transport.read(reply, 100));
    assertEquals("USB connection to the printer failed", lost.getMessage());
  }
}
