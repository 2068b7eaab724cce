/*
 * Something holding a native object that destroy releases.
 */
package uniffi.concat_mobile

interface Disposable {
    fun destroy()
}
