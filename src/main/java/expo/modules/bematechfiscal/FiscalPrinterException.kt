/*
 * Rejects printer failures under code ERR_FISCAL_PRINTER, keeping message and cause.
 */
package expo.modules.bematechfiscal

import expo.modules.kotlin.exception.CodedException

internal class FiscalPrinterException(cashierMessage: String, cause: Throwable?) :
  CodedException(
    "ERR_FISCAL_PRINTER",
    cashierMessage,
    cause,
  )
