/*
 * Tests TsdScanner through ModuleHost and MainActivity. Broadcast scans become onScan events while
 * listening and in the foreground. Keyboard-wedge input becomes scans unless a text field has
 * focus. Volume-up requests the camera, also inside React Native modals. The module also sends
 * broadcasts, starts activities, plays tones, speaks and hides the soft keyboard. events collects
 * an event's bodies in order, and type replays key presses through a chosen dispatcher.
 */
package ru.ralmerix.tsd.scanner

import android.app.Dialog
import android.content.Intent
import android.media.ToneGenerator
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.view.KeyEvent
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.facebook.react.views.modal.ReactModalHostView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToneGenerator
import ru.ralmerix.tsd.AppTest
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TsdScannerModuleTest : AppTest() {
  private val scan = "com.vendor.SCAN"

  private fun call(function: String, vararg args: Any?) = host.call("TsdScanner", function, *args)

  private fun events(name: String) = mutableListOf<Map<String, Any?>>().also { host.addListener("TsdScanner", name) { body -> it += body } }

  /** Presses and releases each key in MainActivity 10 ms apart, as a keyboard-wedge scanner types. */
  private fun type(vararg keys: Int, dispatch: (KeyEvent) -> Boolean = activity::dispatchKeyEvent): Boolean {
    // Down and up share one timestamp and the next key comes 10 ms later. Every event is
    // dispatched, and the result is true only if all were consumed.
    var time = SystemClock.uptimeMillis()
    var consumed = true
    for (key in keys) {
      consumed = dispatch(KeyEvent(time, time, KeyEvent.ACTION_DOWN, key, 0)) and consumed
      consumed = dispatch(KeyEvent(time, time, KeyEvent.ACTION_UP, key, 0)) and consumed
      time += 10
    }
    return consumed
  }

  @Test fun deviceInfoGivesBuildFieldsAndAndroidId() {
    // Gives ANDROID_ID a known value in Robolectric's settings store.
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
    val info = call("deviceInfo") as Map<*, *>
    assertEquals(listOf(Build.MODEL, Build.VERSION.SDK_INT, "a1b2c3"), listOf(info["model"], info["sdkInt"], info["androidId"]))
  }

  @Test fun broadcastScansArriveWhileListeningInTheForeground() {
    val scans = events("onScan")
    val config = mapOf(
      "actions" to listOf(scan), "dataExtras" to listOf("barcode", "raw"), "labelTypeExtras" to listOf("type"),
      "charset" to "UTF-8", "learn" to true,
    )
    assertEquals(true, call("start", config))
    assertEquals(true, call("isListening"))
    app.sendBroadcast(Intent(scan).putExtra("barcode", "4601").putExtra("type", "EAN13"))
    app.sendBroadcast(Intent(scan).putExtra("raw", byteArrayOf(0x41, 0x42)))
    idle()
    // The first listed data extra that is present supplies data, and bytesHex is the hex of its
    // bytes. For example, "4601" gives 34363031, since each digit is one byte (0x34 0x36 0x30
    // 0x31). labelType comes from the type extra.
    assertEquals(listOf("4601", "34363031", "EAN13", "barcode", "broadcast"), scans[0].let { s ->
      listOf("data", "bytesHex", "labelType", "sourceExtra", "transport").map { s[it] }
    })
    assertEquals(mapOf("barcode" to "4601", "type" to "EAN13"), scans[0]["extras"])
    // A byte-array extra is decoded with the configured UTF-8 charset: 0x41 0x42 gives AB, and
    // bytesHex keeps the raw bytes.
    assertEquals(listOf("AB", "4142", "raw"), listOf(scans[1]["data"], scans[1]["bytesHex"], scans[1]["sourceExtra"]))
    assertTrue(scans[1]["receivedAt"] is Long)

    // A scan broadcast while paused is dropped: "1" never arrives, "2" after resume does.
    controller.pause()
    app.sendBroadcast(Intent(scan).putExtra("barcode", "1"))
    idle()
    controller.resume()
    app.sendBroadcast(Intent(scan).putExtra("barcode", "2"))
    idle()
    assertEquals(listOf("4601", "AB", "2"), scans.map { it["data"] })

    // stop() ends the events, also after the activity comes back to the foreground.
    call("stop")
    assertEquals(false, call("isListening"))
    // After stop, a pause and resume does not restart listening, so "3" is not delivered.
    controller.pause().resume()
    app.sendBroadcast(Intent(scan).putExtra("barcode", "3"))
    idle()
    assertEquals(3, scans.size)
    assertEquals(false, call("start", mapOf("actions" to emptyList<String>())))
  }

  @Test fun sendBroadcastSendsTheIntentToThePackage() {
    // The third argument becomes the intent's package and the map its string extras.
    assertEquals(true, call("sendBroadcast", "com.vendor.CONFIG", mapOf("mode" to "intent"), "com.vendor"))
    val sent = shadowOf(app).broadcastIntents.last()
    assertEquals(listOf("com.vendor.CONFIG", "com.vendor", "intent"), listOf(sent.action, sent.`package`, sent.getStringExtra("mode")))
  }

  @Test fun openScannerSettingsStartsTheLauncherActivityOfAKnownPackage() {
    assertEquals(true, call("openScannerSettings", "Custom", "com.vendor.settings"))
    val started = shadowOf(activity).nextStartedActivity
    assertEquals(listOf(Intent.ACTION_MAIN, "com.vendor.settings"), listOf(started.action, started.`package`))
    assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER))
    // An unknown vendor name or a blank package makes openScannerSettings return false.
    assertEquals(false, call("openScannerSettings", "Unknown", "com.vendor.settings"))
    assertEquals(false, call("openScannerSettings", "Custom", " "))
  }

  @Test fun startActivityStartsTheIntent() {
    assertEquals(true, call("startActivity", listOf("com.vendor.SETTINGS", "com.vendor")))
    val started = shadowOf(app).nextStartedActivity
    assertEquals(listOf("com.vendor.SETTINGS", "com.vendor"), listOf(started.action, started.`package`))
  }

  @Test fun beepPlaysAToneForEachPattern() {
    // warning, error and ok map to the prompt, alert-guard and beep tones, each played for the
    // given milliseconds.
    for (pattern in listOf("warning", "error", "ok")) assertEquals(true, call("beep", pattern, 150))
    assertEquals(
      listOf(ToneGenerator.TONE_PROP_PROMPT, ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, ToneGenerator.TONE_PROP_BEEP),
      ShadowToneGenerator.getPlayedTones().map { it.type() },
    )
    assertEquals(Duration.ofMillis(150), ShadowToneGenerator.getPlayedTones().last().duration())
  }

  @Test fun speakWaitsForTheEngine() {
    assertEquals(true, call("speak", "  Ячейка A1  "))
    val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
    // Nothing is spoken until the engine's init reports SUCCESS; the queued text is then spoken
    // trimmed.
    assertEquals(null, engine.lastSpokenText)
    engine.onInitListener.onInit(TextToSpeech.SUCCESS)
    assertEquals("Ячейка A1", engine.lastSpokenText)
    assertEquals(true, call("speak", "Готово"))
    assertEquals(listOf("Ячейка A1", "Готово"), engine.spokenTextList)
    assertEquals(false, call("speak", "   "))
  }

  @Test fun keyboardCaptureTurnsTypedScansIntoEvents() {
    val scans = events("onScan")
    call("setKeyboardCapture", true, "enter")
    // Every key, Enter included, is consumed; letters arrive lower case and Enter ends the scan.
    assertTrue(type(KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_ENTER))
    assertEquals(listOf(mapOf("data" to "46a", "action" to "pos.scan", "transport" to "keyboard")), scans)

    val field = EditText(activity)
    activity.setContentView(field)
    field.requestFocus()
    idle()
    // currentFocus is set on the shadow so MainActivity sees the EditText as focused.
    shadowOf(activity).setCurrentFocus(field)
    type(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2)
    // With a text field focused the keys go into the field and no scan is emitted.
    assertEquals("12", field.text.toString())
    assertEquals(1, scans.size)

    shadowOf(activity).setCurrentFocus(null)
    call("setKeyboardCapture", false, "enter")
    // With capture off the key is not consumed.
    assertFalse(type(KeyEvent.KEYCODE_3))
  }

  @Test fun volumeUpRequestsTheCameraWhileEnabled() {
    val requests = events("onCameraRequest")
    call("setVolumeUpCameraEnabled", true)
    // Each press while enabled is consumed and sends one onCameraRequest.
    assertTrue(type(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_UP))
    assertEquals(2, requests.size)
    call("setVolumeUpCameraEnabled", false)
    assertFalse(type(KeyEvent.KEYCODE_VOLUME_UP))
    assertEquals(2, requests.size)
  }

  @Test fun modalWindowsGoThroughTheVolumeKeyHandling() {
    val requests = events("onCameraRequest")
    call("setVolumeUpCameraEnabled", true)
    val modal = ReactModalHostView(activity).apply { dialog = Dialog(activity).apply { show() } }
    activity.setContentView(modal)
    val window = modal.dialog!!.window!!
    val original = window.callback

    call("setCameraModalActive", true)
    // Activating the modal wraps the dialog window's callback so its keys pass the module's volume
    // handling.
    assertNotSame(original, window.callback)
    assertTrue(type(KeyEvent.KEYCODE_VOLUME_UP, dispatch = window.callback::dispatchKeyEvent))
    // In camera-modal mode volume-up is consumed without a camera request.
    assertEquals(0, requests.size)
    call("setCameraModalActive", false)
    // Deactivating restores the very same callback object.
    assertSame(original, window.callback)

    call("setVolumeModalActive", true)
    assertTrue(type(KeyEvent.KEYCODE_VOLUME_UP, dispatch = window.callback::dispatchKeyEvent))
    // In volume-modal mode a press inside the modal requests the camera as in the activity.
    assertEquals(1, requests.size)
    call("setVolumeModalActive", false)
    assertSame(original, window.callback)
  }

  @Test fun softKeyboardCanBeHiddenAndAllowedAgain() {
    val field = EditText(activity)
    activity.setContentView(field)
    val keyboard = app.getSystemService(InputMethodManager::class.java)!!
    keyboard.showSoftInput(field, 0)
    val flags = { activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM }

    host.callAsync("TsdScanner", "setSoftKeyboardEnabled", false).await()
    assertFalse(shadowOf(keyboard).isSoftInputVisible)
    // Disabling hides the visible keyboard and sets FLAG_ALT_FOCUSABLE_IM on the activity window;
    // enabling clears it.
    assertTrue(flags() != 0)
    host.callAsync("TsdScanner", "setSoftKeyboardEnabled", true).await()
    assertEquals(0, flags())

    controller.pause().stop().destroy()
    // Without a current activity the call rejects with MISSING_ACTIVITY.
    assertEquals("MISSING_ACTIVITY", host.callAsync("TsdScanner", "setSoftKeyboardEnabled", true).await().code)
  }
}
