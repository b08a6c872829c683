/*
 * Carries out one writeBuffer call: finds the device by vendor and product id, shows the
 * permission dialog and suspends when none is held, then writes under that device's mutex and
 * settles the promise. EscposUsbException rejections pass through unchanged, and any other
 * throwable is rejected as write_failed with its message.
 */
package expo.modules.escposusb

import expo.modules.kotlin.Promise

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Top-level job function for writing ESC/POS data via USB.
 */
suspend fun writeEscposJob(
  module: EscposUsbModule,
  vendorIdentifier: Int,
  productIdentifier: Int,
  promise: Promise,
  data: String,
  interfaceNumber: Int?
) {
  try {
    val device = module.findDevice(vendorIdentifier, productIdentifier)
      ?: throw EscposUsbException(
        "device_not_found",
        module.buildDeviceNotFoundMessage(vendorIdentifier, productIdentifier)
      )

    // Auto-request permission if not yet granted
    if (!module.usbManager.hasPermission(device)) {
      val granted = module.requestPermissionAndAwait(device)
      if (!granted) {
        throw EscposUsbException(
          "permission_denied",
          "USB permission denied by user"
        )
      }
    }

    val mutex = module.getWriteMutex(vendorIdentifier, productIdentifier)
    mutex.withLock {
      // The mutex is taken before switching to IO, so a second job for the same ids waits until
      // this blocking bulk transfer ends.
      withContext(Dispatchers.IO) {
        module.writeBuffer(device, data, interfaceNumber)
      }
    }

    promise.resolve(null)
  } catch (e: EscposUsbException) {
    promise.reject(e)
  } catch (e: Throwable) {
    promise.reject(
      EscposUsbException(
        "write_failed",
        e.message ?: "unknown error"
      )
    )
  }
}
