/*
 * Hosts a CheckBox and a RadioButton in one Expo view and shows one of them by mode, while keeping
 * both in the same checked, enabled, label and tint state so switching mode keeps what the user
 * sees. User taps raise onValueChange with the new checked value. Prop-driven changes are muted by
 * the applyingProp flag.
 */
package ru.ralmerix.tsd.scanner

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.RadioButton
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView

class TsdCheckboxView(
  context: Context,
  appContext: AppContext,
) : ExpoView(context, appContext) {
  // Set while props are applied so programmatic changes do not emit onValueChange.
  private var applyingProp = false
  private val onValueChange by EventDispatcher()

  private val checkbox: CheckBox = configure(CheckBox(context, null, android.R.attr.checkboxStyle))
  private val radioButton: RadioButton = configure(RadioButton(context, null, android.R.attr.radioButtonStyle))

  init {
    addView(checkbox)
    addView(radioButton)
    // Starts in checkbox mode, and the radio button stays hidden until the mode prop is "radio".
    setMode("checkbox")
  }

  private fun <T : CompoundButton> configure(button: T): T {
    val minDp = 44f
    val density = button.resources.displayMetrics.density
    // At density 2.75, for example, this gives 44 * 2.75 = 121 px, the same physical touch size on
    // any screen.
    val minPx = (minDp * density).toInt()

    button.layoutParams = FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT,
      Gravity.CENTER,
    )

    button.gravity = Gravity.CENTER
    button.minWidth = minPx
    button.minHeight = minPx
    button.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES

    val typedValue = TypedValue()
    // The theme's borderless ripple is applied only when the attribute resolves to a real resource
    // id; otherwise the default background stays.
    if (
      button.context.theme.resolveAttribute(
        android.R.attr.selectableItemBackgroundBorderless,
        typedValue,
        true,
      ) &&
      typedValue.resourceId != 0
    ) {
      button.setBackgroundResource(typedValue.resourceId)
    }

    // This fires for taps and for setChecked alike, so the flag is the only thing that tells user
    // input from prop updates.
    button.setOnCheckedChangeListener { _, next: Boolean ->
      if (!applyingProp) {
        onValueChange(mapOf("checked" to next))
      }
    }

    return button
  }

  fun setChecked(value: Boolean) {
    // The listener runs synchronously inside each isChecked assignment, so the flag must be set
    // before the assignments and cleared in finally, even if one throws.
    applyingProp = true
    try {
      checkbox.isChecked = value
      radioButton.isChecked = value
    } finally {
      applyingProp = false
    }
  }

  fun setDisabled(value: Boolean) {
    checkbox.isEnabled = !value
    radioButton.isEnabled = !value
  }

  fun setLabel(value: String) {
    checkbox.contentDescription = value
    radioButton.contentDescription = value
  }

  fun setAccentColor(value: String) {
    // Color.parseColor throws IllegalArgumentException on a string it cannot parse, before either
    // tint is changed.
    val tint = ColorStateList.valueOf(Color.parseColor(value))
    checkbox.buttonTintList = tint
    radioButton.buttonTintList = tint
  }

  fun setMode(value: String) {
    // Any value other than "radio", unknown strings included, shows the checkbox.
    val isRadio = value == "radio"
    checkbox.visibility = if (isRadio) View.GONE else View.VISIBLE
    radioButton.visibility = if (isRadio) View.VISIBLE else View.GONE
  }
}
