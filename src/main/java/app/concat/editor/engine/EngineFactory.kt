/*
 * Builds the engine bridge by loading the native implementation by name at run time, and turns
 * every startup failure into EngineUnavailable with a localized message.
 */
package app.concat.editor.engine

import android.content.Context
import app.concat.editor.R
import java.lang.reflect.InvocationTargetException

object EngineFactory {
    private const val TAG = "concat-engine"

    fun create(context: Context): EngineBridge =
        try {
            // Needs a public constructor that takes a Context; any other failure lands in the
            // Throwable branch.
            Class
                .forName("app.concat.editor.engine.NativeEngineBridge")
                .getConstructor(Context::class.java)
                .newInstance(context) as EngineBridge
        } catch (e: ClassNotFoundException) {
            // A build without the native engine; there is no fallback.
            throw EngineUnavailable(context.getString(R.string.phoneEngine_noEngine), e)
        } catch (e: Throwable) {
            // Report the engine's own failure rather than the reflective wrapper.
            val cause = if (e is InvocationTargetException) e.targetException ?: e else e
            // The message falls back to the exception's class name when it has no message of its
            // own.
            throw EngineUnavailable(
                context.getString(R.string.phoneEngine_wouldNotStart, cause.message ?: cause.javaClass.simpleName),
                cause,
            )
        }
}
