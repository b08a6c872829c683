/*
 * Checks the JSON that StarXpandCommandBuilder produces: the title and version, and the
 * pre-setting placed before the documents even though it is set after them. It also checks that
 * text needing JSON escaping comes back unchanged, along with the cut and feed parameters.
 * printed() reaches the action list of a content's first element. Finally it checks that
 * getCommands gives the same text twice and that clearing the pre-setting removes it.
 */
package com.starmicronics.stario10.starxpandcommand

import com.starmicronics.stario10.starxpandcommand.presenter.ModeParameter
import com.starmicronics.stario10.starxpandcommand.printer.CutType
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class StarXpandCommandBuilderTest {

    private fun document(text: String) =
        DocumentBuilder().addPrinter(PrinterBuilder().actionPrintText(text).actionCut(CutType.Partial).actionFeed(2.5))

    private fun printed(content: JSONObject): JSONArray =
        content.getJSONArray("contents").getJSONObject(0).getJSONArray("contents")

    @Test
    fun buildsDocumentsAfterThePreSetting() {
        // The first text holds quotes, a tab, a backslash and a non-ASCII letter, all of which
        // must come back unchanged after escaping and parsing.
        val builder = StarXpandCommandBuilder()
            .addDocument(document("Recibo \"1\"\n\tCafé 5\\6"))
            .addDocument(document("Recibo 2\n"))
        builder.preSetting = PreSettingBuilder()
            .addPresenterSetting(PresenterSettingBuilder().settingMode(ModeParameter().setHold(true).setHoldTime(5000)))

        val commands = builder.getCommands()
        val json = JSONObject(commands)
        assertEquals("StarXpandCommand", json.getString("title"))
        assertEquals("1.0.0", json.getString("version"))
        val contents = json.getJSONArray("contents")
        assertEquals(3, contents.length())
        assertEquals("PreSetting", contents.getJSONObject(0).getString("category"))
        // The presenter mode's hold and hold time appear under the keys hold and hold_time.
        val mode = printed(contents.getJSONObject(0)).getJSONObject(0).getJSONObject("parameter")
        assertEquals(true, mode.getBoolean("hold"))
        assertEquals(5000, mode.getInt("hold_time"))
        val first = printed(contents.getJSONObject(1))
        assertEquals("Recibo \"1\"\n\tCafé 5\\6", first.getJSONObject(0).getJSONObject("parameter").getString("content"))
        assertEquals("Partial", first.getJSONObject(1).getJSONObject("parameter").getString("type"))
        assertEquals(2.5, first.getJSONObject(2).getJSONObject("parameter").getDouble("height"), 0.0)
        assertEquals("Recibo 2\n", printed(contents.getJSONObject(2)).getJSONObject(0).getJSONObject("parameter").getString("content"))
        assertEquals(commands, builder.getCommands())

        builder.preSetting = null
        // With preSetting set to null, only the two documents remain.
        assertEquals(2, JSONObject(builder.getCommands()).getJSONArray("contents").length())
    }
}
