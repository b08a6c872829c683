/*
 * Names every bit of the two status bytes the printer returns, pairing each with the byte it lives
 * in, a single-bit mask within that byte, a Spanish description and a severity. Each byte has
 * eight constants whose masks run from 0x80 down to 0x01, so every bit of both bytes is named
 * exactly once. Testing a raw byte value against the masks of the matching group picks out its
 * conditions; for example, a first byte of 0x42 sets 0x40 and 0x02, which are PAPER_NEAR_END and
 * DOCUMENT_OPEN.
 */
package com.mivolio.bematech;

/**
 * One condition described by a bit of the status bytes the printer returns.
 */
public enum StatusCondition
{
    /**
     * Of all the constants, only PAPER_NEAR_END is a warning and only DOCUMENT_OPEN is
     * informational; every other bit, in either byte, is an error.
     */
    PAPER_OUT(StatusByte.FIRST, 0x80, "Fin de papel", Severity.ERROR),
    PAPER_NEAR_END(StatusByte.FIRST, 0x40, "Poco papel", Severity.WARNING),
    CLOCK_ERROR(StatusByte.FIRST, 0x20, "Error en el reloj", Severity.ERROR),
    PRINTER_ERROR(StatusByte.FIRST, 0x10, "Impresora en error", Severity.ERROR),
    COMMAND_WITHOUT_ESCAPE(StatusByte.FIRST, 0x08, "Primer dato de CMD no fue ESC (1BH)", Severity.ERROR),
    UNKNOWN_COMMAND(StatusByte.FIRST, 0x04, "Comando inexistente", Severity.ERROR),
    DOCUMENT_OPEN(StatusByte.FIRST, 0x02, "Ticket abierto", Severity.INFORMATION),
    INVALID_PARAMETER_COUNT(StatusByte.FIRST, 0x01, "Número de parámetros de CMD inválido", Severity.ERROR),

    /**
     * The second byte's masks restart at 0x80, so a mask alone does not identify a condition
     * without its StatusByte.
     */
    INVALID_PARAMETER_TYPE(StatusByte.SECOND, 0x80, "Tipo de parámetro de CMD inválido", Severity.ERROR),
    FISCAL_MEMORY_FULL(StatusByte.SECOND, 0x40, "Memoria fiscal llena", Severity.ERROR),
    NON_VOLATILE_MEMORY_ERROR(StatusByte.SECOND, 0x20, "Error en la memoria RAM CMOS no volátil", Severity.ERROR),
    TAX_RATE_NOT_PROGRAMMED(StatusByte.SECOND, 0x10, "Tasa no programada", Severity.ERROR),
    TAX_RATES_FULL(StatusByte.SECOND, 0x08, "Capacidad de tasas programables llena", Severity.ERROR),
    CANCELLATION_NOT_ALLOWED(StatusByte.SECOND, 0x04, "Anulación no permitida", Severity.ERROR),
    FISCAL_IDENTIFICATION_MISSING(StatusByte.SECOND, 0x02, "Identificación fiscal no programada", Severity.ERROR),
    COMMAND_NOT_EXECUTED(StatusByte.SECOND, 0x01, "Comando no ejecutado", Severity.ERROR);

    private final StatusByte statusByte;
    private final int mask;
    private final String description;
    private final Severity severity;

    StatusCondition(final StatusByte statusByte, final int mask, final String description, final Severity severity)
    {
        this.statusByte = statusByte;
        this.mask = mask;
        this.description = description;
        this.severity = severity;
    }

    public StatusByte statusByte()
    {
        return this.statusByte;
    }

    public int mask()
    {
        return this.mask;
    }

    public String description()
    {
        return this.description;
    }

    public Severity severity()
    {
        return this.severity;
    }

    /**
     * Says which of the two status bytes a constant's mask applies to.
     */
    public enum StatusByte
    {
        FIRST,
        SECOND
    }

    /**
     * Lets callers tell conditions that mean a command failed from ones that only report state.
     */
    public enum Severity
    {
        ERROR,
        WARNING,
        INFORMATION
    }
}
