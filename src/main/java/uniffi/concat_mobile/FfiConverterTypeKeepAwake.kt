/*
 * Holds the KeepAwake objects handed to Rust; uniffiCallbackInterfaceKeepAwake finds them here by handle.
 */
package uniffi.concat_mobile

/**
 * @suppress
 */
public object FfiConverterTypeKeepAwake : FfiConverterCallbackInterface<KeepAwake>()
