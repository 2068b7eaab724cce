/*
 * A table of callback pointers handed to the native side for the KeepAwake callback interface,
 * holding uniffiFree, uniffiClone and stayAwake. FieldOrder fixes the memory layout JNA passes
 * across, so the three fields must keep this order and match the native table.
 */
package uniffi.concat_mobile

import com.sun.jna.Structure

/**
 * The VTable for a callback interface
 *
 * @suppress
 */
@Structure.FieldOrder("uniffiFree", "uniffiClone", "stayAwake")
internal open class UniffiVTableCallbackInterfaceKeepAwake(
    @JvmField internal var uniffiFree: UniffiCallbackInterfaceFree? = null,
    @JvmField internal var uniffiClone: UniffiCallbackInterfaceClone? = null,
    @JvmField internal var stayAwake: UniffiCallbackInterfaceKeepAwakeMethod0? = null,
) : Structure() {
    /**
     * Copies all three pointers from other, so a table built elsewhere can be loaded into this
     * structure.
     */
    internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceKeepAwake) {
        uniffiFree = other.uniffiFree
        uniffiClone = other.uniffiClone
        stayAwake = other.stayAwake
    }

    /**
     * Has the same fields and layout, marked Structure.ByValue, for places that need the table
     * copied rather than referenced.
     */
    internal class UniffiByValue(
        uniffiFree: UniffiCallbackInterfaceFree? = null,
        uniffiClone: UniffiCallbackInterfaceClone? = null,
        stayAwake: UniffiCallbackInterfaceKeepAwakeMethod0? = null,
    ) : UniffiVTableCallbackInterfaceKeepAwake(uniffiFree, uniffiClone, stayAwake),
        Structure.ByValue
}
