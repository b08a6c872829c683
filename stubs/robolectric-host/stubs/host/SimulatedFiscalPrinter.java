// Device stand-in: a simulated Bematech fiscal printer. It does the printer's side of the link from
// the bytes it receives: checks each frame, answers ACK or NAK, then the reply data and the two
// status bytes, and keeps the counters, the clock and the open document that the statuses report.
package stubs.host;

import com.mivolio.bematech.PrinterTransport;
import com.mivolio.bematech.StatusCondition;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SimulatedFiscalPrinter {

  private static final int STX = 0x02;
  private static final int ESC = 0x1b;
  private static final int ACK = 0x06;
  private static final int NAK = 0x15;
  private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("ddMMyyHHmmss");

  /** A document kind: fiscal documents move the sales counter too. */
  private enum Document { NONE, FISCAL, NON_FISCAL }

  private static final class Rejection {
    private int left;
    private final StatusCondition[] conditions;

    private Rejection(int times, StatusCondition[] conditions) {
      this.left = times;
      this.conditions = conditions;
    }
  }

  private final String serialNumber;
  private final LocalDateTime clockSetTo;
  private final long clockSetAt = System.nanoTime();
  private int couponNumber;
  private int salesCounter;
  private int reductionCount;
  private final int firmwareVersion = 10000;
  private Document document = Document.NONE;

  private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
  private final ArrayDeque<Byte> outgoing = new ArrayDeque<>();
  private final List<byte[]> printed = new ArrayList<>();
  /** Rejections still to give, by command code, or by "35/index" for one information request. */
  private final Map<String, Rejection> rejections = new HashMap<>();
  private boolean silent;
  private boolean negative;

  public SimulatedFiscalPrinter(String serialNumber, int couponNumber, int salesCounter, int reductionCount, LocalDateTime clock) {
    this.serialNumber = serialNumber;
    this.couponNumber = couponNumber;
    this.salesCounter = salesCounter;
    this.reductionCount = reductionCount;
    this.clockSetTo = clock;
  }

  /** Answers the next {@code times} commands with this code with the conditions set, doing nothing. */
  public synchronized void reject(int commandCode, int times, StatusCondition... conditions) {
    rejections.put(Integer.toString(commandCode), new Rejection(times, conditions));
  }

  /** The same for the information requests of one index alone. */
  public synchronized void rejectInformation(int index, int times, StatusCondition... conditions) {
    rejections.put("35/" + index, new Rejection(times, conditions));
  }

  /** Reads every frame and answers none. */
  public synchronized void setSilent(boolean silent) {
    this.silent = silent;
  }

  /** Answers every frame with NAK, as if each arrived corrupted. */
  public synchronized void setNegative(boolean negative) {
    this.negative = negative;
  }

  /** The commands it carried out, in order. */
  public synchronized List<byte[]> printed() {
    return new ArrayList<>(printed);
  }

  public synchronized boolean documentOpen() {
    return document != Document.NONE;
  }

  /** Takes bytes from the host; every frame completed by them is answered. */
  public synchronized void receive(byte[] bytes, int offset, int length) {
    incoming.write(bytes, offset, length);
    byte[] buffered = incoming.toByteArray();
    int position = 0;
    while (position < buffered.length) {
      if ((buffered[position] & 0xff) != STX) {
        answer(new byte[] {NAK});
        position = buffered.length;
        break;
      }
      if (buffered.length - position < 3) {
        break;
      }
      int declared = (buffered[position + 1] & 0xff) | (buffered[position + 2] & 0xff) << 8;
      if (buffered.length - position < 3 + declared) {
        break;
      }
      byte[] command = Arrays.copyOfRange(buffered, position + 3, position + 1 + declared);
      int checksum = (buffered[position + 1 + declared] & 0xff) | (buffered[position + 2 + declared] & 0xff) << 8;
      position += 3 + declared;
      int sum = 0;
      for (byte value : command) {
        sum += value & 0xff;
      }
      if (declared < 3 || (sum & 0xffff) != checksum) {
        answer(new byte[] {NAK});
      } else if (!silent) {
        answer(negative ? new byte[] {NAK} : execute(command));
      }
    }
    incoming.reset();
    incoming.write(buffered, position, buffered.length - position);
  }

  /** Hands the host up to {@code length} bytes of the answers, waiting up to the timeout for some. */
  public synchronized int send(byte[] buffer, int offset, int length, int timeoutMilliseconds) {
    long deadline = System.currentTimeMillis() + timeoutMilliseconds;
    while (outgoing.isEmpty()) {
      long left = deadline - System.currentTimeMillis();
      if (left <= 0) {
        return 0;
      }
      try {
        wait(left);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return 0;
      }
    }
    int count = 0;
    while (count < length && !outgoing.isEmpty()) {
      buffer[offset + count++] = outgoing.poll();
    }
    return count;
  }

  /** The printer as a PrinterTransport, for the library alone. */
  public PrinterTransport transport() {
    return new PrinterTransport() {
      @Override
      public void write(byte[] bytes) {
        receive(bytes, 0, bytes.length);
      }

      @Override
      public int read(byte[] buffer, int timeout) {
        return send(buffer, 0, buffer.length, timeout);
      }

      @Override
      public void close() {
      }
    };
  }

  private void answer(byte[] reply) {
    for (byte value : reply) {
      outgoing.add(value);
    }
    notifyAll();
  }

  private byte[] execute(byte[] command) {
    int firstStatus = 0;
    int secondStatus = 0;
    byte[] data = new byte[0];
    int code = command.length > 1 ? command[1] & 0xff : -1;
    String key = code == 0x23 && command.length > 2 ? "35/" + (command[2] & 0xff) : Integer.toString(code);
    if (!rejections.containsKey(key)) {
      key = Integer.toString(code);
    }
    Rejection rejection = rejections.get(key);
    if ((command[0] & 0xff) != ESC) {
      firstStatus |= StatusCondition.COMMAND_WITHOUT_ESCAPE.mask();
    } else if (rejection != null && rejection.left > 0) {
      rejection.left--;
      for (StatusCondition condition : rejection.conditions) {
        firstStatus |= bit(condition, StatusCondition.StatusByte.FIRST);
        secondStatus |= bit(condition, StatusCondition.StatusByte.SECOND);
      }
    } else {
      Object outcome = carryOut(code, command);
      if (outcome instanceof byte[]) {
        data = (byte[]) outcome;
        printed.add(command);
      } else if (outcome != null) {
        firstStatus |= bit((StatusCondition) outcome, StatusCondition.StatusByte.FIRST);
        secondStatus |= bit((StatusCondition) outcome, StatusCondition.StatusByte.SECOND);
      }
    }
    if (document != Document.NONE) {
      firstStatus |= StatusCondition.DOCUMENT_OPEN.mask();
    }
    byte[] reply = new byte[data.length + 3];
    reply[0] = ACK;
    System.arraycopy(data, 0, reply, 1, data.length);
    reply[data.length + 1] = (byte) firstStatus;
    reply[data.length + 2] = (byte) secondStatus;
    return reply;
  }

  private static int bit(StatusCondition condition, StatusCondition.StatusByte statusByte) {
    return condition.statusByte() == statusByte ? condition.mask() : 0;
  }

  /** The data of a command carried out, or the condition that stopped it. */
  private Object carryOut(int code, byte[] command) {
    byte[] none = new byte[0];
    switch (code) {
      case 0x13: // status
      case 0x06: // X reading
      case 22: // cash drawer
      case 40: // non-fiscal totalizer
      case 99: // detail tape
      case 8: // fiscal memory
        return none;
      case 0x23:
        return information(command.length > 2 ? command[2] & 0xff : -1);
      case 5: // reduction
        reductionCount++;
        return none;
      case 0: // open invoice
      case 89: // open credit note
        return open(Document.FISCAL);
      case 20: // management report text
        if (document == Document.NON_FISCAL) {
          return none;
        }
        return open(Document.NON_FISCAL);
      case 66: // linked voucher
        return open(Document.NON_FISCAL);
      case 62: // item
      case 32: // start closing
      case 72: // payment
        return document == Document.FISCAL ? none : StatusCondition.COMMAND_NOT_EXECUTED;
      case 67: // free text
        return document == Document.NON_FISCAL ? none : StatusCondition.COMMAND_NOT_EXECUTED;
      case 34: // finish closing
        return document == Document.FISCAL ? close() : StatusCondition.COMMAND_NOT_EXECUTED;
      case 21: // close non-fiscal
        return document == Document.NON_FISCAL ? close() : StatusCondition.COMMAND_NOT_EXECUTED;
      case 25: // non-fiscal receipt, a whole document
        if (document != Document.NONE) {
          return StatusCondition.COMMAND_NOT_EXECUTED;
        }
        document = Document.NON_FISCAL;
        return close();
      case 14: // cancel, a no-op with no document open
        document = Document.NONE;
        return none;
      default:
        return StatusCondition.UNKNOWN_COMMAND;
    }
  }

  private Object open(Document kind) {
    if (document != Document.NONE) {
      return StatusCondition.COMMAND_NOT_EXECUTED;
    }
    document = kind;
    return new byte[0];
  }

  private byte[] close() {
    if (document != Document.NON_FISCAL) {
      salesCounter++;
    }
    couponNumber++;
    document = Document.NONE;
    return new byte[0];
  }

  private Object information(int index) {
    switch (index) {
      case 0x28:
        return Arrays.copyOf(String.format("%-20s", serialNumber).getBytes(StandardCharsets.ISO_8859_1), 20);
      case 0x06:
        return packed(String.format("%06d", couponNumber));
      case 0x37:
        return packed(String.format("%06d", salesCounter));
      case 0x09:
        return packed(String.format("%04d", reductionCount));
      case 0x29:
        return packed(String.format("%06d", firmwareVersion));
      case 0x17:
        return packed(clockSetTo.plus(Duration.ofNanos(System.nanoTime() - clockSetAt)).format(CLOCK));
      default:
        return StatusCondition.INVALID_PARAMETER_TYPE;
    }
  }

  /** Two decimal digits a byte, high nibble first. */
  private static byte[] packed(String digits) {
    byte[] result = new byte[digits.length() / 2];
    for (int i = 0; i < result.length; i++) {
      result[i] = (byte) ((digits.charAt(2 * i) - '0') << 4 | (digits.charAt(2 * i + 1) - '0'));
    }
    return result;
  }
}
