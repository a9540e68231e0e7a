/*
 * Registers the TsdCheckbox native view with Expo and hands each JS prop to the matching setter on
 * TsdCheckboxView, which raises onValueChange only when the user toggles it.
 */
package ru.ralmerix.tsd.scanner

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

class TsdCheckboxModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("TsdCheckbox")

    View(TsdCheckboxView::class) {
      UseCSSProps()

      // The view's EventDispatcher property is also named onValueChange, and the two names must
      // match for the event to reach JS.
      Events("onValueChange")

      Prop("checked") { view: TsdCheckboxView, checked: Boolean ->
        view.setChecked(checked)
      }

      Prop("disabled") { view: TsdCheckboxView, disabled: Boolean ->
        view.setDisabled(disabled)
      }

      Prop("label") { view: TsdCheckboxView, label: String ->
        view.setLabel(label)
      }

      // The string goes to Color.parseColor, so it must be in a format that method accepts.
      Prop("accentColor") { view: TsdCheckboxView, color: String ->
        view.setAccentColor(color)
      }

      Prop("mode") { view: TsdCheckboxView, mode: String ->
        view.setMode(mode)
      }
    }
  }
}
