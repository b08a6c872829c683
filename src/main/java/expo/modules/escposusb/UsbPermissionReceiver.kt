/*
 * Settles one requestPermission promise from the USB permission broadcast, and unregisters itself
 * so later broadcasts don't reach it.
 */
package expo.modules.escposusb

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager

import expo.modules.kotlin.Promise

/**
 * BroadcastReceiver for USB permission result (used by requestPermission AsyncFunction).
 */
class UsbPermissionReceiver(
  private val module: EscposUsbModule,
  private val promise: Promise
) : BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action == ACTION_USB_PERMISSION) {
      module.context.unregisterReceiver(this)
      // A broadcast without the granted extra resolves false.
      val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
      promise.resolve(granted)
    }
  }
}
