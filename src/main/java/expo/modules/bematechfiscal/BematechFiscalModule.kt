/*
 * Exposes a USB-attached Bematech fiscal printer to JavaScript as an Expo module. Every async
 * function goes through withPrinter, which takes a mutex, moves to the IO dispatcher, reuses the
 * cached printer or opens one through connect, and runs one command. An IOException closes and
 * forgets the connection and rejects with the printer's summarized message. Invoice and
 * credit-note JSON strings are turned into library objects by readInvoice and readCreditNote. A
 * USB broadcast receiver, registered on create and removed on destroy, emits attach and detach
 * events and drops the connection when the printer is unplugged.
 */
package expo.modules.bematechfiscal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.util.Log

import androidx.core.content.ContextCompat

import com.mivolio.bematech.Adjustment
import com.mivolio.bematech.Barcode
import com.mivolio.bematech.BematechPrinter
import com.mivolio.bematech.CashierMessage
import com.mivolio.bematech.CreditNote
import com.mivolio.bematech.Customer
import com.mivolio.bematech.Invoice
import com.mivolio.bematech.InvoiceItem
import com.mivolio.bematech.Payment
import com.mivolio.bematech.android.BematechUSBConnector

import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.IOException
import java.math.BigDecimal
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Optional

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONObject

private const val LOG_TAG = "BematechFiscal"
private const val ATTACHED_EVENT = "onAttached"
private const val DETACHED_EVENT = "onDetached"
private const val VENEZUELA_UTC_OFFSET = "-04:00"
/**
 * Has no zone or fraction of a second, so readPrintedAt appends the fixed offset itself.
 */
private val PRINTED_AT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")

/**
 * Drives a Bematech fiscal printer over USB. Every command connects on
 * demand and reports the printer's own summarized message on I/O failure.
 */
class BematechFiscalModule : Module() {
    // Serializes all withPrinter calls, so commands never interleave on the printer and two
    // callers cannot both see a null printer and connect twice.
    private val mutex = Mutex()
    // Cached open connection. It is null until connect succeeds and again after dropConnection,
    // which makes the next command reconnect.
    private var printer: BematechPrinter? = null
    private var usbReceiver: BroadcastReceiver? = null

    // Re-read on every access and throws when the React context is gone, so calls made after
    // teardown fail here.
    private val context: Context
        get() = appContext.reactContext ?: throw IllegalArgumentException("react context is unavailable")

    override fun definition() = ModuleDefinition {
        Name("BematechFiscal")

        Events(ATTACHED_EVENT, DETACHED_EVENT)
        OnCreate {
            registerUSBReceiver()
        }

        OnDestroy {
            // Skipped when registration never stored a receiver; the open connection is then
            // closed.
            usbReceiver?.let { context.unregisterReceiver(it) }
            dropConnection()
        }

        // May run before the connection exists: attachment means an
        // enumerated device, never an open communication handle.
        Function("isAttached") {
            (context.getSystemService(Context.USB_SERVICE) as UsbManager)
                .deviceList.values.any(::isBematech)
        }

        // Every read is its own printer call inside one lock, so an IOException on any of them
        // discards the partly built map.
        AsyncFunction("readInformation") Coroutine {
            withPrinter { connected ->
                buildMap {
                    put("serialNumber", connected.readSerialNumber())
                    put("couponNumber", connected.readCouponNumber())
                    put("salesCounter", connected.readSalesCounter())
                    put("reductionCount", connected.readReductionCount())
                    put("firmwareVersion", connected.readFirmwareVersion())
                }
            }
        }

        AsyncFunction("readCounters") Coroutine {
            withPrinter { connected ->
                buildMap {
                    put("serialNumber", connected.readSerialNumber())
                    put("couponNumber", connected.readCouponNumber())
                    put("salesCounter", connected.readSalesCounter())
                }
            }
        }

        AsyncFunction("printInvoice") Coroutine { invoiceJSON: String ->
            withPrinter { connected ->
                val document = connected.printInvoice(readInvoice(JSONObject(invoiceJSON)))
                buildMap {
                    // Read again after printing, so it reflects the printer that actually issued
                    // the document.
                    put("serialNumber", connected.readSerialNumber())
                    put("couponNumber", document.couponNumber())
                    put("fiscalDocumentNumber", document.fiscalDocumentNumber())
                    // When the clock cannot be read this adds nothing, leaving the "printedAt" key
                    // absent rather than failing a document already printed.
                    putAll(connected.readPrintedAt())
                }
            }
        }

        AsyncFunction("printCreditNote") Coroutine { creditNoteJSON: String ->
            withPrinter { connected ->
                val document = connected.printCreditNote(readCreditNote(JSONObject(creditNoteJSON)))
                buildMap {
                    put("serialNumber", connected.readSerialNumber())
                    put("couponNumber", document.couponNumber())
                    put("fiscalDocumentNumber", document.fiscalDocumentNumber())
                    putAll(connected.readPrintedAt())
                }
            }
        }

        AsyncFunction("printXReading") Coroutine {
            // Returns true so the JavaScript promise resolves with a value instead of Unit.
            withPrinter { it.printXReading(); true }
        }

        AsyncFunction("printReductionReport") Coroutine {
            withPrinter { it.printReductionReport(); true }
        }

        AsyncFunction("cancelOpenDocument") Coroutine {
            // Whatever cancelLeftoverDocument returns is passed straight back to JavaScript.
            withPrinter { it.cancelLeftoverDocument() }
        }

        AsyncFunction("printInvoiceCopy") Coroutine { couponNumber: Int ->
            withPrinter { it.printDetailTapeByCoupon(couponNumber, couponNumber); true }
        }

        AsyncFunction("openCashDrawer") Coroutine {
            withPrinter { it.openCashDrawer(); true }
        }
    }

    /**
     * Connects lazily, pushes one command, and turns I/O failures into
     * FiscalPrinterException carrying the printer's own message.
     */
    suspend fun <T> withPrinter(command: (BematechPrinter) -> T): T = mutex.withLock {
        // Printer calls block, so they run on IO; the lock stays held across both connect and the
        // command.
        withContext(Dispatchers.IO) {
            // A connect failure is thrown here, outside the try, so it reaches the caller
            // unwrapped and printer stays null.
            val connected = printer ?: connect()
            try {
                command(connected)
            } catch (exception: IOException) {
                // A failed method is a dead connection: later commands
                // must reconnect rather than reuse dropped streams.
                Log.w(LOG_TAG, "Fiscal printer command failed", exception)
                // The connection is dropped before throwing, so the next command opens a fresh
                // one.
                dropConnection()
                throw FiscalPrinterException(CashierMessage.describe(exception), exception)
            }
        }
    }

    private suspend fun connect(): BematechPrinter {
        // Bridges the connector's callback listener into a suspend call that yields one printer or
        // one failure.
        val outcome = CompletableDeferred<BematechPrinter>()
        // Only starting the connector needs the main thread. The await below suspends on IO until
        // a callback completes the deferred.
        withContext(Dispatchers.Main) {
            BematechUSBConnector(context).connect(object : BematechUSBConnector.Listener {
                override fun onConnected(connected: BematechPrinter) {
                    outcome.complete(connected)
                }

                override fun onFailure(reason: String) {
                    // The connector's reason text becomes the rejection message.
                    outcome.completeExceptionally(FiscalPrinterException(reason, null))
                }
            })
        }
        // Cached only on success; a failed await leaves printer null.
        return outcome.await().also { printer = it }
    }

    private fun dropConnection() {
        try {
            // Close errors are ignored so that printer is always cleared.
            printer?.close()
        } catch (_: IOException) {
        }
        printer = null
    }

    // Matches exactly one vendor and product identifier pair; any other USB device is ignored by
    // both isAttached and the receiver.
    private fun isBematech(device: UsbDevice): Boolean =
        device.vendorId == BematechUSBConnector.BEMATECH_VENDOR_IDENTIFIER &&
            device.productId == BematechUSBConnector.SX_MP4200_PRODUCT_IDENTIFIER

    private fun registerUSBReceiver() {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                // Broadcasts for other USB devices, or ones carrying no device, are dropped before
                // the action is checked.
                if (device == null || !isBematech(device)) {
                    return
                }
                when (intent.action) {
                    UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                        sendEvent(ATTACHED_EVENT, emptyMap<String, Any?>())
                    }

                    UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                        // Forgets the connection first, so a later command reconnects instead of
                        // writing to an unplugged device.
                        dropConnection()
                        sendEvent(DETACHED_EVENT, emptyMap<String, Any?>())
                    }
                }
            }
        }
        val filter = IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        // Registered as exported so the system's USB attach and detach broadcasts can reach it.
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
        usbReceiver = receiver
    }

    // "items" is required, and every field of each item must be present or getString throws.
    // Quantity and unit price are parsed from strings into BigDecimal, so "1.50" keeps its exact
    // value and scale 2.
    private fun readItems(json: JSONObject): List<InvoiceItem> {
        val items = json.getJSONArray("items")
        return (0 until items.length()).map { index ->
            val item = items.getJSONObject(index)
            InvoiceItem(
                item.getString("code"),
                item.getString("description"),
                item.getString("taxRate"),
                BigDecimal(item.getString("quantity")),
                BigDecimal(item.getString("unitPrice"))
            )
        }
    }

    private fun readAdjustment(json: JSONObject): Adjustment {
        // The discount is optional. Kind "PERCENTAGE" selects a percentage discount and any other
        // kind an amount discount, so {"kind":"AMOUNT","value":"5.00"} gives amountDiscount(5.00).
        // A null from either factory falls back to Adjustment.NONE.
        val discount = json.optJSONObject("discount")
        if (discount != null) {
            val value = BigDecimal(discount.getString("value"))
            val adjustment = if (discount.getString("kind") == "PERCENTAGE") {
                Adjustment.percentageDiscount(value)
            } else {
                Adjustment.amountDiscount(value)
            }
            if (adjustment != null) {
                return adjustment
            }
        }
        return Adjustment.NONE
    }

    fun readInvoice(json: JSONObject): Invoice {
        val items = readItems(json)
        // "payments" is required; each entry needs methodIndex and amount, while description is
        // optional.
        val paymentsJSON = json.getJSONArray("payments")
        val payments = (0 until paymentsJSON.length()).map { index ->
            val payment = paymentsJSON.getJSONObject(index)
            Payment(
                payment.getInt("methodIndex"),
                BigDecimal(payment.getString("amount")),
                payment.optString("description", "")
            )
        }
        // The customer is optional on invoices and reaches Invoice wrapped with
        // Optional.ofNullable.
        val customer = json.optJSONObject("customer")?.let {
            Customer(it.getString("name"), it.getString("rif"), it.optString("address", ""))
        }
        val adjustment = readAdjustment(json)
        // has() only checks that the key exists, so a present value must still parse as a decimal.
        val foreignAmount =
            if (json.has("foreignCurrencyAmountInBolivars")) Optional.of(BigDecimal(json.getString("foreignCurrencyAmountInBolivars"))) else Optional.empty()
        val barcode =
            if (json.has("barcode")) Optional.of(Barcode(json.getString("barcode"))) else Optional.empty()
        return Invoice(
            Optional.ofNullable(customer),
            items,
            adjustment,
            payments,
            json.optString("closingMessage", ""),
            foreignAmount,
            barcode
        )
    }

    fun readCreditNote(json: JSONObject): CreditNote {
        // Unlike on invoices, the customer is mandatory here, and getJSONObject throws when it is
        // missing.
        val customer = json.getJSONObject("customer")
        return CreditNote(
            Customer(
                customer.getString("name"),
                customer.getString("rif"),
                customer.optString("address", "")
            ),
            json.getString("originalSerialNumber"),
            json.getInt("originalInvoiceNumber"),
            LocalDateTime.parse(json.getString("originalIssuedAt")),
            readItems(json),
            readAdjustment(json),
            json.optString("closingMessage", "")
        )
    }

    // The printer clock carries no zone; its time is reported with a fixed -04:00 offset.
    fun BematechPrinter.readPrintedAt(): Map<String, String> = try {
        // The clock read is caught here and never reaches withPrinter's handler, so an unreadable
        // clock neither drops the connection nor fails the document.
        val printerTime = readDateTime()
        // A clock reading of 14:05:09, for example, ends in "T14:05:09-04:00".
        mapOf("printedAt" to printerTime.format(PRINTED_AT) + VENEZUELA_UTC_OFFSET)
    } catch (exception: IOException) {
        Log.w(LOG_TAG, "Printer clock unreadable", exception)
        emptyMap()
    } catch (exception: RuntimeException) {
        Log.w(LOG_TAG, "Printer clock unreadable", exception)
        emptyMap()
    }
}
