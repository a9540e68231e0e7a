// Stand-in for the host (Expo's module runtime): a view event, named after the property that holds it.
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

class EventDispatcher {
  operator fun getValue(view: ExpoView, property: KProperty<*>): (Map<String, Any?>) -> Unit =
    { body -> view.onEvent?.invoke(property.name, body) }
}
