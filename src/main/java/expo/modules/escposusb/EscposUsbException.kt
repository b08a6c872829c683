package expo.modules.escposusb

import expo.modules.kotlin.exception.CodedException

/**
 * Rejects the call's promise with code and message.
 */
class EscposUsbException(code: String, message: String) : CodedException(code, message, null)
