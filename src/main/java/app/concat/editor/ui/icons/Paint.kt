/*
 * How glyph draws each layer: stroke, fill, even-odd fill or translucent band.
 */
package app.concat.editor.ui.icons

internal enum class Paint { Stroked, Filled, Solid, Band }
