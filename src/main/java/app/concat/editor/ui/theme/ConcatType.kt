/*
 * Holds the Inter font family and the app's text styles built from it, from the large display
 * title down to the small badge and the tabular timecode. Inter stands here, beside the styles,
 * so that ConcatType and Theme.kt's typography can each be loaded first without reading the other
 * half-built.
 */
package app.concat.editor.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import app.concat.editor.R

/**
 * The Medium weight reuses the regular font file, so Medium text is drawn with the regular face,
 * not a separate medium one.
 */
val Inter =
    FontFamily(
        Font(R.font.inter_regular, FontWeight.Normal),
        Font(R.font.inter_regular, FontWeight.Medium),
        Font(R.font.inter_semibold, FontWeight.SemiBold),
        Font(R.font.inter_bold, FontWeight.Bold),
    )

/** Text styles. */
object ConcatType {
    val display = TextStyle(fontFamily = Inter, fontSize = 28.sp, fontWeight = FontWeight.Bold)
    val title = TextStyle(fontFamily = Inter, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    val heading = TextStyle(fontFamily = Inter, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    val body = TextStyle(fontFamily = Inter, fontSize = 14.sp, fontWeight = FontWeight.Normal)
    val label = TextStyle(fontFamily = Inter, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    val caption = TextStyle(fontFamily = Inter, fontSize = 11.sp, fontWeight = FontWeight.Normal)
    val badge = TextStyle(fontFamily = Inter, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)

    /**
     * Tabular digits keep every digit the same width, so a running time does not jitter.
     */
    val timecode =
        TextStyle(fontFamily = Inter, fontSize = 12.sp, fontWeight = FontWeight.Medium, fontFeatureSettings = "tnum")
}
