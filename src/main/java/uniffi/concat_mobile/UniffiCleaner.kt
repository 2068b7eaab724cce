/*
 * Pairs an object with a cleanup `Runnable`; `register` returns a `Cleanable` whose `clean()` runs
 * that task.
 */
package uniffi.concat_mobile

public interface UniffiCleaner {
    public interface Cleanable {
        public fun clean()
    }

    public fun register(
        `value`: Any,
        `cleanUpTask`: Runnable,
    ): UniffiCleaner.Cleanable

    public companion object
}
