package expo.modules.escposusb

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build

/**
 * BroadcastReceiver for USB device attach/detach events.
 *
 * Forwards events via sendEvent so JS listeners are notified
 * with basic device info (no auto-connect).
 */
class UsbDeviceEventReceiver(
  private val module: EscposUsbModule
) : BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent) {
    // A broadcast without EXTRA_DEVICE is dropped silently and no event is sent. The typed getter
    // exists only from API 33; older versions need the deprecated untyped one.
    val device: UsbDevice = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
    } else {
      @Suppress("DEPRECATION")
      intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
    }) ?: return

    // A missing productName is sent as an empty string, so JS always receives a string for it.
    val eventData = mapOf(
      "vendorIdentifier" to device.vendorId,
      "productIdentifier" to device.productId,
      "deviceName" to device.deviceName,
      "productName" to (device.productName ?: ""),
      "deviceClass" to device.deviceClass
    )

    when (intent.action) {
      UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
        // A new connection will be opened on demand —
        // just make sure the stale (detached) entry is evicted.
        module.evictConnection(device.vendorId, device.productId)
        module.sendEvent("onAttached", eventData)
      }
      UsbManager.ACTION_USB_DEVICE_DETACHED -> {
        // Close stale connection and release its mutex
        module.evictConnection(device.vendorId, device.productId)
        // The next write gets a new mutex from getWriteMutex, so a reattached device starts
        // unlocked.
        module.writeMutexes.remove(device.vendorId to device.productId)
        module.sendEvent("onDetached", eventData)
      }
    }
  }
}
