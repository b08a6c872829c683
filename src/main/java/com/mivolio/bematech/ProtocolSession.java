package com.mivolio.bematech;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * One conversation over the link.
 *
 * The conversation is always the same: command, one-byte acknowledgment (6 good, 21 bad), then the response.
 */
public final class ProtocolSession
{
    /** Deadline for most commands: ten seconds. */
    public static final int STANDARD_DEADLINE_MILLISECONDS = 10000;
    /** Deadline for reports: fifteen minutes. */
    public static final int REPORT_DEADLINE_MILLISECONDS = 900000;
    /** Deadline for documents: one minute. */
    public static final int DOCUMENT_DEADLINE_MILLISECONDS = 60000;
    /** How long the printer has to answer the command with the acknowledgment code. */
    public static final int ACKNOWLEDGE_DEADLINE_MILLISECONDS = 2000;

    private static final int STATUS_LENGTH = 2;
    private static final int BUFFER_LENGTH = 256;
    private static final int BYTE_MASK = 0xFF;
    /** Longest each read waits, so the deadline is checked often while data is missing. */
    private static final int READ_SLICE_MILLISECONDS = 100;

    private final PrinterTransport transport;
    private final Deque<Byte> pending = new ArrayDeque<>();
    private final byte[] buffer = new byte[BUFFER_LENGTH];

    public ProtocolSession(final PrinterTransport transport)
    {
        this.transport = transport;
    }

    /** Sends one command and returns the payload with its status, without looking at the status. */
    public PrinterResponse send(final byte[] command, final int payloadLength, final int deadlineMilliseconds) throws IOException
    {
        // Drops bytes left over from an earlier exchange, such as a reply that came after a
        // timeout, so they are not read as this command's acknowledgment. Reads with a zero wait
        // until the link returns nothing.
        this.discardPendingInput();

        this.transport.write(ProtocolFrame.encode(command));

        // The acknowledgment has its own two-second deadline, separate from the deadline given for
        // the response.
        final int acknowledge = this.readExactly(1, ACKNOWLEDGE_DEADLINE_MILLISECONDS)[0] & BYTE_MASK;
        switch (acknowledge)
        {
            case ProtocolFrame.ACKNOWLEDGE:
                break;
            case ProtocolFrame.NEGATIVE_ACKNOWLEDGE:
                throw new PrinterProtocolException("The printer received a corrupted packet (NAK)");
            default:
                throw new PrinterProtocolException("Unexpected first byte from the printer: " + acknowledge);
        }

        // The response is the payload followed by two status bytes. For example, a payloadLength
        // of 3 reads 5 bytes, and the status is in reply[3] and reply[4].
        final byte[] reply = this.readExactly(payloadLength + STATUS_LENGTH, deadlineMilliseconds);
        final byte[] payload = new byte[payloadLength];
        System.arraycopy(reply, 0, payload, 0, payloadLength);
        // The mask turns the signed byte into 0..255, so byte -128 becomes 128 (0x80).
        final PrinterStatus status = new PrinterStatus(reply[payloadLength] & BYTE_MASK, reply[payloadLength + 1] & BYTE_MASK);

        return new PrinterResponse(payload, status);
    }

    /** Sends one command and fails if the printer reports that it was not carried out. */
    public PrinterResponse require(final byte[] command, final int payloadLength, final int deadlineMilliseconds) throws IOException
    {
        final PrinterResponse response = this.send(command, payloadLength, deadlineMilliseconds);
        // Unlike send, a status that reports errors becomes an exception here.
        if (response.status().hasErrors())
        {
            throw new PrinterCommandRejectedException(response.status());
        }
        return response;
    }

    private byte[] readExactly(final int count, final int deadlineMilliseconds) throws IOException
    {
        // The deadline covers the whole read, not each transport call.
        final long expiresAt = System.currentTimeMillis() + deadlineMilliseconds;

        // A read may bring more bytes than asked for. The extra bytes stay in pending for the next
        // readExactly, so the acknowledgment read can already hold part of the response.
        while (this.pending.size() < count)
        {
            final long remaining = expiresAt - System.currentTimeMillis();
            if (remaining <= 0)
            {
                throw new PrinterProtocolException(
                        "The printer did not answer in time: expected " + count + " bytes, received " + this.pending.size());
            }

            // Each wait is capped at 100 ms, or at what is left of the deadline. With 40 ms left,
            // it waits 40.
            final int read = this.transport.read(this.buffer, (int) Math.min(remaining, READ_SLICE_MILLISECONDS));
            for (int i = 0; i < read; i++)
            {
                this.pending.add(this.buffer[i]);
            }
        }

        final byte[] result = new byte[count];
        for (int i = 0; i < count; i++)
        {
            // poll cannot return null here, because the loop has made sure at least count bytes
            // are queued.
            result[i] = this.pending.poll();
        }
        return result;
    }

    private void discardPendingInput() throws IOException
    {
        this.pending.clear();
        while (this.transport.read(this.buffer, 0) > 0)
        {
            // keep reading until the link is empty
        }
    }
}
