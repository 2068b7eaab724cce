/*
 * Holds the PhoneVoice objects handed to Rust; uniffiCallbackInterfacePhoneVoice finds them here by handle.
 */
package uniffi.concat_mobile

/**
 * @suppress
 */
public object FfiConverterTypePhoneVoice : FfiConverterCallbackInterface<PhoneVoice>()
