package com.mivolio.bematech;

import java.io.IOException;

/**
 * Translates the things that go wrong at the counter into sentences worth reading.
 *
 * Every failure says what to do next in the cashier's terms - not the protocol's. Nothing
 * here mentions byte numbers, flags or command codes.
 */
public final class CashierMessage {

  private CashierMessage() {}

  /** What to tell the cashier when an operation fails. */
  public static String describe(IOException failure) {
    // A rejection gets a message based on the printer's status. A protocol failure means the
    // printer is not answering. Any other IOException is reported as a disconnected printer.
    if (failure instanceof PrinterCommandRejectedException) {
      return describe(((PrinterCommandRejectedException) failure).status());
    }
    if (failure instanceof PrinterProtocolException) {
      return "La impresora no responde. Revisa que esté encendida y conectada, y vuelve a intentar.";
    }
    return "La impresora fiscal no está conectada. Revisa el cable USB y que esté encendida.";
  }

  /** What to tell the cashier about a printer that refused to act. */
  public static String describe(PrinterStatus status) {
    // Checked in this order, and the first match wins. Paper out is reported even when error flags
    // are also set. Conditions not listed here fall through to the generic message.
    if (status.has(StatusCondition.PAPER_OUT)) {
      return "Sin papel o con la tapa abierta. Revisa el rollo, cierra la tapa y vuelve a intentar.";
    }
    if (status.has(StatusCondition.PRINTER_ERROR)) {
      return "La impresora está en error. Apágala, enciéndela y vuelve a intentar.";
    }
    if (status.has(StatusCondition.CLOCK_ERROR)) {
      return "La impresora tiene un error en el reloj. Llama a soporte técnico.";
    }
    if (status.has(StatusCondition.FISCAL_MEMORY_FULL)) {
      return "La memoria fiscal está llena. Llama a soporte técnico.";
    }
    if (status.has(StatusCondition.TAX_RATE_NOT_PROGRAMMED)) {
      return "La alícuota de IVA de un producto no está programada en la impresora.";
    }
    if (status.has(StatusCondition.CANCELLATION_NOT_ALLOWED)) {
      return "La impresora no permite anular este documento. Usa una nota de crédito.";
    }

    return "La impresora rechazó la operación. Verifica los datos e intenta de nuevo.";
  }
}
