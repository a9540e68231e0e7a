/*
 * Turns barcode input on a handheld terminal into JavaScript events. A broadcast receiver,
 * registered at runtime, turns scanner intents into "onScan" bundles. Key events passed into the
 * companion object are either assembled into keyboard scans or, for volume-up, turned into
 * "onCameraRequest". The module instance holds the receiver, the last listener config and the tone
 * and speech engines. The companion holds process-wide key state behind @Synchronized, because
 * activity and dialog callbacks call it directly. Lifecycle hooks drop the receiver in background
 * and re-register it from the saved config in foreground.
 */
package ru.ralmerix.tsd.scanner

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import com.facebook.react.views.modal.ReactModalHostView
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import java.nio.charset.Charset

// Expo-модуль приёма сканов ТСД: broadcast-интенты сканера и клавиатурный (HID) ввод,
// плюс звуковые сигналы, озвучка и кнопка громкости для камеры.
class TsdScannerModule : Module() {

    // ── broadcast-сканнер ───────────────────────────────────────────────────────────────────────
    val context get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()
    /**
     * A non-null value means a receiver is currently registered; isListening reports exactly this.
     */
    private var receiver: BroadcastReceiver? = null
    private var config: ListenerConfig? = null  // последняя конфигурация — переподписаться при возврате
    private var toneGenerator: ToneGenerator? = null
    private var speech: TextToSpeech? = null
    /**
     * Set only by the TextToSpeech init callback; until then speak calls are parked in
     * pendingSpeech.
     */
    private var speechReady = false
    /**
     * Holds just one text: several calls before init overwrite each other, so only the latest is
     * spoken once the engine is ready.
     */
    private var pendingSpeech: String? = null

    override fun definition() = ModuleDefinition {
        Name("TsdScanner")
        Events("onScan", "onCameraRequest")

        // ANDROID_ID falls back to an empty string when the provider returns null.
        Function("deviceInfo") {
            mapOf(
                "manufacturer" to Build.MANUFACTURER,
                "brand" to Build.BRAND,
                "model" to Build.MODEL,
                "device" to Build.DEVICE,
                "androidRelease" to Build.VERSION.RELEASE,
                "sdkInt" to Build.VERSION.SDK_INT,
                "androidId" to (Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "")
            )
        }

        Function("isListening") { receiver != null }

        // Стартует слушатель с конфигурацией. Возвращает true, если был активирован.
        Function("start") { config: ListenerConfig ->
            stopListening()
            if (config.actions.isNotEmpty()) {
                this@TsdScannerModule.config = config
                startListening(config)
            } else false
        }

        // config is cleared before unregistering so the foreground hook has nothing to
        // re-register.
        Function("stop") { config = null; stopListening() }

        // Исходящий broadcast к дешифраторам.
        Function("sendBroadcast") { action: String, extras: Map<String, String>?, pkg: String? ->
            val intent = Intent(action)
            // With a package the broadcast is explicit to that app; without one it reaches any
            // receiver whose filter matches the action.
            if (pkg != null) {
                intent.setPackage(pkg)
            }
            // Every extra is put as a String value.
            extras?.forEach { (k, v) -> intent.putExtra(k, v) }
            context.sendBroadcast(intent)
            true
        }

        Function("startActivity", StartActivityFunction(this, this@TsdScannerModule))

        // Открывает приложение настроек сканера.
        Function("openScannerSettings") { packageName: String, customPackage: String? ->
            val current = appContext.currentActivity
            // Names not listed here, and "Custom" with a blank or null package, return false
            // without launching anything.
            val pkg = when (packageName) {
                "ZebraDataWedge" -> "com.zebra.rfid2"
                "AtomPosScanner" -> "com.atom.scannner"
                "Custom" -> customPackage?.takeIf { it.isNotBlank() } ?: return@Function false
                else -> return@Function false
            }
            val intent = Intent(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_LAUNCHER)
                `package` = pkg
                // Without an activity the launch goes through the application context, which needs
                // FLAG_ACTIVITY_NEW_TASK.
                if (current == null) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // runCatching turns a launch failure, such as no matching launcher activity, into
            // false instead of an exception to JavaScript.
            return@Function runCatching { (current ?: context).startActivity(intent) }.isSuccess
        }
        Function("beep") { pattern: String, durationMs: Int ->
            val gen = toneGenerator ?: ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME).also { toneGenerator = it }
            // Any pattern other than "warning" or "error" plays the plain beep; durationMs is the
            // tone length.
            gen.startTone(when (pattern) {
                "warning" -> ToneGenerator.TONE_PROP_PROMPT
                "error" -> ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD
                else -> ToneGenerator.TONE_PROP_BEEP
            }, durationMs)
            true
        }
        Function("speak") { text: String ->
            val safe = text.take(100).trim()
            if (safe.isEmpty()) return@Function false
            val engine = speech
            // Text goes to pendingSpeech when the engine is missing or still initializing. The
            // engine is created only once, and its init callback speaks whatever is pending at
            // that moment.
            if (engine == null || !speechReady) {
                pendingSpeech = safe
                if (engine == null) {
                    speech = TextToSpeech(context.applicationContext) { status ->
                        speechReady = status == TextToSpeech.SUCCESS
                        pendingSpeech?.let {
                            speech?.speak(it, TextToSpeech.QUEUE_FLUSH, null, "tsd-scan")
                            pendingSpeech = null
                        }
                    }
                }
            } else {
                // QUEUE_FLUSH drops any utterance still playing, so the newest text always wins.
                engine.speak(safe, TextToSpeech.QUEUE_FLUSH, null, "tsd-scan")
            }
            true
        }
        Function("setVolumeUpCameraEnabled") { enabled: Boolean ->
            configureVolumeCamera(enabled, if (enabled) ({ sendEvent("onCameraRequest", Bundle()) }) else null)
            val activity = appContext.currentActivity
            // The flag is set on the UI thread and only when the current activity is a
            // MainActivity.
            activity?.runOnUiThread { (activity as? MainActivity)?.shortcutsInterceptedStatic = enabled }
            true
        }
        Function("setCameraModalActive") { active: Boolean ->
            cameraModalActive = active
            val activity = appContext.currentActivity
            // Activating walks the decor view tree to wrap showing modal dialogs. Deactivating
            // restores them, posted to the main looper when there is no activity so it still runs
            // on the UI thread.
            if (activity != null) activity.runOnUiThread { if (active) captureModalWindows(activity.window.decorView) else restoreModalCallbacks() }
            else if (!active) keyboardHandler.post { restoreModalCallbacks() }
        }
        Function("setVolumeModalActive") { active: Boolean ->
            volumeModalActive = active
            val activity = appContext.currentActivity
            if (activity != null) activity.runOnUiThread { if (active) captureModalWindows(activity.window.decorView) else restoreModalCallbacks() }
            else if (!active) keyboardHandler.post { restoreModalCallbacks() }
        }
        AsyncFunction("setSoftKeyboardEnabled") { enabled: Boolean ->
            val activity = appContext.currentActivity ?: throw Exceptions.MissingActivity()
            activity.runOnUiThread { (activity as? MainActivity)?.setKeyboardHidden(!enabled) }
        }
        // suffix: "either", "tab" или "enter" — каким символом сканер завершает код.
        Function("setKeyboardCapture") { enabled: Boolean, suffix: String ->
            configureKeyboard(enabled, suffix, if (enabled) ({ value: String ->
                val data = Bundle().apply { putString("data", value); putString("action", "pos.scan"); putString("transport", "keyboard") }
                sendEvent("onScan", data)
            }) else null)
            true
        }

        // Going to background cancels volume handling and any held press, restores dialog
        // callbacks and unregisters the receiver, but keeps config for the foreground hook.
        OnActivityEntersBackground { volumeCameraForeground = false; volumeCameraPressed = false; appContext.currentActivity?.runOnUiThread { restoreModalCallbacks() }; stopListening() }
        OnActivityEntersForeground {
            volumeCameraForeground = true
            config?.let {
                startListening(it)
            }
        }
        // Full teardown: volume and keyboard capture are disabled, dialog callbacks restored, the
        // receiver removed, and the tone and speech engines released so a later call recreates
        // them.
        OnDestroy { configureVolumeCamera(false, null); volumeCameraForeground = false; volumeCameraPressed = false; cameraModalActive = false; val activity = appContext.currentActivity; if (activity != null) activity.runOnUiThread { restoreModalCallbacks() } else keyboardHandler.post { restoreModalCallbacks() }; stopListening(); configureKeyboard(false, "either", null); toneGenerator?.release(); toneGenerator = null; speech?.shutdown(); speech = null; speechReady = false }
    }

    /**
     * The receiver captures this options object, so a changed config takes effect only after start
     * is called again.
     */
    private fun startListening(options: ListenerConfig) : Boolean {
        val filter = IntentFilter().apply {
            options.actions.forEach { addAction(it) }
            options.categories.forEach { addCategory(it) }
        }
        val newReceiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                intent ?: return
                sendEvent("onScan", payloadOf(intent, options))
            }
        }
        // From API 33 the receiver is registered as exported, so broadcasts sent by scanner apps
        // in other packages are delivered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(newReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            context.registerReceiver(newReceiver, filter)
        }
        receiver = newReceiver
        return true
    }

    private fun stopListening(): Boolean {
        val current = receiver ?: return false
        runCatching { context.unregisterReceiver(current) }  // ошибка снятия приёмника игнорируется
        receiver = null
        return true
    }

    // Данные скана — первый extra с непустым значением; bytesHex — его байты в кодировке charset.
    private fun payloadOf(intent: Intent, options: ListenerConfig): Bundle {
        val extras = intent.extras
        // An unknown or invalid charset name falls back to ISO-8859-1 instead of failing the whole
        // event.
        val charset = runCatching { Charset.forName(options.charset) }.getOrDefault(Charsets.ISO_8859_1)
        // Explicit extras are tried in the configured order; only when none are configured are all
        // extras tried in keySet order.
        val explicit = options.dataExtras.map { it to extras?.get(it) }
        val candidates = explicit.ifEmpty { (extras?.keySet()?.toList() ?: emptyList()).map { it to extras?.get(it) } }
        var rawBytes: ByteArray? = null
        var textData: String? = null
        var sourceExtra: String? = null
        for ((name, value) in candidates) {
            // Null values and types decode does not handle are skipped.
            val decoded = value?.let { decode(it, charset) } ?: continue
            // Only in learn mode with auto-detection, values shorter than 3 characters are
            // rejected, e.g. a "1" flag extra is skipped while "ABC" is taken.
            if (decoded.second.isNotEmpty() && (!options.learn || options.dataExtras.isNotEmpty() || decoded.second.length >= 3)) {
                sourceExtra = name; rawBytes = decoded.first; textData = decoded.second
                break
            }
        }
        var labelTypeString: String? = null
        // The first label-type extra with a non-blank string value wins; later keys are not read.
        for (key in options.labelTypeExtras) {
            labelTypeString = extras?.get(key)?.toString()?.takeIf(String::isNotBlank)
            if (labelTypeString != null) break
        }
        return Bundle().apply {
            putString("action", intent.action)
            putString("data", textData)
            // Each byte becomes two lowercase hex digits, unsigned for negative bytes, so bytes
            // 0x41 and 0xFF give "41ff"; with no match data and bytesHex are both null.
            putString("bytesHex", rawBytes?.joinToString("") { "%02x".format(it) })
            putString("labelType", labelTypeString)
            putString("sourceExtra", sourceExtra)
            putString("transport", "broadcast")
            // Wall-clock milliseconds, not uptime.
            putLong("receivedAt", System.currentTimeMillis())
            if (options.learn) putBundle("extras", dumpExtras(extras, charset))
        }
    }

    /**
     * Strings are encoded into the charset and byte arrays decoded from it, giving both forms.
     * Arrays and lists use only their first element, recursively. Everything else yields null.
     */
    private fun decode(value: Any?, charset: Charset): Pair<ByteArray, String>? = when (value) {
        is String -> value.toByteArray(charset) to value
        is ByteArray -> value to String(value, charset)
        is CharSequence -> value.toString().let { it.toByteArray(charset) to it }
        is Array<*> -> value.firstOrNull()?.let { decode(it, charset) }
        is List<*> -> value.firstOrNull()?.let { decode(it, charset) }
        else -> null
    }

    // Дамп всех extras строками для режима learn.
    private fun dumpExtras(extras: Bundle?, charset: Charset): Bundle = Bundle().apply {
        extras?.keySet()?.forEach { key ->
            val value = extras.get(key)
            // Values decode cannot handle fall back to toString, and null values to an empty
            // string.
            putString(key, decode(value, charset)?.second ?: value?.toString().orEmpty())
        }
    }

    companion object {
        /**
         * Companion state is shared by every module instance and by the activity and dialog key
         * paths that call in directly.
         */
        @Volatile internal var volumeCameraEnabled = false
        @Volatile private var volumeCameraForeground = true
        @Volatile private var volumeCameraPressed = false
        private var volumeCameraRequest: (() -> Unit)? = null
        @Volatile var cameraModalActive = false
        @Volatile var volumeModalActive = false
        /**
         * Maps each wrapped dialog window to its original callback and the wrapper installed over
         * it.
         */
        private val modalCallbacks = mutableMapOf<Window, Pair<Window.Callback, Window.Callback>>()
        /**
         * Keyboard capture state: the current buffer, the time of the last typed key and of the
         * last flush, the main-looper handler that runs the idle timeout, and the scan listener.
         */
        private var keyboardEnabled = false; private var keyboardSuffix = "either"; private var keyboardBuffer = StringBuilder(); private var lastKeyAt = 0L; private var lastFlushAt = 0L; private val keyboardHandler = Handler(Looper.getMainLooper()); private var keyboardTimeout: Runnable? = null; private var keyboardScan: ((String) -> Unit)? = null
        /**
         * Key codes whose DOWN was consumed, so the matching UP is consumed too and no half key
         * pair leaks through.
         */
        private val capturedKeys = mutableSetOf<Int>()
        /**
         * Returns true when the event is consumed. Only KEYCODE_VOLUME_UP is considered.
         */
        @Synchronized fun handleVolumeCameraKey(event: KeyEvent): Boolean {
            if (event.keyCode != KeyEvent.KEYCODE_VOLUME_UP) return false
            // The UP ending a handled press is consumed even if capture was disabled meanwhile,
            // keeping the down/up pair together.
            if (event.action == KeyEvent.ACTION_UP && volumeCameraPressed) { volumeCameraPressed = false; return true }
            if (!volumeCameraEnabled || !volumeCameraForeground || volumeCameraRequest == null) return false
            if (event.action == KeyEvent.ACTION_DOWN) {
                // Only the first DOWN of a press fires: repeats and a DOWN while already pressed
                // are consumed silently.
                if (event.repeatCount == 0 && !volumeCameraPressed) { volumeCameraPressed = true; if (!cameraModalActive) volumeCameraRequest?.invoke() }
                return true
            }
            return event.action == KeyEvent.ACTION_UP
        }
        @Synchronized private fun configureVolumeCamera(enabled: Boolean, listener: (() -> Unit)?) { volumeCameraEnabled = enabled; volumeCameraRequest = listener }
        /** Возвращает окнам модалок исходный Window.Callback, если его никто не подменил после нас. */
        @Synchronized internal fun restoreModalCallbacks() { modalCallbacks.forEach { (w, v) -> if (w.callback == v.second) w.callback = v.first }; modalCallbacks.clear() }
        /**
         * Recursively scans the view tree and wraps each showing modal dialog window only once,
         * skipping windows already in modalCallbacks or without a callback.
         */
        internal fun captureModalWindows(view: View) {
            if (view is ReactModalHostView) {
                val d = view.dialog; val w = d?.window
                if (d?.isShowing == true && w != null && modalCallbacks[w] == null) {
                    val old = w.callback ?: return
                    // Kotlin delegation forwards every other Window.Callback method to the
                    // original; only key dispatch tries the volume handler first.
                    val capture = object : Window.Callback by old {
                        override fun dispatchKeyEvent(event: KeyEvent): Boolean =
                            handleVolumeCameraKey(event) || old.dispatchKeyEvent(event)
                    }
                    modalCallbacks[w] = old to capture; w.callback = capture
                }
            }
            if (view is ViewGroup) for (i in 0 until view.childCount) captureModalWindows(view.getChildAt(i))
        }
        @Synchronized private fun cancelKeyboardTimeout() { keyboardTimeout?.let(keyboardHandler::removeCallbacks); keyboardTimeout = null }
        /**
         * Records lastFlushAt so that an Enter or Tab arriving right after an idle flush can still
         * be swallowed.
         */
        @Synchronized private fun flushKeyboard() { keyboardTimeout = null; val value=keyboardBuffer.toString(); keyboardBuffer.clear(); lastFlushAt=SystemClock.uptimeMillis(); if (keyboardEnabled && value.isNotEmpty()) keyboardScan?.invoke(value) }
        /**
         * If 380 ms pass after the last typed character with no terminator, the buffer is flushed
         * as a scan.
         */
        @Synchronized private fun scheduleKeyboardTimeout() {
            cancelKeyboardTimeout()
            keyboardTimeout = Runnable { flushKeyboard() }
            keyboardHandler.postDelayed(keyboardTimeout!!, 380L)
        }
        /**
         * Returns true when the key is consumed. Characters are collected on DOWN, and Enter or
         * Tab ends the scan according to keyboardSuffix.
         */
        @Synchronized fun handleKeyEvent(event: KeyEvent, textFieldFocused: Boolean): Boolean {
            // With capture off, no listener, or a text field focused, all pending state is reset
            // and the key passes through untouched.
            if (!keyboardEnabled || textFieldFocused || keyboardScan == null) { cancelKeyboardTimeout(); keyboardBuffer.clear(); capturedKeys.clear(); return false }
            // An UP is consumed only when its DOWN was captured.
            if (event.action == KeyEvent.ACTION_UP) return capturedKeys.remove(event.keyCode)
            if (event.action != KeyEvent.ACTION_DOWN) return false
            if (event.repeatCount > 0 && capturedKeys.contains(event.keyCode)) return true
            val enter = event.keyCode == KeyEvent.KEYCODE_ENTER || event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
            val tab = event.keyCode == KeyEvent.KEYCODE_TAB
            if (enter || tab) {
                // Enter/Tab без буфера перехватываем, только если он сразу следует за сброшенным сканом.
                if (keyboardBuffer.isEmpty()) { val handled = event.eventTime - lastFlushAt in 0..500; if (handled) capturedKeys += event.keyCode; return handled }
                cancelKeyboardTimeout()
                // A terminator of the wrong kind for the configured suffix discards the buffer but
                // is still consumed.
                if ((enter && keyboardSuffix == "tab") || (tab && keyboardSuffix == "enter")) { keyboardBuffer.clear(); capturedKeys += event.keyCode; return true }
                val value=keyboardBuffer.toString(); keyboardBuffer.clear(); if (value.isNotEmpty()) keyboardScan?.invoke(value); capturedKeys += event.keyCode; return true
            }
            // Alt or Meta chords are left to the system.
            if (event.isAltPressed || event.isMetaPressed) return false
            // F8 даёт разделитель групп GS (0x1D).
            val typed = if (event.keyCode == KeyEvent.KEYCODE_F8) 29 else event.unicodeChar
            // Control characters other than GS, DEL, and keys with no character (unicodeChar 0)
            // are not captured.
            if (typed != 29 && (typed < 32 || typed == 127)) return false
            // A gap over 120 ms restarts the buffer, e.g. 'A' at 0 ms then 'B' at 200 ms leaves
            // just "B", so slow human typing rarely forms a scan.
            if (event.eventTime - lastKeyAt > 120) keyboardBuffer.clear(); lastKeyAt = event.eventTime
            // Past 4096 characters the buffer is dropped and the timeout cancelled rather than
            // emitting a partial value.
            if (keyboardBuffer.length < 4096) { keyboardBuffer.append(typed.toChar()); scheduleKeyboardTimeout() } else { cancelKeyboardTimeout(); keyboardBuffer.clear() }
            capturedKeys += event.keyCode
            return true
        }
        /**
         * Every reconfiguration drops the pending timeout, buffer and captured keys, so nothing
         * from the old mode is emitted.
         */
        @Synchronized private fun configureKeyboard(enabled: Boolean, suffix: String, listener: ((String) -> Unit)?) { keyboardEnabled = enabled; keyboardSuffix = suffix; keyboardScan = listener; cancelKeyboardTimeout(); keyboardBuffer.clear(); capturedKeys.clear() }
    }

    /**
     * Filled from the JavaScript object passed to start; fields it omits keep these defaults.
     */
    class ListenerConfig : Record {
        @Field var actions: List<String> = emptyList()
        @Field var categories: List<String> = emptyList()
        /**
         * A name given to Charset.forName; payloadOf falls back to ISO-8859-1 if it is unknown.
         */
        @Field var charset: String = "iso-8859-1"
        @Field var dataExtras: List<String> = emptyList()      // явный список extras-кандидатов; пусто = автоопределение
        @Field var labelTypeExtras: List<String> = emptyList()
        @Field var learn: Boolean = false                        // добавлять в событие дамп всех extras
    }
}
