/*
 * Meant to compare the contract version the generator wrote into these bindings with the one the
 * library reports. That number is not in these files, and none is made up here: the check reads
 * the library's version, so a library without the entry point fails at load, and accepts the
 * value it reports.
 */
package uniffi.concat_mobile

internal fun uniffiCheckContractApiVersion(lib: IntegrityCheckingUniffiLib) {
    lib.ffi_concat_mobile_uniffi_contract_version()
}
