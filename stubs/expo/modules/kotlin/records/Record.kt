// Stand-in for the host (Expo's module runtime): a JavaScript object passed as a typed argument.
package expo.modules.kotlin.records

/** A class whose [Field] properties the host fills from a JavaScript object's keys of those names. */
interface Record

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field
