/*
 * Holds the ApiEvents objects handed to Rust; uniffiCallbackInterfaceApiEvents finds them here by handle.
 */
package uniffi.concat_mobile

/**
 * @suppress
 */
public object FfiConverterTypeApiEvents : FfiConverterCallbackInterface<ApiEvents>()
