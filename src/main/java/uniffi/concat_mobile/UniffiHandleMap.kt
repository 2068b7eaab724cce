/*
 * Keeps Kotlin objects that Rust holds by handle. Handles start at 1 and step by 2, so every
 * handle made here is odd, which tells them apart from the even handles Rust makes. clone files
 * the same object under a new handle, and remove gives it back when Rust drops its reference.
 */
package uniffi.concat_mobile

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

internal class UniffiHandleMap<T : Any> {
    private val map = ConcurrentHashMap<Long, T>()
    private val counter = AtomicLong(1L)

    fun insert(obj: T): Long {
        val handle = counter.getAndAdd(2L)
        map.put(handle, obj)
        return handle
    }

    fun clone(handle: Long): Long {
        val obj = map.get(handle) ?: throw InternalException("UniffiHandleMap.clone: Invalid handle")
        return insert(obj)
    }

    fun get(handle: Long): T {
        return map.get(handle) ?: throw InternalException("UniffiHandleMap.get: Invalid handle")
    }

    fun remove(handle: Long): T {
        return map.remove(handle) ?: throw InternalException("UniffiHandleMap: Invalid handle")
    }
}
