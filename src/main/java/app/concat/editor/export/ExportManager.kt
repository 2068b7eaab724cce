package app.concat.editor.export

/** The sizes on offer, by their short side. */
val EXPORT_SIDES = listOf(
    480 to "480p", 720 to "720p", 1080 to "1080p", 1440 to "2K", 2160 to "4K",
)

/** Common delivery rates. */
val EXPORT_RATES = listOf(24, 25, 30, 50, 60)
