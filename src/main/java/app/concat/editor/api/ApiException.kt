package app.concat.editor.api

/** A structured engine error with a code. */
class ApiException(
    val code: String,
    override val message: String,
) : Exception(message)
