package expo.modules.escposusb

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Base64
import android.util.Log

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

private const val ACTION_USB_PERMISSION = "expo.modules.escposusb.USB_PERMISSION"
/**
 * 120000 ms is two minutes. A connection unused for longer is closed and reopened on the next
 * write.
 */
private const val IDLE_REFRESH_MS = 120000L
private const val LOG_TAG = "EscposUsb"
/**
 * Bytes per bulkTransfer call. If each call sends a full chunk, 40000 bytes go out as 16384, 16384
 * and 7232.
 */
private const val WRITE_CHUNK_SIZE = 16384
/**
 * This timeout applies to each chunk, not to the whole buffer.
 */
private const val WRITE_TIMEOUT_MS = 30000

// Errors are thrown as EscposUsbException (extends CodedException → reject(code, message))

class EscposUsbModule : Module() {
  /**
   * This throws once the React context is gone, for example during teardown.
   */
  internal val context: Context
    get() = requireNotNull(appContext.reactContext)

  internal val usbManager: UsbManager by lazy {
    context.getSystemService(Context.USB_SERVICE) as UsbManager
  }

  /** Synchronize access to usbConnections (read by writeBuffer on IO, written by JS thread via connect/disconnect). */
  private val connectionsLock = Any()

  /** Cache of open connections (guarded by connectionsLock). */
  private val usbConnections = mutableMapOf<Pair<Int, Int>, Triple<UsbDevice, UsbDeviceConnection, Long>>()

  /** Per-device write serialization mutexes (prevents concurrent USB transfers). */
  internal val writeMutexes = mutableMapOf<Pair<Int, Int>, Mutex>()

  /** Receiver for attach/detach broadcasts, registered while the module is alive. */
  private var deviceEventReceiver: UsbDeviceEventReceiver? = null

  override fun definition() = ModuleDefinition {
    Name("EscposUsb")

    Events("onAttached", "onDetached")

    OnCreate {
      val receiver = UsbDeviceEventReceiver(this@EscposUsbModule)
      val filter = IntentFilter().apply {
        addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
      }
      // RECEIVER_NOT_EXPORTED only exists from API 33, so older versions use the two-argument
      // overload.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
      } else {
        context.registerReceiver(receiver, filter)
      }
      deviceEventReceiver = receiver
    }

    // --- requestPermission ---
    AsyncFunction("requestPermission") { vendorIdentifier: Int, productIdentifier: Int, promise: Promise ->
      val device = findDevice(vendorIdentifier, productIdentifier)
        ?: throw EscposUsbException(
          "device_not_found",
          buildDeviceNotFoundMessage(vendorIdentifier, productIdentifier)
        )

      // Already have permission → resolve immediately
      if (usbManager.hasPermission(device)) {
        // No receiver is registered on this path, so nothing is left to unregister.
        promise.resolve(true)
        return@AsyncFunction
      }

      // The receiver is registered before requestPermission so the result broadcast cannot arrive
      // unheard.
      val receiver = UsbPermissionReceiver(this@EscposUsbModule, promise)
      val filter = IntentFilter(ACTION_USB_PERMISSION)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
      } else {
        context.registerReceiver(receiver, filter)
      }

      // Request code 0 and the same action mean every request reuses one PendingIntent.
      // UPDATE_CURRENT refreshes it, and IMMUTABLE is required for it to be created on recent
      // Android versions.
      val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
      val permissionIntent = PendingIntent.getBroadcast(
        context, 0, Intent(ACTION_USB_PERMISSION), flags
      )
      usbManager.requestPermission(device, permissionIntent)
    }

    // --- isDeviceConnected (AsyncFunction returning Promise<Boolean>) ---
    AsyncFunction("isDeviceConnected") { vendorIdentifier: Int, productIdentifier: Int ->
      val entry = synchronized(connectionsLock) {
        usbConnections[vendorIdentifier to productIdentifier]
      }

      if (entry == null) {
        false
      } else {
        try {
          // Claiming interface 0 serves as a liveness probe. Only an exception evicts the entry,
          // closes it and drops its mutex.
          entry.second.claimInterface(entry.first.getInterface(0), false)
          true
        } catch (e: Exception) {
          Log.e(LOG_TAG, "isDeviceConnected: device detached during claimInterface", e)
          val evictedConnection = synchronized(connectionsLock) {
            usbConnections.remove(vendorIdentifier to productIdentifier)?.second
          }
          // The connection is closed outside the lock so USB I/O never runs while connectionsLock
          // is held.
          evictedConnection?.close()
          writeMutexes.remove(vendorIdentifier to productIdentifier)
          false
        }
      }
    }

    // --- connect ---
    AsyncFunction("connect") { vendorIdentifier: Int, productIdentifier: Int ->
      val device = findDevice(vendorIdentifier, productIdentifier)
        ?: throw EscposUsbException(
          "device_not_found",
          buildDeviceNotFoundMessage(vendorIdentifier, productIdentifier)
        )

      if (!usbManager.hasPermission(device)) {
        throw EscposUsbException(
          "permission_denied",
          "Permission not granted for device"
        )
      }

      // The key is vendor and product ID only, so two identical devices share one entry, and
      // findDevice returns the first match.
      val cacheKey = vendorIdentifier to productIdentifier
      // Check if already connected — evict and close if dead using claimInterface probe
      val cachedConnection: UsbDeviceConnection? = synchronized(connectionsLock) {
        usbConnections[cacheKey]?.second
      }
      if (cachedConnection != null) {
        try {
          // claimInterface(intf, force=false) reports failure through its return value,
          // so the result has to be checked, not just the exception.
          val alive = cachedConnection.claimInterface(device.getInterface(0), false)
          // A live cached connection is kept as is: nothing is reopened and the timestamp is not
          // refreshed.
          if (alive) return@AsyncFunction
          // claimInterface returned false → device detached in background
        } catch (e: Exception) {
          Log.e(LOG_TAG, "connect: stale connection detected for ${device.deviceName}", e)
        }
        synchronized(connectionsLock) { usbConnections.remove(cacheKey) }
        cachedConnection.close()
      }

      // openDevice returns null when the device cannot be opened.
      val connection = usbManager.openDevice(device)
        ?: throw EscposUsbException(
          "device_in_use",
          "Cannot open device"
        )
      // The timestamp starts the idle clock that writeBuffer checks against IDLE_REFRESH_MS.
      synchronized(connectionsLock) { usbConnections[cacheKey] = Triple(device, connection, System.currentTimeMillis()) }
      writeMutexes[cacheKey] = Mutex()
    }

    // --- disconnect ---
    AsyncFunction("disconnect") { vendorIdentifier: Int, productIdentifier: Int ->
      val connection = synchronized(connectionsLock) {
        // The entry is removed under the lock and closed afterwards. A missing entry rejects with
        // no_connection.
        usbConnections.remove(vendorIdentifier to productIdentifier)?.second
      }
        ?: throw EscposUsbException(
          "no_connection",
          "No active connection"
        )
      connection.close()
      writeMutexes.remove(vendorIdentifier to productIdentifier)
    }

    // --- reset ---
    AsyncFunction("reset") { promise: Promise ->
      for ((_, triple) in usbConnections) {
        // Every cached connection is closed and all mutexes are dropped. Later writes reopen
        // connections on demand.
        triple.second.close()
      }
      usbConnections.clear()
      writeMutexes.clear()
      promise.resolve(null)
    }

    // --- writeBuffer ---
    AsyncFunction("writeBuffer") { vendorIdentifier: Int, productIdentifier: Int, data: String, interfaceNumber: Int?, promise: Promise ->
      appContext.backgroundCoroutineScope.launch {
        // The call returns at once. writeEscposJob settles the promise from the background scope.
        writeEscposJob(
          this@EscposUsbModule, vendorIdentifier, productIdentifier,
          promise, data, interfaceNumber
        )
      }
    }

    OnDestroy {
      // Unregistering throws if registration never happened, so the error is ignored.
      deviceEventReceiver?.let { receiver ->
        runCatching { context.unregisterReceiver(receiver) }
      }
      deviceEventReceiver = null
      usbConnections.forEach { (_, triple) ->
        triple.second.releaseInterface(triple.first.getInterface(0))
        triple.second.close()
      }
      usbConnections.clear()
      writeMutexes.clear()
    }
  }

  // ---------------------------------------------------------------------------
  // Internal helpers
  // ---------------------------------------------------------------------------

  /** Find a USB device by vendor/product ID from the system device list. */
  internal fun findDevice(vid: Int, pid: Int): UsbDevice? =
    usbManager.deviceList.values.find { device -> device.vendorId == vid && device.productId == pid }

  /**
   * Build a helpful "device_not_found" error message with the list of connected devices.
   * Gives the developer immediate visibility into what devices ARE available.
   */
  internal fun buildDeviceNotFoundMessage(vid: Int, pid: Int): String {
    val devices = usbManager.deviceList.values
    // Example result: "USB device 0x1234:0x0001 not found. Found 1 device(s): Unknown
    // (0x00ff:0x0002)".
    val deviceList = devices.joinToString(", ") {
      "${it.productName ?: "Unknown"} (0x%04x:0x%04x)".format(it.vendorId, it.productId)
    }
    val deviceCount = devices.size
    // The device list is interpolated first. format then fills only the requested vid and pid.
    return "USB device 0x%04x:0x%04x not found. Found $deviceCount device(s): $deviceList"
      .format(vid, pid)
  }

  /**
   * Remove a stale/detached connection for the given device.
   * Called by broadcast receiver when ACTION_USB_DEVICE_ATTACHED/DETACHED fires.
   */
  internal fun evictConnection(vendorIdentifier: Int, productIdentifier: Int) {
    val triple = synchronized(connectionsLock) {
      // The entry is removed under the lock and closed outside it. An absent entry is a no-op, so
      // repeated attach or detach events are harmless.
      usbConnections.remove(vendorIdentifier to productIdentifier)
    }
    if (triple != null) {
      triple.second.close()
    }
  }

  /** Get or create the write mutex for a device. On-demand creation prevents post-destroy leaks. */
  internal fun getWriteMutex(vendorIdentifier: Int, productIdentifier: Int): Mutex =
    writeMutexes.getOrPut(vendorIdentifier to productIdentifier) { Mutex() }

  /** Show the system permission dialog and suspend until the user answers. */
  internal suspend fun requestPermissionAndAwait(device: UsbDevice): Boolean {
    // The deferred is completed only by PermissionResultReceiver, so await suspends until a
    // permission broadcast arrives.
    val deferred = CompletableDeferred<Boolean>()
    val receiver = PermissionResultReceiver(deferred, this)
    val filter = IntentFilter(ACTION_USB_PERMISSION)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
      context.registerReceiver(receiver, filter)
    }

    val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    val permissionIntent = PendingIntent.getBroadcast(
      context, 0, Intent(ACTION_USB_PERMISSION), flags
    )
    usbManager.requestPermission(device, permissionIntent)
    return deferred.await()
  }

  /**
   * Decode base64 data and send it to the device's bulk OUT endpoint in chunks.
   * Reuses the cached connection unless it has been idle for too long.
   */
  internal fun writeBuffer(device: UsbDevice, base64: String, interfaceNumber: Int?) {
    // DEFAULT tolerates line breaks. Malformed input throws before any connection is touched.
    val bytes = Base64.decode(base64, Base64.DEFAULT)
    val cacheKey = device.vendorId to device.productId
    val now = System.currentTimeMillis()

    val connection = synchronized(connectionsLock) {
      val cached = usbConnections[cacheKey]
      // For example, last use at 0 ms reuses the connection at 119999 ms and reopens it at 120000
      // ms. With no entry, a connection is opened and cached, so writes work without connect.
      if (cached != null && now - cached.third < IDLE_REFRESH_MS) {
        usbConnections[cacheKey] = Triple(cached.first, cached.second, now)
        cached.second
      } else {
        // The old connection is closed before reopening, all under the lock, so no other thread
        // can pick it up.
        cached?.second?.close()
        val opened = usbManager.openDevice(device)
          ?: throw EscposUsbException("device_in_use", "Cannot open device")
        usbConnections[cacheKey] = Triple(device, opened, now)
        opened
      }
    }

    // interfaceNumber is matched against UsbInterface.id, not its index. Null means the first
    // interface.
    val usbInterface = if (interfaceNumber != null) {
      (0 until device.interfaceCount).map { device.getInterface(it) }.find { it.id == interfaceNumber }
        ?: throw EscposUsbException("write_failed", "Interface $interfaceNumber not found")
    } else {
      device.getInterface(0)
    }

    // The first bulk OUT endpoint of the interface is used.
    val endpoint = (0 until usbInterface.endpointCount).map { usbInterface.getEndpoint(it) }
      .find { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == UsbConstants.USB_DIR_OUT }
      ?: throw EscposUsbException("write_failed", "No bulk OUT endpoint found")

    // force = true detaches any kernel driver holding the interface.
    if (!connection.claimInterface(usbInterface, true)) {
      throw EscposUsbException("write_failed", "Cannot claim interface")
    }

    var offset = 0
    // Empty data sends nothing, but the interface has already been claimed.
    while (offset < bytes.size) {
      val length = minOf(WRITE_CHUNK_SIZE, bytes.size - offset)
      val sent = connection.bulkTransfer(endpoint, bytes, offset, length, WRITE_TIMEOUT_MS)
      if (sent <= 0) {
        Log.e(LOG_TAG, "writeBuffer: bulkTransfer failed at offset $offset")
        throw EscposUsbException("write_failed", "bulkTransfer failed at offset $offset")
      }
      // The loop advances by the bytes actually accepted. A result of 0 or less aborts with the
      // failing offset.
      offset += sent
    }
  }
}
