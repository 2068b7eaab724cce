/*
 * Exception type that holds only a message string, passed to kotlin.Exception.
 */
package uniffi.concat_mobile

public class InternalException(message: String) : kotlin.Exception(message)
