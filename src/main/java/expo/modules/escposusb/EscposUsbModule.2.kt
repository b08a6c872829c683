package expo.modules.escposusb

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbRequest
import android.os.Build
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EscposUsbModule : Module() {
  private val scope = CoroutineScope(Dispatchers.IO)
  /**
   * Entries are keyed by (vendorId, productId), so two attached devices with equal ids share one
   * entry.
   */
  private val connections = ConcurrentHashMap<Pair<Int, Int>, CachedConnection>()
  private val writeMutexes = ConcurrentHashMap<Pair<Int, Int>, Mutex>()
  private val lastWriteAt = ConcurrentHashMap<Pair<Int, Int>, Long>()
  private var attachReceiver: BroadcastReceiver? = null

  // Control transfer recipes tried in order until one returns >= 0.
  private data class ControlTransferRecipe(
    val label: String,
    val bmRequestType: Int,
    val bRequest: Int,
    val wValue: Int,
  )

  /**
   * The order matters because writeViaHidControlTransfer stops at the first recipe that returns a
   * non-negative value.
   */
  private val controlTransferRecipes = listOf(
    ControlTransferRecipe(
      label = "hid_set_output_id0",
      bmRequestType = 0x21,
      bRequest = 0x09,
      wValue = 0x0200,
    ),
    ControlTransferRecipe(
      label = "hid_set_feature_id0",
      bmRequestType = 0x21,
      bRequest = 0x09,
      wValue = 0x0300,
    ),
    ControlTransferRecipe(
      label = "hid_set_output_id1",
      bmRequestType = 0x21,
      bRequest = 0x09,
      wValue = 0x0201,
    ),
    ControlTransferRecipe(
      label = "vendor_h2d_iface",
      bmRequestType = 0x41,
      bRequest = 0x00,
      wValue = 0,
    ),
  )

  // Per-device write mutex, so only one write is in flight per (vid, pid) at a time.
  private fun getWriteMutex(vendorId: Int, productId: Int): Mutex =
    writeMutexes.computeIfAbsent(Pair(vendorId, productId)) { Mutex() }

  /**
   * This throws when no React context is attached, so every USB call needs a live context.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw IllegalArgumentException("react context is unavailable")

  private val usbManager: UsbManager
    get() = context.getSystemService(Context.USB_SERVICE) as UsbManager

  // Drops the cached connection for the device and releases its interface.
  private fun evictConnection(vendorIdentifier: Int, productIdentifier: Int) {
    // The idle timestamp is cleared even when no connection was cached.
    lastWriteAt.remove(Pair(vendorIdentifier, productIdentifier))
    val cached = connections.remove(Pair(vendorIdentifier, productIdentifier)) ?: return
    // Each step is wrapped on its own, so close still runs when releaseInterface throws.
    runCatching { cached.connection.releaseInterface(cached.usbInterface) }
    runCatching { cached.connection.close() }
    Log.d("EscposUsb", "evict vid=$vendorIdentifier pid=$productIdentifier")
  }

  override fun definition() = ModuleDefinition {
    Name("EscposUsb")

    Events("onAttached", "onDetached")

    OnCreate {
      val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
          val action = intent?.action ?: return
          @Suppress("DEPRECATION")
          val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) ?: return
          val payload = mapOf(
            "vendorIdentifier" to device.vendorId,
            "productIdentifier" to device.productId,
            "deviceName" to device.deviceName,
            "productName" to (device.productName ?: ""),
            "deviceClass" to device.deviceClass
          )
          when (action) {
            UsbManager.ACTION_USB_DEVICE_ATTACHED -> sendEvent("onAttached", payload)
            UsbManager.ACTION_USB_DEVICE_DETACHED -> {
              evictConnection(device.vendorId, device.productId)
              // A detach drops both the cached handle and the mutex, so a re-attached device
              // starts with fresh state.
              writeMutexes.remove(Pair(device.vendorId, device.productId))
              sendEvent("onDetached", payload)
            }
          }
        }
      }
      val filter = IntentFilter().apply {
        addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
      }
      // Android 13+ (API 33) requires an explicit RECEIVER_* flag when registering a receiver.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
      } else {
        @Suppress("UnspecifiedRegisterReceiverFlag")
        context.registerReceiver(receiver, filter)
      }
      attachReceiver = receiver
    }

    OnDestroy {
      attachReceiver?.let { runCatching { context.unregisterReceiver(it) } }
      attachReceiver = null
      // The keys are copied first because evictConnection removes entries from the map.
      connections.keys.toList().forEach { (vendorIdentifier, productIdentifier) ->
        evictConnection(vendorIdentifier, productIdentifier)
      }
      writeMutexes.clear()
    }

    AsyncFunction("listDevices") { promise: Promise ->
      promise.resolve(
        usbManager.deviceList.values.map { device ->
          mapOf(
            "vendorIdentifier" to device.vendorId,
            "productIdentifier" to device.productId,
            "deviceName" to device.deviceName,
            "productName" to (device.productName ?: ""),
            "deviceClass" to device.deviceClass,
            "hasPermission" to usbManager.hasPermission(device)
          )
        }
      )
    }

    AsyncFunction("requestPermission") { vendorIdentifier: Int, productIdentifier: Int, promise: Promise ->
      val device = findDevice(vendorIdentifier, productIdentifier)
      if (device == null) {
        promise.reject(EscposUsbException("device_not_found", "USB device not attached"))
        return@AsyncFunction
      }
      if (usbManager.hasPermission(device)) {
        promise.resolve(true)
        return@AsyncFunction
      }
      // From Android 12, the PendingIntent must be mutable so the system can add EXTRA_DEVICE and
      // EXTRA_PERMISSION_GRANTED to it.
      val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
      // setPackage limits the broadcast to this app's own package.
      val pi = android.app.PendingIntent.getBroadcast(
        context,
        0,
        Intent("expo.modules.escposusb.USB_PERMISSION").setPackage(context.packageName),
        flags
      )
      val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
          // This is a one-shot receiver that unregisters itself on the first matching broadcast.
          runCatching { context.unregisterReceiver(this) }
          val granted = intent != null && intent.action == "expo.modules.escposusb.USB_PERMISSION" &&
            intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
          promise.resolve(granted)
        }
      }
      val filter = IntentFilter("expo.modules.escposusb.USB_PERMISSION")
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
      } else {
        @Suppress("UnspecifiedRegisterReceiverFlag")
        context.registerReceiver(receiver, filter)
      }
      usbManager.requestPermission(device, pi)
    }

    // Drops the cached connection for (vendorIdentifier, productIdentifier), so the
    // next write re-opens the device.
    AsyncFunction("releaseDevice") { vendorIdentifier: Int, productIdentifier: Int, promise: Promise ->
      evictConnection(vendorIdentifier, productIdentifier)
      writeMutexes.remove(Pair(vendorIdentifier, productIdentifier))
      promise.resolve(null)
    }

    // Runs the write on the IO scope, serialized per device by the write mutex.
    AsyncFunction("write") { vendorIdentifier: Int, productIdentifier: Int, base64: String, interfaceNumber: Int?, promise: Promise ->
      scope.launch {
        try {
          // The mutex is held through the permission prompt as well as the transfer, so a second
          // write to the same vendor and product id waits until the user answers and the first
          // write finishes.
          getWriteMutex(vendorIdentifier, productIdentifier).withLock {
            val device = findDevice(vendorIdentifier, productIdentifier)
              ?: throw EscposUsbException(
                "device_not_found",
                buildDeviceNotFoundMessage(vendorIdentifier, productIdentifier)
              )
            // The wait for the permission broadcast has no timeout, so the write stays pending
            // until the broadcast arrives.
            if (!requestPermissionAndAwait(device)) {
              throw EscposUsbException("permission_denied", "USB permission denied")
            }
            writeBuffer(device, base64, interfaceNumber)
          }
          promise.resolve(null)
        } catch (e: CodedException) {
          promise.reject(e)
        } catch (t: Throwable) {
          promise.reject("write_failed", t.message, t)
        }
      }
    }
  }

  private suspend fun requestPermissionAndAwait(device: UsbDevice): Boolean {
    if (usbManager.hasPermission(device)) {
      return true
    }
    val deferred = CompletableDeferred<Boolean>()
    val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
    val pendingIntent = PendingIntent.getBroadcast(
      context,
      0,
      Intent("expo.modules.escposusb.USB_PERMISSION").setPackage(context.packageName),
      flags
    )
    val receiver = object : BroadcastReceiver() {
      override fun onReceive(ctx: Context?, intent: Intent?) {
        // This is a one-shot receiver that unregisters itself on the first broadcast.
        runCatching { context.unregisterReceiver(this) }
        val granted = intent != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
        deferred.complete(granted)
      }
    }
    val filter = IntentFilter("expo.modules.escposusb.USB_PERMISSION")
    withContext(Dispatchers.Main) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
      } else {
        @Suppress("UnspecifiedRegisterReceiverFlag")
        context.registerReceiver(receiver, filter)
      }
      // The receiver is registered before the request is made, so the answer cannot arrive before
      // anything is listening.
      usbManager.requestPermission(device, pendingIntent)
    }
    return deferred.await()
  }

  private fun findDevice(vendorIdentifier: Int, productIdentifier: Int): UsbDevice? {
    // When several attached devices match, the first in deviceList iteration order is used.
    return usbManager.deviceList.values.firstOrNull {
      it.vendorId == vendorIdentifier && it.productId == productIdentifier
    }
  }

  private fun buildDeviceNotFoundMessage(vendorIdentifier: Int, productIdentifier: Int): String {
    val attached = usbManager.deviceList.values
      .joinToString("; ") { "vid=${it.vendorId} pid=${it.productId} (${it.deviceName})" }
    val requested = "vid=$vendorIdentifier pid=$productIdentifier"
    return "USB device not attached. Looking for $requested. " +
      "Attached: ${attached.ifEmpty { "no USB devices attached" }}"
  }

  private fun writeBuffer(device: UsbDevice, base64: String, interfaceNumber: Int?) {
    // This check keeps the getInterface(0) fallback in pickInterface within range.
    if (device.interfaceCount == 0) {
      throw EscposUsbException("no_interfaces", "device exposes no USB interfaces")
    }
    val key = Pair(device.vendorId, device.productId)

    // Idle refresh: if this device hasn't been written to for more than two minutes,
    // drop the cached handle so the connection is re-opened below.
    val now = SystemClock.elapsedRealtime()
    val previousWriteAt = lastWriteAt[key]
    // The limit is 120_000 ms of elapsedRealtime, which keeps counting during deep sleep. For
    // example, a last write at 10_000 and now at 130_001 gives 120_001, so the handle is
    // re-opened.
    if (previousWriteAt != null && now - previousWriteAt > 120_000L) {
      Log.d("EscposUsb", "idle refresh vid=${device.vendorId} pid=${device.productId} idleMs=${now - previousWriteAt}")
      evictConnection(device.vendorId, device.productId)
    }
    lastWriteAt[key] = now

    // interfaceNumber only matters when a connection is opened; while a cached connection exists,
    // it is reused whatever interface is requested, until it is evicted.
    val cached = connections[key] ?: openAndCacheConnection(device, interfaceNumber, key)

    // Malformed base64 makes decode throw IllegalArgumentException, which reaches the caller as
    // write_failed. The decode runs after the connection is opened.
    val bytes = Base64.decode(base64, Base64.NO_WRAP)
    Log.d(
      "EscposUsb",
      "write vid=${device.vendorId} pid=${device.productId} iface=${cached.usbInterface.id} " +
        "endpointAddress=${cached.endpoint?.address ?: -1} " +
        "path=${if (cached.endpoint != null) "BULK" else "CONTROL_TRANSFER"} bytes=${bytes.size}"
    )

    try {
      if (cached.endpoint != null) {
        writeViaEndpoint(cached.connection, cached.endpoint, bytes)
      } else {
        writeViaHidControlTransfer(cached.connection, cached.usbInterface, bytes)
      }
    } catch (t: Throwable) {
      // Any failure invalidates the cached handle — next call will re-open.
      evictConnection(device.vendorId, device.productId)
      throw t
    }
  }

  private fun openAndCacheConnection(
    device: UsbDevice,
    interfaceNumber: Int?,
    key: Pair<Int, Int>
  ): CachedConnection {
    val usbInterface = pickInterface(device, interfaceNumber)
      ?: throw EscposUsbException("no_writable_interface", "device has no claimable interface")

    val connection = usbManager.openDevice(device)
      ?: throw EscposUsbException("open_failed", "openDevice returned null")

    try {
      // Take ownership of the interface for the lifetime of this connection.
      if (!connection.claimInterface(usbInterface, true)) {
        throw EscposUsbException("claim_failed", "claimInterface returned false")
      }

      val endpoint = pickOutputEndpoint(usbInterface)

      Log.d(
        "EscposUsb",
        "open vid=${device.vendorId} pid=${device.productId} deviceClass=${device.deviceClass} " +
          "interfaceCount=${device.interfaceCount} iface=${usbInterface.id} " +
          "ifaceClass=${usbInterface.interfaceClass} endpointCount=${usbInterface.endpointCount} " +
          "endpointAddress=${endpoint?.address ?: -1} endpointType=${endpoint?.type ?: -1}"
      )

      // Clear a possible halt on the OUT endpoint with a standard
      // CLEAR_FEATURE(ENDPOINT_HALT) request addressed to the endpoint.
      if (endpoint != null) {
        // The result is only logged. A negative return does not stop the connection from being
        // cached.
        val cleared = connection.controlTransfer(
          0x02,
          0x01,
          0x00,
          endpoint.address,
          null,
          0,
          30_000
        )
        Log.d("EscposUsb", "clear_halt endpoint=${endpoint.address} returned=$cleared")
      }

      val cached = CachedConnection(connection, usbInterface, endpoint)
      // The connection is cached only after the interface has been claimed. Any earlier throw
      // releases and closes it in the catch below.
      connections[key] = cached
      return cached
    } catch (t: Throwable) {
      runCatching { connection.releaseInterface(usbInterface) }
      runCatching { connection.close() }
      throw t
    }
  }

  private fun writeViaEndpoint(
    connection: UsbDeviceConnection,
    endpoint: UsbEndpoint,
    bytes: ByteArray
  ) {
    // Queue a single UsbRequest and wait for its completion with a timeout.
    val request = UsbRequest()
    try {
      val initialized = request.initialize(connection, endpoint)
      if (!initialized) {
        throw EscposUsbException("request_init_failed", "UsbRequest.initialize returned false")
      }
      val queued = request.queue(java.nio.ByteBuffer.wrap(bytes), bytes.size)
      if (!queued) {
        throw EscposUsbException("request_queue_failed", "UsbRequest.queue returned false")
      }
      // requestWait throws TimeoutException if the request doesn't complete in time.
      val completed = try {
        connection.requestWait(30_000L)
      } catch (e: TimeoutException) {
        throw EscposUsbException("write_timeout", "requestWait timed out after 30000ms")
      }
      if (completed == null) {
        throw EscposUsbException("request_wait_failed", "requestWait returned null")
      }
      // requestWait returns whichever request on the connection completed. Anything other than the
      // one queued here is treated as a failure.
      if (completed != request) {
        throw EscposUsbException("request_wait_mismatch", "requestWait returned a different request")
      }
    } finally {
      // The request is closed even when initialize or queue failed, so no native request is left
      // open.
      runCatching { request.close() }
    }
  }

  private fun writeViaHidControlTransfer(
    connection: UsbDeviceConnection,
    usbInterface: UsbInterface,
    bytes: ByteArray
  ) {
    // This starting value is always overwritten, because the recipe list is not empty.
    var lastResult = Int.MIN_VALUE
    for (recipe in controlTransferRecipes) {
      // bmRequestType 0x21 is a host-to-device, class, interface-recipient request and bRequest
      // 0x09 is HID SET_REPORT. The high byte of wValue is the report type (2 output, 3 feature)
      // and the low byte is the report id. wIndex is the interface id.
      lastResult = connection.controlTransfer(
        recipe.bmRequestType,
        recipe.bRequest,
        recipe.wValue,
        usbInterface.id,
        bytes,
        bytes.size,
        30_000
      )
      Log.d(
        "EscposUsb",
        "controlTransfer recipe=${recipe.label} " +
          "bmReq=0x${recipe.bmRequestType.toString(16)} " +
          "bReq=0x${recipe.bRequest.toString(16)} " +
          "wValue=0x${recipe.wValue.toString(16)} " +
          "returned=$lastResult"
      )
      // The first non-negative result wins and later recipes are not tried. Each failing recipe
      // can take up to the 30_000 ms timeout, so four failures can take up to two minutes.
      if (lastResult >= 0) {
        return
      }
    }
    throw EscposUsbException(
      "control_transfer_failed",
      "all control transfer recipes failed; last returned $lastResult"
    )
  }

  private fun pickInterface(device: UsbDevice, preferred: Int?): UsbInterface? {
    // A valid preferred index is returned without checking for an OUT endpoint. An out-of-range
    // index falls back to the automatic choice.
    if (preferred != null && preferred in 0 until device.interfaceCount) {
      return device.getInterface(preferred)
    }
    // Prefer a printer-class interface (interfaceClass = 7) with an OUT endpoint,
    // then any interface with an OUT endpoint.
    for (i in 0 until device.interfaceCount) {
      val iface = device.getInterface(i)
      if (iface.interfaceClass == UsbConstants.USB_CLASS_PRINTER && pickOutputEndpoint(iface) != null) {
        return iface
      }
    }
    for (i in 0 until device.interfaceCount) {
      val iface = device.getInterface(i)
      if (pickOutputEndpoint(iface) != null) {
        return iface
      }
    }
    // Fallback: interface 0 even without an endpoint, so HID control
    // transfers can still be tried.
    return device.getInterface(0)
  }

  private fun pickOutputEndpoint(usbInterface: UsbInterface): UsbEndpoint? {
    for (i in 0 until usbInterface.endpointCount) {
      val endpoint = usbInterface.getEndpoint(i)
      // The first OUT endpoint of bulk or interrupt type is taken, and both types are written
      // through the UsbRequest path.
      if (endpoint.direction == UsbConstants.USB_DIR_OUT &&
        (endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK ||
          endpoint.type == UsbConstants.USB_ENDPOINT_XFER_INT)
      ) {
        return endpoint
      }
    }
    return null
  }

  private data class CachedConnection(
    val connection: UsbDeviceConnection,
    val usbInterface: UsbInterface,
    val endpoint: UsbEndpoint?
  )
}
