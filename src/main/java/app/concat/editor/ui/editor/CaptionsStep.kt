package app.concat.editor.ui.editor

/**
 * Where the Captions composer is in its guided flow: setup -> hearing -> review.
 */
enum class CaptionsStep {
    /** No result yet: pick the source clip, a model, optionally a language. */
    Setup,

    /** A run is in flight. */
    Hearing,

    /** Captions are back: review and edit them. */
    Review,
}
