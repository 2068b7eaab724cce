/*
 * A table of callback pointers handed to the native side for the ApiEvents callback interface,
 * holding uniffiFree, uniffiClone and event. FieldOrder fixes the memory layout JNA passes across,
 * so the three fields must keep this order and match the native table.
 */
package uniffi.concat_mobile

import com.sun.jna.Structure

/**
 * The VTable for a callback interface
 *
 * @suppress
 */
@Structure.FieldOrder("uniffiFree", "uniffiClone", "event")
internal open class UniffiVTableCallbackInterfaceApiEvents(
    @JvmField internal var uniffiFree: UniffiCallbackInterfaceFree? = null,
    @JvmField internal var uniffiClone: UniffiCallbackInterfaceClone? = null,
    @JvmField internal var event: UniffiCallbackInterfaceApiEventsMethod0? = null,
) : Structure() {
    /**
     * Copies all three pointers from other, so a table built elsewhere can be loaded into this
     * structure.
     */
    internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceApiEvents) {
        uniffiFree = other.uniffiFree
        uniffiClone = other.uniffiClone
        event = other.event
    }

    /**
     * Has the same fields and layout, marked Structure.ByValue, for places that need the table
     * copied rather than referenced.
     */
    internal class UniffiByValue(
        uniffiFree: UniffiCallbackInterfaceFree? = null,
        uniffiClone: UniffiCallbackInterfaceClone? = null,
        event: UniffiCallbackInterfaceApiEventsMethod0? = null,
    ) : UniffiVTableCallbackInterfaceApiEvents(uniffiFree, uniffiClone, event),
        Structure.ByValue
}
