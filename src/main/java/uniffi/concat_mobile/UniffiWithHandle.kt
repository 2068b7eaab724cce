package uniffi.concat_mobile

/**
 * Stateless marker object.
 *
 * @suppress
 */
object UniffiWithHandle
