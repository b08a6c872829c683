package com.starmicronics.stario10.internal.starxpandcommand.json

/**
 * Writes the command builder's parameters as JSON text.
 */
class a_2 {
    fun a(parameters: Map<String, Any>): String = StringBuilder().also { write(parameters, it) }.toString()

    // The builders store their strings already escaped for JSON, so strings are written as they are.
    private fun write(value: Any?, out: StringBuilder) {
        when (value) {
            null -> out.append("null")
            is Map<*, *> -> {
                out.append('{')
                value.entries.forEachIndexed { index, entry ->
                    if (index > 0) out.append(',')
                    out.append('"').append(entry.key).append("\":")
                    write(entry.value, out)
                }
                out.append('}')
            }
            is Iterable<*> -> {
                out.append('[')
                value.forEachIndexed { index, element ->
                    if (index > 0) out.append(',')
                    write(element, out)
                }
                out.append(']')
            }
            is String -> out.append('"').append(value).append('"')
            else -> out.append(value)
        }
    }
}
