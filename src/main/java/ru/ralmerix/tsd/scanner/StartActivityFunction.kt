/*
 * Builds an implicit intent from a required action and an optional package, starts it as a new
 * task, and returns whether the launch threw nothing.
 */
package ru.ralmerix.tsd.scanner

import android.content.Intent
import expo.modules.kotlin.modules.ModuleDefinitionBuilder

class StartActivityFunction(
    private val moduleDefinitionBuilder: ModuleDefinitionBuilder,
    private val module: TsdScannerModule
) : (Array<Any?>) -> Any? {

    override fun invoke(params: Array<Any?>): Any? {
        val action = params[0] as String
        val packageName = params[1] as String?

        val intent = Intent(action)
        // A null package leaves the intent open to any matching app.
        packageName?.let { intent.setPackage(it) }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // Any thrown exception, such as no matching activity, yields false.
        return runCatching {
            module.context.startActivity(intent)
        }.isSuccess
    }
}
