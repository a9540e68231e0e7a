// Stand-in for the host (React Native and Expo's module runtime): it creates the modules that
// expo-module.config.json names, calls their functions by name as JavaScript does, delivers their
// events to listeners, forwards the activity's lifecycle and creates their views.
package expo.modules.kotlin

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.FunctionComponent
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import expo.modules.kotlin.views.ExpoView
import org.json.JSONObject

class AppContext(val reactContext: Context?) {
  /** The app's activity once it resumes, until it is destroyed. */
  @Volatile var currentActivity: Activity? = null
    internal set
}

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?, cause: Throwable?)
}

/** The promise that JavaScript awaits; it keeps the first way it settled. */
class HostPromise : Promise {
  @Volatile var settled = false
    private set
  var value: Any? = null
    private set
  var code: String? = null
    private set
  var message: String? = null
    private set

  override fun resolve(value: Any?) = settle { this.value = value }

  override fun reject(code: String, message: String?, cause: Throwable?) = settle {
    this.code = code
    this.message = message
  }

  @Synchronized private fun settle(body: () -> Unit) {
    if (settled) return
    body()
    settled = true
  }
}

class ModuleHost(private val application: Application) {
  private val appContext = AppContext(application)
  private val modules = LinkedHashMap<String, Pair<Module, ModuleDefinitionBuilder>>()

  private val lifecycle = object : Application.ActivityLifecycleCallbacks {
    override fun onActivityResumed(activity: Activity) {
      appContext.currentActivity = activity
      fire("foreground")
    }

    override fun onActivityPaused(activity: Activity) = fire("background")

    override fun onActivityDestroyed(activity: Activity) {
      fire("activityDestroys")
      if (appContext.currentActivity === activity) appContext.currentActivity = null
    }

    override fun onActivityCreated(activity: Activity, state: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
  }

  init {
    val config = javaClass.classLoader!!.getResource("expo-module.config.json")!!.readText()
    val names = JSONObject(config).getJSONObject("android").getJSONArray("modules")
    for (i in 0 until names.length()) {
      val module = Class.forName(names.getString(i)).getDeclaredConstructor().newInstance() as Module
      module.appContext = appContext
      val definition = module.definition()
      modules[definition.name] = module to definition
    }
    application.registerActivityLifecycleCallbacks(lifecycle)
  }

  /** JavaScript's addListener on a module's event. */
  fun addListener(module: String, event: String, listener: (Map<String, Any?>) -> Unit) {
    val (instance, definition) = modules.getValue(module)
    require(event in definition.events) { "$module has no event $event" }
    instance.addListener(event, listener)
  }

  /** Calls a function and returns its value; what it throws reaches the caller. */
  fun call(module: String, function: String, vararg args: Any?): Any? {
    val component = find(module, function, false)
    return component.body(arguments(component, args, null))
  }

  /** Calls an async function on its queue; the returned promise settles as the function settles it. */
  fun callAsync(module: String, function: String, vararg args: Any?): HostPromise {
    val component = find(module, function, true)
    val promise = HostPromise()
    val run = Runnable {
      try {
        val result = component.body(arguments(component, args, promise))
        if (Promise::class.java !in component.types) promise.resolve(result.takeUnless { it == Unit })
      } catch (error: Throwable) {
        promise.reject((error as? CodedException)?.code ?: "UNEXPECTED", error.message, error)
      }
    }
    val main = Looper.getMainLooper()
    // Functions not on the main queue run at once on the calling thread here, whereas Expo runs
    // async functions on a background queue by default.
    if (component.queue == Queues.MAIN && Looper.myLooper() != main) Handler(main).post(run) else run.run()
    return promise
  }

  /** Creates a module's view in the current activity with its props; onEvent gets its declared events. */
  fun createView(module: String, props: Map<String, Any?>, onEvent: (String, Map<String, Any?>) -> Unit): View {
    val definition = modules.getValue(module).second.view!!
    val view = definition.viewClass.getConstructor(Context::class.java, AppContext::class.java)
      .newInstance(appContext.currentActivity ?: application, appContext)
    (view as? ExpoView)?.onEvent = { name, body -> if (name in definition.events) onEvent(name, body) }
    setProps(view, props)
    return view
  }

  fun setProps(view: View, props: Map<String, Any?>) {
    val definition = modules.values.first { it.second.view?.viewClass == view.javaClass }.second.view!!
    props.forEach { (name, value) ->
      val (type, setter) = definition.props.getValue(name)
      setter(view, convert(value, type))
    }
  }

  /** The module's destruction, as when React Native's instance goes away. */
  fun destroy() {
    application.unregisterActivityLifecycleCallbacks(lifecycle)
    fire("destroy")
  }

  private fun fire(hook: String) = modules.values.forEach { it.second.hooks[hook]?.invoke() }

  private fun find(module: String, function: String, async: Boolean): FunctionComponent {
    val component = modules.getValue(module).second.functions.getValue(function)
    require(component.async == async) { "$module.$function is ${if (async) "not " else ""}async" }
    return component
  }

  private fun arguments(component: FunctionComponent, args: Array<out Any?>, promise: Promise?): Array<Any?> {
    val values = args.iterator()
    return component.types.map { type ->
      if (type == Promise::class.java) promise else convert(if (values.hasNext()) values.next() else null, type)
    }.toTypedArray()
  }

  /** Turns a JavaScript value (number, string, boolean, array as List, object as Map) into the parameter's type. */
  private fun convert(value: Any?, type: Class<*>): Any? = when {
    value == null -> null
    type.isArray -> (value as List<*>).toTypedArray()
    Record::class.java.isAssignableFrom(type) -> type.getDeclaredConstructor().newInstance().also { record ->
      for (field in type.declaredFields) {
        if (!field.isAnnotationPresent(Field::class.java) || !(value as Map<*, *>).containsKey(field.name)) continue
        field.isAccessible = true
        field.set(record, convert(value[field.name], field.type))
      }
    }
    else -> when (type.kotlin.javaObjectType) {
      Int::class.javaObjectType -> (value as Number).toInt()
      Double::class.javaObjectType -> (value as Number).toDouble()
      else -> value
    }
  }
}
