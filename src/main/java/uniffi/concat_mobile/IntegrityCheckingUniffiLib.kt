/*
 * Binds a set of no-argument native functions from the concat_mobile library and checks, once,
 * that the loaded library matches these bindings. The init block of the object runs on first
 * access. It registers the external declarations with JNA, then runs the contract-version check
 * and then the checksum check. Each check is given this object so it can call the functions
 * declared below. Other code only has to touch the object, for example through ensureInitialized,
 * to start that sequence.
 */
package uniffi.concat_mobile

import com.sun.jna.Native

// Checksum and contract-version entry points, verified when the library is registered.
object IntegrityCheckingUniffiLib {
    init {
        // Registration must come first, because the two checks below call external functions.
        // Those functions stay unbound until JNA links them to the library that findLibraryName
        // locates.
        Native.register(IntegrityCheckingUniffiLib::class.java, findLibraryName(componentName = "concat_mobile"))
        uniffiCheckContractApiVersion(this)
        uniffiCheckApiChecksums(this)
    }
    /**
     * Each checksum function takes no arguments and returns an Int. One is declared for each
     * exported constructor, function or method, and each is named after the item it covers.
     */
    external fun uniffi_concat_mobile_checksum_constructor_editorapi_new(
    ): Int
    external fun uniffi_concat_mobile_checksum_constructor_engine_new(
    ): Int
    external fun uniffi_concat_mobile_checksum_func_set_keep_awake(
    ): Int
    external fun uniffi_concat_mobile_checksum_func_set_phone_voice(
    ): Int
    external fun uniffi_concat_mobile_checksum_method_apievents_event(
    ): Int
    external fun uniffi_concat_mobile_checksum_method_editorapi_call(
    ): Int
    external fun uniffi_concat_mobile_checksum_method_editorapi_preview(
    ): Int
    external fun uniffi_concat_mobile_checksum_method_engine_attach_surface(
    ): Int
    external fun uniffi_concat_mobile_checksum_method_engine_clips(
    ): Int
    external fun uniffi_concat_mobile_checksum_method_engine_detach_surface(
    ): Int
    external fun uniffi_concat_mobile_checksum_method_engine_duration(
    ): Int
    external fun uniffi_concat_mobile_checksum_method_engine_import_video(
    ): Int
    external fun uniffi_concat_mobile_checksum_method_engine_is_playing(
    ): Int
    external fun uniffi_concat_mobile_checksum_method_engine_pause(
    ): Int
    external fun uniffi_concat_mobile_checksum_method_engine_play(
    ): Int
    external fun uniffi_concat_mobile_checksum_method_engine_position(
    ): Int
    external fun uniffi_concat_mobile_checksum_method_engine_project_path(
    ): Int
    external fun uniffi_concat_mobile_checksum_method_engine_reset_stats(
    ): Int
    external fun uniffi_concat_mobile_checksum_method_engine_seek(
    ): Int
    external fun uniffi_concat_mobile_checksum_method_engine_stats(
    ): Int
    external fun uniffi_concat_mobile_checksum_method_engine_video(
    ): Int
    external fun uniffi_concat_mobile_checksum_method_keepawake_stay_awake(
    ): Int
    external fun uniffi_concat_mobile_checksum_method_phonevoice_say(
    ): Int
    external fun uniffi_concat_mobile_checksum_method_preview_attach_surface(
    ): Int
    external fun uniffi_concat_mobile_checksum_method_preview_detach_surface(
    ): Int
    external fun uniffi_concat_mobile_checksum_method_preview_duration(
    ): Int
    external fun uniffi_concat_mobile_checksum_method_preview_is_playing(
    ): Int
    external fun uniffi_concat_mobile_checksum_method_preview_pause(
    ): Int
    external fun uniffi_concat_mobile_checksum_method_preview_play(
    ): Int
    external fun uniffi_concat_mobile_checksum_method_preview_position(
    ): Int
    external fun uniffi_concat_mobile_checksum_method_preview_refresh(
    ): Int
    external fun uniffi_concat_mobile_checksum_method_preview_seek(
    ): Int
    external fun uniffi_concat_mobile_checksum_method_preview_stats(
    ): Int
    /**
     * Returns the contract version reported by the native library.
     */
    external fun ffi_concat_mobile_uniffi_contract_version(
    ): Int
    /**
     * Has no body. Calling it still makes Kotlin initialize the object, which runs the init block
     * once.
     */
    internal fun ensureInitialized() {
        // no-op
    }

}
