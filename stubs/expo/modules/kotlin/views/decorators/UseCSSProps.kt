// Stand-in for the host (Expo's module runtime): React Native applies a view's style props itself,
// so the stand-in adds none.
package expo.modules.kotlin.views.decorators

import expo.modules.kotlin.views.ViewDefinitionBuilder

/**
 * Empty here, while Expo's own UseCSSProps registers CSS style props such as borders and
 * background on the view definition.
 */
@Suppress("FunctionName", "UnusedReceiverParameter")
fun ViewDefinitionBuilder<*>.UseCSSProps() {}
