package ru.ralmerix.tsd.controls

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.Locale

/**
 * Нативный календарь и часы через [DatePickerDialog] / [TimePickerDialog].
 * Темизация: R.style.TsdPickerDialogTheme.
 */
class TsdControlsModule : Module() {

  // Ссылка на текущий диалог — нужна, чтобы закрыть его из dismissPicker.
  private var dialog: android.app.Dialog? = null
  // Промис открытого пикера; резолвится выбранным значением или null.
  private var pending: Promise? = null

  /**
   * Also clears dialog, so the next pick can open. Repeated calls do nothing.
   */
  private fun complete(value: String?) {
    pending?.resolve(value)
    pending = null
    dialog = null
  }

  override fun definition() = ModuleDefinition {
    Name("TsdControls")

    AsyncFunction("pickDate") { year: Int, monthIndex: Int, day: Int, promise: Promise ->
      val activity = appContext.currentActivity
      if (activity == null || activity.isFinishing || activity.isDestroyed) {
        promise.reject("NO_ACTIVITY", "Нет активного экрана", null)
        return@AsyncFunction
      }
      // Only one picker at a time. A second call gets null.
      if (dialog != null) {
        // Уже открыт пикер — второй не плодим, просто гасим промис.
        promise.resolve(null)
        return@AsyncFunction
      }
      pending = promise
      // The caller's month is 1-based: month 3 goes to the dialog as 2, and the 0-based m comes
      // back as "03". Locale.ROOT keeps ASCII digits on any device locale.
      val d = DatePickerDialog(
        activity,
        R.style.TsdPickerDialogTheme,
        { _, y, m, dd ->
          complete(String.format(Locale.ROOT, "%04d-%02d-%02d", y, m + 1, dd))
        },
        year, monthIndex - 1, day,
      )
      d.setOnDismissListener {
        // The identity check keeps a late dismiss callback from resolving twice after a pick or
        // dismissPicker, or from resolving a newer picker's promise.
        if (pending === promise) complete(null)
      }
      dialog = d
      d.show()
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("pickTime") { hour: Int, minute: Int, promise: Promise ->
      val activity = appContext.currentActivity
      if (activity == null || activity.isFinishing || activity.isDestroyed) {
        promise.reject("NO_ACTIVITY", "Нет активного экрана", null)
        return@AsyncFunction
      }
      if (dialog != null) {
        promise.resolve(null)
        return@AsyncFunction
      }
      pending = promise
      // The true flag selects 24-hour view, matching the "%02d:%02d" output.
      val d = TimePickerDialog(
        activity,
        R.style.TsdPickerDialogTheme,
        { _, h, min ->
          complete(String.format(Locale.ROOT, "%02d:%02d", h, min))
        },
        hour, minute, true,
      )
      d.setOnDismissListener {
        if (pending === promise) complete(null)
      }
      dialog = d
      d.show()
    }.runOnQueue(Queues.MAIN)

    // Гасит открытый пикер и резолвит его промис значением null.
    AsyncFunction("dismissPicker") {
      dialog?.dismiss()
      complete(null)
    }.runOnQueue(Queues.MAIN)

    // При уничтожении Activity закрываем диалог и резолвим промис null.
    OnActivityDestroys {
      // Dialog work must run on the main thread, so it is posted to the main looper.
      android.os.Handler(android.os.Looper.getMainLooper()).post {
        dialog?.dismiss()
        complete(null)
      }
    }
    // То же при уничтожении самого модуля.
    OnDestroy {
      android.os.Handler(android.os.Looper.getMainLooper()).post {
        dialog?.dismiss()
        complete(null)
      }
    }
  }
}
