// Stand-in for the host (Expo's module runtime): where an async function's body runs.
package expo.modules.kotlin.functions

enum class Queues { DEFAULT, MAIN }
