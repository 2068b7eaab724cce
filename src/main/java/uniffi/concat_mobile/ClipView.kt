/*
 * Mutable data record describing a clip by its id, name, lane number, start and duration.
 */
package uniffi.concat_mobile

public data class ClipView (
    public var `id`: kotlin.String,
    public var `name`: kotlin.String,
    public var `lane`: kotlin.UInt,
        public var `start`: kotlin.Double,
        public var `duration`: kotlin.Double
) {
    public companion object
    
}
