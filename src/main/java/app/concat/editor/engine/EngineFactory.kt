/*
 * Builds the engine bridge by loading the native implementation by name at run time, falls back
 * to the in-memory FakeEngineBridge when the native library can't be linked, and turns every
 * other startup failure into EngineUnavailable with a localized message.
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
            // A build without the native engine; only a native library that can't be linked
            // falls back (below).
            throw EngineUnavailable(context.getString(R.string.phoneEngine_noEngine), e)
        } catch (e: Throwable) {
            // Report the engine's own failure rather than the reflective wrapper.
            val cause = if (e is InvocationTargetException) e.targetException ?: e else e
            // Without a linkable native library the app runs on the in-memory engine. After a first
            // failed link, the JVM reports the class that tried it as NoClassDefFoundError.
            if (generateSequence(e) { it.cause }.any { it is UnsatisfiedLinkError || it is NoClassDefFoundError }) FakeEngineBridge(context)
            // The message falls back to the exception's class name when it has no message of its
            // own.
            else throw EngineUnavailable(
                context.getString(R.string.phoneEngine_wouldNotStart, cause.message ?: cause.javaClass.simpleName),
                cause,
            )
        }
}
