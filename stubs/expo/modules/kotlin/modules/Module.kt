// Stand-in for the host (Expo's module runtime): the base of a native module and its definition DSL.
package expo.modules.kotlin.modules

import android.os.Bundle
import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.views.ViewDefinitionBuilder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.reflect.KClass

abstract class Module {
  /** Given by the host before the module's functions run. */
  lateinit var appContext: AppContext
  private val listeners = ConcurrentHashMap<String, MutableList<(Map<String, Any?>) -> Unit>>()

  abstract fun definition(): ModuleDefinitionBuilder

  /** Delivers the event to the listeners that JavaScript added for its name, on the caller's thread. */
  fun sendEvent(name: String, body: Map<String, Any?>?) {
    // Listeners run synchronously, inside this call, so a listener that throws aborts sendEvent
    // and skips the rest; in Expo, sendEvent instead hands the event to the JavaScript side, whose
    // listeners run later on the JavaScript thread.
    listeners[name]?.forEach { it(body ?: emptyMap()) }
  }

  fun sendEvent(name: String, body: Bundle?) = sendEvent(name, body?.toMap())

  @Suppress("DEPRECATION")
  private fun Bundle.toMap(): Map<String, Any?> =
    keySet().associateWith { key -> get(key).let { if (it is Bundle) it.toMap() else it } }

  internal fun addListener(name: String, listener: (Map<String, Any?>) -> Unit) {
    listeners.computeIfAbsent(name) { CopyOnWriteArrayList() } += listener
  }
}

/** A function that JavaScript calls by name: its parameter types and its body on the converted arguments. */
class FunctionComponent(val types: List<Class<*>>, val body: (Array<Any?>) -> Any?) {
  var async = false
    internal set
  var queue = Queues.DEFAULT
    private set

  fun runOnQueue(queue: Queues) = apply { this.queue = queue }
}

fun ModuleDefinition(body: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(body)

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  var name = ""
    private set
  val events = mutableSetOf<String>()
  val functions = mutableMapOf<String, FunctionComponent>()
  /** The lifecycle bodies, by the host's event: destroy, foreground, background, activityDestroys. */
  val hooks = mutableMapOf<String, () -> Unit>()
  var view: ViewDefinitionBuilder<*>? = null
    private set

  fun Name(name: String) { this.name = name }
  fun Events(vararg names: String) { events += names }

  @PublishedApi internal fun add(name: String, types: List<Class<*>>, body: (Array<Any?>) -> Any?) =
    FunctionComponent(types, body).also { functions[name] = it }

  @PublishedApi internal fun async(component: FunctionComponent) = component.also { it.async = true }

  fun Function(name: String, body: () -> Any?) = add(name, listOf()) { body() }
  inline fun <R, reified P0> Function(name: String, noinline body: (P0) -> R) =
    add(name, listOf(P0::class.java)) { body(it[0] as P0) }
  inline fun <R, reified P0, reified P1> Function(name: String, noinline body: (P0, P1) -> R) =
    add(name, listOf(P0::class.java, P1::class.java)) { body(it[0] as P0, it[1] as P1) }
  inline fun <R, reified P0, reified P1, reified P2> Function(name: String, noinline body: (P0, P1, P2) -> R) =
    add(name, listOf(P0::class.java, P1::class.java, P2::class.java)) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

  /** An async function settles its promise by a trailing Promise parameter, or by its return value or exception. */
  fun AsyncFunction(name: String, body: () -> Any?) = async(Function(name, body))
  inline fun <R, reified P0> AsyncFunction(name: String, noinline body: (P0) -> R) = async(Function(name, body))
  inline fun <R, reified P0, reified P1> AsyncFunction(name: String, noinline body: (P0, P1) -> R) = async(Function(name, body))
  inline fun <R, reified P0, reified P1, reified P2> AsyncFunction(name: String, noinline body: (P0, P1, P2) -> R) =
    async(Function(name, body))
  inline fun <R, reified P0, reified P1, reified P2, reified P3> AsyncFunction(
    name: String,
    noinline body: (P0, P1, P2, P3) -> R,
  ) = async(add(name, listOf(P0::class.java, P1::class.java, P2::class.java, P3::class.java)) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
  })
  inline fun <R, reified P0, reified P1, reified P2, reified P3, reified P4> AsyncFunction(
    name: String,
    noinline body: (P0, P1, P2, P3, P4) -> R,
  ) = async(add(name, listOf(P0::class.java, P1::class.java, P2::class.java, P3::class.java, P4::class.java)) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4)
  })

  fun OnDestroy(body: () -> Unit) { hooks["destroy"] = body }
  fun OnActivityEntersForeground(body: () -> Unit) { hooks["foreground"] = body }
  fun OnActivityEntersBackground(body: () -> Unit) { hooks["background"] = body }
  fun OnActivityDestroys(body: () -> Unit) { hooks["activityDestroys"] = body }

  fun <T : View> View(viewClass: KClass<T>, body: ViewDefinitionBuilder<T>.() -> Unit) {
    view = ViewDefinitionBuilder(viewClass.java).apply(body)
  }
}
