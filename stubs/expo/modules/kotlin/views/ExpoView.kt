// Stand-in for the host (Expo's module runtime): the base of a native view and its definition DSL.
package expo.modules.kotlin.views

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import expo.modules.kotlin.AppContext

open class ExpoView(context: Context, val appContext: AppContext) : FrameLayout(context) {
  /** Where the host delivers this view's events, by name. */
  var onEvent: ((String, Map<String, Any?>) -> Unit)? = null
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ViewDefinitionBuilder<T : View>(val viewClass: Class<T>) {
  val events = mutableSetOf<String>()
  /** Each prop's value type and setter. */
  val props = mutableMapOf<String, Pair<Class<*>, (View, Any?) -> Unit>>()

  fun Events(vararg names: String) { events += names }

  inline fun <reified P> Prop(name: String, noinline body: (T, P) -> Unit) {
    props[name] = P::class.java to { view, value -> body(view as T, value as P) }
  }
}
