/*
 * Adapts a USB serial port to PrinterTransport. Writes go straight to the port with a two-second
 * timeout. A SerialInputOutputManager started in the constructor calls onNewData for every chunk
 * that arrives and queues it; read returns bytes from one queued chunk at a time, keeping the rest
 * for the next call, so a single read never mixes two chunks. A reader error is stored and
 * rethrown by the next read that needs a new chunk. close stops the reader before closing the
 * port.
 */
package com.mivolio.bematech.android;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.util.SerialInputOutputManager;
import com.mivolio.bematech.PrinterTransport;

import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A PrinterTransport over a USB serial link.
 *
 * A background reader queues the data as it arrives in chunks; each read hands out what is left of the current chunk
 * or waits for the next one.
 */
public final class USBSerialPrinterTransport implements PrinterTransport, SerialInputOutputManager.Listener
{
    private static final int WRITE_TIMEOUT_MILLISECONDS = 2000;
    private static final byte[] NO_DATA = new byte[0];

    private final UsbSerialPort port;
    private final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
    private final SerialInputOutputManager reader;

    /**
     * Only thrown once failed is true; onRunError replaces it before setting that flag, so a read
     * that sees the flag also sees the new exception.
     */
    private volatile IOException readFailure = new IOException("USB connection closed");
    private volatile boolean failed = false;

    /**
     * Kept between reads; starting as the empty array makes the first read fetch a chunk.
     */
    private byte[] pendingChunk = NO_DATA;
    private int pendingPosition = 0;

    USBSerialPrinterTransport(final UsbSerialPort port)
    {
        this.port = port;
        this.reader = new SerialInputOutputManager(port, this);
        this.reader.start();
    }

    @Override
    public void write(final byte[] bytes) throws IOException
    {
        this.port.write(bytes, WRITE_TIMEOUT_MILLISECONDS);
    }

    @Override
    public int read(final byte[] buffer, final int timeoutMilliseconds) throws IOException
    {
        // For example, a 5-byte chunk read with a 3-byte buffer returns 3 bytes, then 2, and only
        // the third call waits on the queue.
        if (this.pendingPosition == this.pendingChunk.length)
        {
            final byte[] chunk = this.takeChunk(timeoutMilliseconds);
            if (chunk.length == 0)
            {
                // Zero means no chunk arrived within the timeout; with a timeout of 0 the poll
                // does not wait at all.
                return 0;
            }
            this.pendingChunk = chunk;
            this.pendingPosition = 0;
        }

        final int toCopy = Math.min(buffer.length, this.pendingChunk.length - this.pendingPosition);
        System.arraycopy(this.pendingChunk, this.pendingPosition, buffer, 0, toCopy);
        this.pendingPosition += toCopy;
        return toCopy;
    }

    private byte[] takeChunk(final int timeoutMilliseconds) throws IOException
    {
        if (this.failed)
        {
            throw this.readFailure;
        }
        try
        {
            // poll returns null when it times out, which maps here to the empty array.
            return Optional.ofNullable(this.received.poll(timeoutMilliseconds, TimeUnit.MILLISECONDS)).orElse(NO_DATA);
        }
        catch (final InterruptedException error)
        {
            // Restoring the interrupt flag lets callers further up still see the interruption.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for the printer", error);
        }
    }

    // SerialInputOutputManager.Listener
    @Override
    public void onNewData(final byte[] chunk)
    {
        this.received.add(chunk);
    }

    @Override
    public void onRunError(final Exception error)
    {
        this.readFailure = new IOException("USB connection to the printer failed", error);
        this.failed = true;
    }

    @Override
    public void close() throws IOException
    {
        this.reader.stop();
        this.port.close();
    }
}
