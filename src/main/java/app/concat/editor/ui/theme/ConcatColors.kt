/*
 * Holds the dark theme palette as ARGB longs, where the first byte is alpha.
 */
package app.concat.editor.ui.theme

import androidx.compose.ui.graphics.Color

/** The app palette. Colors are named by role, not by hue. */
object ConcatColors {
    // Surfaces
    val page = Color(0xFF0E0E10)
    val launchPanel = Color(0xFF161619)
    val launchRaised = Color(0xFF1E1E22)
    val launchField = Color(0xFF26262B)
    val fieldActive = Color(0xFF313138)
    val panel = Color(0xFF212123)
    val raised = Color(0xFF2B2B2E)
    val well = Color(0xFF19191B)

    // Lines
    val line = Color(0x1AFFFFFF)
    /**
     * This is the same white as line but with a higher alpha byte, so it draws more opaque.
     */
    val lineStrong = Color(0x33FFFFFF)

    // Text
    val fg = Color(0xFFF5F5F7)
    val fgMuted = Color(0xFFA1A1A6)
    val fgDim = Color(0xFF6E6E73)
    val fgHot = Color(0xFFFFFFFF)

    // Interactive
    val accent = Color(0xFFCBF53F)
    val accentHover = Color(0xFFD9FF63)
    /**
     * Uses accent's RGB with a low alpha, for tinted backgrounds behind accent content.
     */
    val accentSoft = Color(0x33CBF53F)
    /**
     * A near-black green, meant for text and icons drawn on top of accent.
     */
    val onAccent = Color(0xFF15220A)

    /**
     * These are status colors, kept separate from the accent.
     */
    val green = Color(0xFF30D158)
    val warn = Color(0xFFFFB340)
    val danger = Color(0xFFFF453A)

    // Meter bands
    val meterLow = Color(0xFF34C759)
    /**
     * The three meter bands run low to high; meterHigh matches danger.
     */
    val meterMid = Color(0xFFFFD60A)
    val meterHigh = Color(0xFFFF453A)
}
