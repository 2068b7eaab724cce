package app.concat.editor.ui.editor

import app.concat.editor.api.CaptionSegment
import app.concat.editor.api.CaptionStyleCard

/**
 * UI-facing gen-captions step state. [clipId] is the clip captions will be generated for.
 * [model] is the chosen model variant (null = the default), [language] the spoken-language hint
 * (null = auto detect). [style] is the chosen style catalogue id and [layout] its layout axis;
 * [styles] is that catalogue. [stage] and [fraction] report a run's progress. [error], when
 * non-null, is the message for the caption run. A successful run fills [segments].
 */
data class CaptionsUi(
    val step: CaptionsStep = CaptionsStep.Setup,
    val clipId: String? = null,
    val model: String? = null,
    val language: String? = null,
    val layout: String = "style",
    val style: String = "concat.classic",
    val styles: List<CaptionStyleCard> = emptyList(),
    val stage: String = "",
    val fraction: Float = 0f,
    val segments: List<CaptionSegment> = emptyList(),
    val error: String? = null,
)
