/*
 * A table of callback pointers handed to the native side for the PhoneVoice callback interface,
 * holding uniffiFree, uniffiClone and say. FieldOrder fixes the memory layout JNA passes across,
 * so the three fields must keep this order and match the native table.
 */
package uniffi.concat_mobile

import com.sun.jna.Structure

/**
 * The VTable for a callback interface
 *
 * @suppress
 */
@Structure.FieldOrder("uniffiFree", "uniffiClone", "say")
internal open class UniffiVTableCallbackInterfacePhoneVoice(
    @JvmField internal var uniffiFree: UniffiCallbackInterfaceFree? = null,
    @JvmField internal var uniffiClone: UniffiCallbackInterfaceClone? = null,
    @JvmField internal var say: UniffiCallbackInterfacePhoneVoiceMethod0? = null,
) : Structure() {
    /**
     * Copies all three pointers from other, so a table built elsewhere can be loaded into this
     * structure.
     */
    internal fun uniffiSetValue(other: UniffiVTableCallbackInterfacePhoneVoice) {
        uniffiFree = other.uniffiFree
        uniffiClone = other.uniffiClone
        say = other.say
    }

    /**
     * Has the same fields and layout, marked Structure.ByValue, for places that need the table
     * copied rather than referenced.
     */
    internal class UniffiByValue(
        uniffiFree: UniffiCallbackInterfaceFree? = null,
        uniffiClone: UniffiCallbackInterfaceClone? = null,
        say: UniffiCallbackInterfacePhoneVoiceMethod0? = null,
    ) : UniffiVTableCallbackInterfacePhoneVoice(uniffiFree, uniffiClone, say),
        Structure.ByValue
}
