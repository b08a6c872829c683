package expo.modules.escposusb

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager

import kotlinx.coroutines.CompletableDeferred

/**
 * BroadcastReceiver that handles the USB permission dialog result for requestPermissionAndAwait.
 * Completes the CompletableDeferred with true (granted) or false (denied).
 */
class PermissionResultReceiver(
  private val deferred: CompletableDeferred<Boolean>,
  private val module: EscposUsbModule
) : BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action != ACTION_USB_PERMISSION) return

    // Unregister, ignoring any failure
    runCatching {
      // Unregistering a receiver that is no longer registered throws, and that must not stop the
      // deferred from completing.
      module.context.unregisterReceiver(this)
    }

    val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
    // complete() ignores later calls, so only the first result reaches the waiting writer.
    deferred.complete(granted)
  }
}
