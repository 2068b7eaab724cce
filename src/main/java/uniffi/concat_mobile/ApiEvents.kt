/*
 * Callback interface that receives each event as one JSON string through event.
 */
package uniffi.concat_mobile

public interface ApiEvents {
    public fun `event`(`json`: kotlin.String)
    public companion object
}
