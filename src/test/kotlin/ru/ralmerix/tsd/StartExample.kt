/*
 * One test prints what each module gives for a typical start: the installed version, device info,
 * a broadcast scan delivered as an onScan event, and a date picked in the native dialog.
 */
package ru.ralmerix.tsd

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/**
 * The start: the app under Robolectric with its four modules, and the JavaScript side played on them.
 * Run it with the README's start command; each line is what a module computed.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample : AppTest() {
  @Test fun run() {
    println("TsdAppUpdate.installedVersion() = " + host.call("TsdAppUpdate", "installedVersion"))
    println("TsdScanner.deviceInfo() = " + host.call("TsdScanner", "deviceInfo"))

    host.addListener("TsdScanner", "onScan") { println("TsdScanner onScan event: $it") }
    val config = mapOf("actions" to listOf("com.example.SCAN"), "dataExtras" to listOf("barcode"))
    println("TsdScanner.start($config) = " + host.call("TsdScanner", "start", config))
    // The action and extra match the config passed to start, so the scan reaches onScan once
    // idle() runs the main looper.
    app.sendBroadcast(Intent("com.example.SCAN").putExtra("barcode", "4601234567890"))
    idle()

    val date = host.callAsync("TsdControls", "pickDate", 2026, 3, 5)
    val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
    // DatePicker months count from 0. pickDate's 1-based month 3 is stored as 2 and printed as 3,
    // and updateDate's 11 below is December.
    println("pickDate(2026, 3, 5) opens a dialog at " + dialog.datePicker.run { "$year-${month + 1}-$dayOfMonth" })
    dialog.updateDate(2026, 11, 24)
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    println("the user picks 24 December: pickDate resolves " + date.await().value)
  }
}
