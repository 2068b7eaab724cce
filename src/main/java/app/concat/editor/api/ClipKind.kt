/*
 * Enumerates clip kinds; hasSound holds only for Video and Audio.
 */
package app.concat.editor.api

enum class ClipKind {
    Video, Audio, Image, Text, Shape, Layer, SoundLayer, Transition, Other;

    val hasSound: Boolean get() = this == Video || this == Audio
}
