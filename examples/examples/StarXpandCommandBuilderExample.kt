/*
 * Builds StarXpand command JSON for two receipts, each printing its text and then making a partial
 * cut, with a presenter pre-setting that holds with setHoldTime(5000), and prints the result.
 * Calling getCommands a second time checks that building the JSON leaves the builder unchanged, so
 * the same text comes back.
 */
package examples

import com.starmicronics.stario10.starxpandcommand.DocumentBuilder
import com.starmicronics.stario10.starxpandcommand.PreSettingBuilder
import com.starmicronics.stario10.starxpandcommand.PresenterSettingBuilder
import com.starmicronics.stario10.starxpandcommand.PrinterBuilder
import com.starmicronics.stario10.starxpandcommand.StarXpandCommandBuilder
import com.starmicronics.stario10.starxpandcommand.presenter.ModeParameter
import com.starmicronics.stario10.starxpandcommand.printer.CutType
import org.junit.Test

/** StarXpand command JSON for two receipts and a presenter pre-setting. */
class StarXpandCommandBuilderExample {

    @Test
    fun run() {
        val builder = StarXpandCommandBuilder()
        for (title in listOf("Recibo 0001", "Recibo 0002")) {
            builder.addDocument(
                DocumentBuilder().addPrinter(
                    PrinterBuilder().actionPrintText("$title\nTOTAL Bs 8,56\n").actionCut(CutType.Partial)
                )
            )
        }
        // The pre-setting is assigned after the documents are added. StarXpandCommandBuilderTest
        // shows it still comes first in the output.
        builder.preSetting = PreSettingBuilder()
            .addPresenterSetting(PresenterSettingBuilder().settingMode(ModeParameter().setHold(true).setHoldTime(5000)))
        val commands = builder.getCommands()
        println("== StarXpandCommandBuilder ==")
        println("getCommands: $commands")
        println("second getCommands gives the same text: ${commands == builder.getCommands()}")
    }
}
