package app.concat.editor.engine

/** Raised when the native engine cannot be started on the device. */
class EngineUnavailable(message: String, cause: Throwable) : RuntimeException(message, cause)
