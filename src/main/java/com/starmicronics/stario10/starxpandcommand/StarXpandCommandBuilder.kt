/*
 * Gathers document parameter maps into a "contents" list under a fixed title and version, then
 * passes the whole parameter map to a().a in getCommands and returns its result. An optional
 * pre-setting is placed at the front of "contents" only for the duration of that call.
 */
package com.starmicronics.stario10.starxpandcommand

import com.starmicronics.stario10.internal.starxpandcommand.json.a

class StarXpandCommandBuilder {
    companion object {
        private const val VERSION = "1.0.0"
    }
    /**
     * 全体設定を設定
     */
    var preSetting: PreSettingBuilder? = null
    /**
     * JSONの"parameters"の値で、初期値を設定。
     */
    private val parameters: LinkedHashMap<String, Any> = linkedMapOf(
        "title" to "StarXpandCommand",
        "version" to VERSION,
        "contents" to mutableListOf<Map<String, Any>>()
    )
    /**
     * ドキュメントのプロパティ値群を"contents"に追加する。
     * @return このビルダー
     */
    fun addDocument(builder: DocumentBuilder): StarXpandCommandBuilder {
        val contents = parameters["contents"] as MutableList<Map<String, Any>>
        contents.add(builder.parameters)
        return this
    }
    /**
     * 印字データを文字列型で返す。
     * @return 作成したJsonデータ
     */
    fun getCommands(): String {
        val contents = parameters["contents"] as MutableList<Map<String, Any>>
        if (preSetting != null) {
            // The pre-setting goes in at index 0 just for this call and is removed again below, so
            // repeated getCommands calls never stack copies and the documents keep the order
            // addDocument gave them.
            contents.add(0, preSetting!!.parameters)
        }

        val commands = a().a(parameters)

        //parametersのcontentsから全体設定を削除
        if (preSetting != null) {
            contents.removeAt(0)
        }

        return commands
    }
}
