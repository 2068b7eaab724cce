package app.concat.editor.api

/** Min/max waveform peaks plus the sampling rate used to produce them. */
class Peaks(
    val min: FloatArray,
    val max: FloatArray,
    val perSecond: Float
)
