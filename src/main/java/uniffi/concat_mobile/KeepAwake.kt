/*
 * Declares a single method, stayAwake, that takes a boolean flag.
 */
package uniffi.concat_mobile

// Callback interfaces (foreign → Rust).
public interface KeepAwake {

    public fun stayAwake(`on`: kotlin.Boolean);
    companion object
}
