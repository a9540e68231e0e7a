/*
 * Tests TsdControls. pickDate and pickTime open native picker dialogs and resolve with formatted
 * strings. They resolve null on cancel, on dismissPicker, when the activity ends, or at once when
 * a picker is already open. The TsdCheckbox view sends onValueChange only for user taps, not for
 * props.
 */
package ru.ralmerix.tsd.controls

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.RadioButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.ralmerix.tsd.AppTest

@RunWith(RobolectricTestRunner::class)
class TsdControlsModuleTest : AppTest() {
  private fun pick(function: String, vararg args: Any?) = host.callAsync("TsdControls", function, *args)

  @Test fun pickDateResolvesTheChosenDateOrNull() {
    val picked = pick("pickDate", 2026, 3, 5)
    val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
    // pickDate's month is 1-based: 3 opens the picker at index 2, March.
    assertEquals(listOf(2026, 2, 5), dialog.datePicker.run { listOf(year, month, dayOfMonth) })
    val accent = TypedValue().also { dialog.context.theme.resolveAttribute(android.R.attr.colorAccent, it, true) }
    // The dialog's theme takes tsd_control_primary as its accent.
    assertEquals(app.getColor(R.color.tsd_control_primary), accent.data)

    val second = pick("pickDate", 2027, 1, 1)
    // While a picker is showing, a second pickDate settles null at once and leaves the first
    // dialog open.
    assertTrue(second.settled && second.value == null && dialog.isShowing)
    dialog.updateDate(2026, 11, 24)
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    // Month index 11 comes back as the 1-based month 12.
    assertEquals("2026-12-24", picked.await().value)

    val dismissed = pick("pickDate", 2026, 3, 5)
    ShadowDialog.getLatestDialog().cancel()
    // Cancelling resolves null rather than rejecting.
    assertTrue(dismissed.await().value == null && dismissed.code == null)
  }

  @Test fun pickTimeResolvesTheChosenTime() {
    val picked = pick("pickTime", 9, 5)
    val dialog = ShadowDialog.getLatestDialog() as TimePickerDialog
    // Time pickers always open in 24-hour view.
    assertEquals(listOf(9, 5, true), shadowOf(dialog).run { listOf(hourOfDay, minute, is24HourView) })
    dialog.updateTime(18, 7)
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    // Minutes are padded to two digits: 7 becomes 07.
    assertEquals("18:07", picked.await().value)
  }

  @Test fun dismissPickerAndTheActivitysEndResolveNull() {
    val picked = pick("pickTime", 9, 5)
    val dialog = ShadowDialog.getLatestDialog()
    pick("dismissPicker").await()
    assertFalse(dialog.isShowing)
    assertTrue(picked.settled && picked.value == null)

    val open = pick("pickDate", 2026, 3, 5)
    // Destroying the activity resolves the open picker with null, and later picks reject with
    // NO_ACTIVITY.
    controller.pause().stop().destroy()
    assertNull(open.await().value)
    assertEquals("NO_ACTIVITY", pick("pickDate", 2026, 3, 5).await().code)
  }

  @Test fun checkboxEmitsValueChangesOnlyForTaps() {
    val events = mutableListOf<Pair<String, Map<String, Any?>>>()
    val props = mapOf("checked" to true, "disabled" to false, "label" to "Годен", "accentColor" to "#ff0000", "mode" to "checkbox")
    val view = host.createView("TsdCheckbox", props) { name, body -> events += name to body } as ViewGroup
    activity.setContentView(view)
    val checkbox = view.getChildAt(0) as CheckBox
    val radio = view.getChildAt(1) as RadioButton
    // Setting props fires no event.
    host.setProps(view, mapOf("checked" to false))
    assertTrue(events.isEmpty())

    checkbox.performClick()
    checkbox.performClick()
    // Each tap toggles the box and reports the new state.
    assertEquals(listOf("onValueChange" to mapOf("checked" to true), "onValueChange" to mapOf("checked" to false)), events)
    assertEquals("Годен", checkbox.contentDescription)
    // accentColor #ff0000 tints the box red.
    assertEquals(Color.RED, checkbox.buttonTintList!!.defaultColor)

    host.setProps(view, mapOf("checked" to true, "mode" to "radio", "disabled" to true))
    // mode radio hides the CheckBox child and shows the RadioButton, which then carries checked
    // and disabled.
    assertEquals(listOf(View.GONE, View.VISIBLE), listOf(checkbox.visibility, radio.visibility))
    assertTrue(radio.isChecked && !radio.isEnabled)
    assertEquals(2, events.size)
  }
}
