/*
 * Hands every key event to TsdScannerModule before normal dispatch. While
 * shortcutsInterceptedStatic is set, the volume-camera shortcut is tried first. Then comes the
 * scanner's key handling, which is told whether a text field has focus. Only keys that neither
 * consumes reach Activity's own dispatch.
 */
package ru.ralmerix.tsd.scanner

import android.app.Activity
import android.view.KeyEvent
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

// Экран приложения: React Native рисует в нём интерфейс, а клавиши сначала получает TsdScannerModule.
class MainActivity : Activity() {

    // Кнопка громкости открывает камеру, пока это включено из TsdScannerModule.
    var shortcutsInterceptedStatic = false

    // Скрывает экранную клавиатуру и не даёт ей появиться, пока hidden; false снова её разрешает.
    fun setKeyboardHidden(hidden: Boolean) {
        if (hidden) {
            // The flag keeps the window from taking the input method, so the keyboard stays away
            // after the explicit hide below.
            window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
            getSystemService(InputMethodManager::class.java)!!
                .hideSoftInputFromWindow(window.decorView.windowToken, 0)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (shortcutsInterceptedStatic && TsdScannerModule.handleVolumeCameraKey(event)) return true
        if (TsdScannerModule.handleKeyEvent(event, currentFocus is EditText)) return true
        return super.dispatchKeyEvent(event)
    }
}
