/*
 * Finds the printer on USB, gets permission to use it and opens it as a serial port, reporting the
 * outcome only through a Listener. connect looks the device up with a probe table that knows one
 * vendor and product pair. If permission is already granted it opens the port straight away;
 * otherwise it registers a one-shot receiver and asks the system, and the receiver either opens
 * the port or reports the refusal. Opening configures the port, wraps it in a USB serial transport
 * and hands a new printer to onConnected; any IOException closes the port and goes to onFailure.
 */
package com.mivolio.bematech.android;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import androidx.core.content.ContextCompat;

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.mivolio.bematech.BematechPrinter;

import java.io.IOException;
import java.util.List;

/**
 * Finds the printer on USB, asks permission to use it, and connects to it.
 */
public final class BematechUSBConnector
{
    /**
     * connect reports its result through one of these callbacks, either before it returns or
     * later, when the permission answer is broadcast.
     */
    public interface Listener
    {
        void onConnected(BematechPrinter printer);

        void onFailure(String message);
    }

    /**
     * Used both as the receiver's filter and in the PendingIntent, which ties the system's
     * permission answer back to this connector.
     */
    private static final String PERMISSION_ACTION = "com.mivolio.bematech.USB_PERMISSION";
    /**
     * Together with one stop bit and no parity, set in open, these give a 9600 baud 8N1 link.
     */
    private static final int BAUD_RATE = 9600;
    private static final int DATA_BITS = 8;

    // USB identifiers of the Bematech SX-MP4200.
    public static final int BEMATECH_VENDOR_IDENTIFIER = 0x0B1B;
    /**
     * This pair is the only entry in the probe table, so no other USB device is ever found by
     * connect.
     */
    public static final int SX_MP4200_PRODUCT_IDENTIFIER = 0x0105;

    private final Context context;
    private final UsbManager usbManager;
    private final UsbSerialProber prober;

    public BematechUSBConnector(final Context context)
    {
        // Holding the application context keeps the connector from holding an activity, and it is
        // the same context used to register and unregister the permission receiver.
        this.context = context.getApplicationContext();
        this.usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);

        final ProbeTable table = new ProbeTable();
        table.addProduct(BEMATECH_VENDOR_IDENTIFIER, SX_MP4200_PRODUCT_IDENTIFIER, CdcAcmSerialDriver.class);
        this.prober = new UsbSerialProber(table);
    }

    public void connect(final Listener listener)
    {
        final List<UsbSerialDriver> drivers = this.prober.findAllDrivers(this.usbManager);
        if (drivers.isEmpty())
        {
            listener.onFailure("La impresora fiscal no está conectada. Revisa el cable USB y que esté encendida.");
            return;
        }

        // When several matching devices are attached, only the first one found is used.
        final UsbSerialDriver driver = drivers.get(0);
        if (this.usbManager.hasPermission(driver.getDevice()))
        {
            this.open(driver, listener);
        }
        else
        {
            this.requestPermission(driver, listener);
        }
    }

    private void requestPermission(final UsbSerialDriver driver, final Listener listener)
    {
        final BroadcastReceiver receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(final Context receiverContext, final Intent answer)
            {
                // The receiver removes itself on its first answer, so each permission request is
                // answered once, and a later connect registers a fresh receiver.
                BematechUSBConnector.this.context.unregisterReceiver(this);
                if (answer.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                {
                    BematechUSBConnector.this.open(driver, listener);
                }
                else
                {
                    listener.onFailure("Permiso de USB denegado para la impresora.");
                }
            }
        };

        // Not exported, so only broadcasts sent as this app arrive; the system's answer still
        // comes through because it is delivered through this app's own PendingIntent.
        ContextCompat.registerReceiver(
                this.context,
                receiver,
                new IntentFilter(PERMISSION_ACTION),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        // The system adds the permission result to this intent, which needs it to be mutable, and
        // setPackage makes the mutable intent explicit.
        final PendingIntent answer = PendingIntent.getBroadcast(
                this.context,
                0,
                new Intent(PERMISSION_ACTION).setPackage(this.context.getPackageName()),
                PendingIntent.FLAG_MUTABLE);
        this.usbManager.requestPermission(driver.getDevice(), answer);
    }

    private void open(final UsbSerialDriver driver, final Listener listener)
    {
        final UsbDeviceConnection connection = this.usbManager.openDevice(driver.getDevice());
        // Only the first port of the device is used.
        final UsbSerialPort port = driver.getPorts().get(0);

        try
        {
            port.open(connection);
            port.setParameters(BAUD_RATE, DATA_BITS, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
            port.setDTR(true);
            port.setRTS(true);
            // The transport starts its background reader in its constructor, so incoming data is
            // queued as soon as the listener receives the printer.
            listener.onConnected(new BematechPrinter(new USBSerialPrinterTransport(port)));
        }
        catch (final IOException error)
        {
            // Closing the port releases its interfaces and the connection, so the next connect can
            // claim the device.
            try
            {
                // Closing releases the port's interfaces and the connection, so a later connect
                // can claim the device again.
                port.close();
            }
            catch (final IOException alreadyClosed)
            {
                // The port closed itself when open failed.
            }
            listener.onFailure("No se pudo abrir la impresora: " + error.getMessage());
        }
    }
}
