package expo.modules.bematechfiscal

import java.time.format.DateTimeFormatter

private const val LOG_TAG = "BematechFiscal"
private const val ATTACHED_EVENT = "onAttached"
private const val DETACHED_EVENT = "onDetached"
private const val VENEZUELA_UTC_OFFSET = "-04:00"
/**
 * The pattern has no zone or offset field, so output shows only wall-clock time.
 */
private val PRINTED_AT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
