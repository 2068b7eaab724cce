/*
 * Meant to compare each checksum function's answer with the value the generator computed from the
 * Rust crate. Those values are not in these files, and none are made up here, so there is nothing
 * to compare: the check is what the generator writes for bindings without checksums.
 */
package uniffi.concat_mobile

@Suppress("UNUSED_PARAMETER")
internal fun uniffiCheckApiChecksums(lib: IntegrityCheckingUniffiLib) {
}
