package expo.modules.escposusb

import android.app.PendingIntent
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

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeoutException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal const val ACTION_USB_PERMISSION = "expo.modules.escposusb.USB_PERMISSION"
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
  private val scope = CoroutineScope(Dispatchers.IO)
  /**
   * This throws once the React context is gone, for example during teardown.
   */
  internal val context: Context
    get() = appContext.reactContext ?: throw IllegalArgumentException("react context is unavailable")

  internal val usbManager: UsbManager by lazy {
    context.getSystemService(Context.USB_SERVICE) as UsbManager
  }

  /** Synchronize access to usbConnections (read by writeBuffer on IO, written by JS thread via connect/disconnect). */
  private val connectionsLock = Any()

  /** Cache of open connections (guarded by connectionsLock). */
  private val usbConnections = mutableMapOf<Pair<Int, Int>, Triple<UsbDevice, UsbDeviceConnection, Long>>()

  /**
   * Entries are keyed by (vendorId, productId), so two attached devices with equal ids share one
   * entry.
   */
  private val connections = ConcurrentHashMap<Pair<Int, Int>, CachedConnection>()

  /** Per-device write serialization mutexes (prevents concurrent USB transfers). */
  internal val writeMutexes = ConcurrentHashMap<Pair<Int, Int>, Mutex>()
  private val lastWriteAt = ConcurrentHashMap<Pair<Int, Int>, Long>()

  /** Receiver for attach/detach broadcasts, registered while the module is alive. */
  private var deviceEventReceiver: UsbDeviceEventReceiver? = null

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

  /**
   * Get or create the write mutex for a device. On-demand creation prevents post-destroy leaks.
   * Per-device write mutex, so only one write is in flight per (vid, pid) at a time.
   */
  internal fun getWriteMutex(vendorId: Int, productId: Int): Mutex =
    writeMutexes.computeIfAbsent(Pair(vendorId, productId)) { Mutex() }

  /**
   * Drops a stale or detached connection for the given device and releases its interface.
   * Called by broadcast receiver when ACTION_USB_DEVICE_ATTACHED/DETACHED fires.
   */
  internal fun evictConnection(vendorIdentifier: Int, productIdentifier: Int) {
    // The idle timestamp is cleared even when no connection was cached.
    lastWriteAt.remove(Pair(vendorIdentifier, productIdentifier))
    val entry = synchronized(connectionsLock) {
      // The entry is removed under the lock and closed outside it. An absent entry is a no-op, so
      // repeated attach or detach events are harmless.
      usbConnections.remove(vendorIdentifier to productIdentifier)
    }
    if (entry != null) {
      entry.second.close()
    }
    val cached = connections.remove(Pair(vendorIdentifier, productIdentifier)) ?: return
    // Each step is wrapped on its own, so close still runs when releaseInterface throws.
    runCatching { cached.connection.releaseInterface(cached.usbInterface) }
    runCatching { cached.connection.close() }
    Log.d(LOG_TAG, "evict vid=$vendorIdentifier pid=$productIdentifier")
  }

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

    OnDestroy {
      // Unregistering throws if registration never happened, so the error is ignored.
      deviceEventReceiver?.let { receiver ->
        runCatching { context.unregisterReceiver(receiver) }
      }
      deviceEventReceiver = null
      synchronized(connectionsLock) {
        usbConnections.forEach { (_, entry) ->
          entry.second.releaseInterface(entry.first.getInterface(0))
          entry.second.close()
        }
        usbConnections.clear()
      }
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
      // From Android 12, the PendingIntent must be mutable so the system can add EXTRA_DEVICE and
      // EXTRA_PERMISSION_GRANTED to it.
      val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
      // setPackage limits the broadcast to this app's own package.
      val permissionIntent = PendingIntent.getBroadcast(
        context, 0, Intent(ACTION_USB_PERMISSION).setPackage(context.packageName), flags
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
          // Claiming interface 0 serves as a liveness probe. A claim that fails, by returning false
          // or by throwing, evicts the entry, closes it and drops its mutex.
          check(entry.second.claimInterface(entry.first.getInterface(0), false)) { "claimInterface returned false" }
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
      // Resolves with nothing, not with the removed mutex.
      Unit
    }

    // --- reset ---
    AsyncFunction("reset") { promise: Promise ->
      synchronized(connectionsLock) {
        for ((_, entry) in usbConnections) {
          // Every cached connection is closed and all mutexes are dropped. Later writes reopen
          // connections on demand.
          entry.second.close()
        }
        usbConnections.clear()
      }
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
            writeThroughInterface(device, base64, interfaceNumber)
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
      "%s (0x%04x:0x%04x)".format(it.productName ?: "Unknown", it.vendorId, it.productId)
    }
    val deviceCount = devices.size
    // Product names are never part of a format string, so a '%' in one stays text.
    return "USB device 0x%04x:0x%04x not found. ".format(vid, pid) +
      "Found $deviceCount device(s): $deviceList"
  }

  /** Show the system permission dialog and suspend until the user answers. */
  internal suspend fun requestPermissionAndAwait(device: UsbDevice): Boolean {
    if (usbManager.hasPermission(device)) {
      return true
    }
    // The deferred is completed only by PermissionResultReceiver, so await suspends until a
    // permission broadcast arrives.
    val deferred = CompletableDeferred<Boolean>()
    val receiver = PermissionResultReceiver(deferred, this)
    val filter = IntentFilter(ACTION_USB_PERMISSION)

    val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
    val pendingIntent = PendingIntent.getBroadcast(
      context,
      0,
      Intent(ACTION_USB_PERMISSION).setPackage(context.packageName),
      flags
    )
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

  /**
   * Decode base64 data and send it through the interface picked for the device: its OUT endpoint
   * with a UsbRequest, or the HID control-transfer recipes where it has none.
   */
  private fun writeThroughInterface(device: UsbDevice, base64: String, interfaceNumber: Int?) {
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
    if (previousWriteAt != null && now - previousWriteAt > IDLE_REFRESH_MS) {
      Log.d(LOG_TAG, "idle refresh vid=${device.vendorId} pid=${device.productId} idleMs=${now - previousWriteAt}")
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
      LOG_TAG,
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
        LOG_TAG,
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
        Log.d(LOG_TAG, "clear_halt endpoint=${endpoint.address} returned=$cleared")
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
        connection.requestWait(WRITE_TIMEOUT_MS.toLong())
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
        WRITE_TIMEOUT_MS
      )
      Log.d(
        LOG_TAG,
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
