package com.starmicronics.stario10.internal.starxpandcommand.json

import org.json.JSONObject

/**
 * Serializes the command builder's parameters to their JSON text.
 */
class a_2 {
    fun a(parameters: Map<String, Any>): String = JSONObject(parameters).toString()
}
