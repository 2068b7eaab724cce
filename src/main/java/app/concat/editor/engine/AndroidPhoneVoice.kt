/*
 * Renders text to an audio file through Android's text-to-speech, and makes each request block
 * until the engine reports that file done or failed. The constructor starts the engine, and its
 * init callback registers this object with setPhoneVoice only on success. Each say call files a
 * future under a fresh utterance id. The progress listener completes that future with null on
 * success or with an error message, and say returns that value or a timeout message.
 */
package app.concat.editor.engine

import android.content.Context
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import java.io.File
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import uniffi.concat_mobile.PhoneVoice
import uniffi.concat_mobile.setPhoneVoice

/**
 * The phone's own voice, speaking through Android's text-to-speech. Once the
 * engine starts, it registers itself with `setPhoneVoice`.
 */
public class AndroidPhoneVoice(
    context: Context,
) : PhoneVoice {
    /**
     * A callback for an id that is no longer here, after a timeout or a finish, is ignored.
     */
    private val waiting = ConcurrentHashMap<String, CompletableFuture<String?>>()
    /**
     * Keeps one caller's speech rate paired with its own synthesizeToFile call, since the rate is
     * set on the shared engine.
     */
    private val queueing = Any()

    private val tts =
        TextToSpeech(context.applicationContext) { status ->
            if (status == TextToSpeech.SUCCESS) {
                setPhoneVoice(this)
                Log.i(TAG, "the phone's voice is ready: ${engineName()}")
            } else {
                Log.w(TAG, "the phone has no text-to-speech that starts ($status); read aloud offers no phone voice")
            }
        }

    init {
        tts.setOnUtteranceProgressListener(
            object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String) = Unit

                override fun onDone(utteranceId: String) {
                    // null tells the caller of say that the piece succeeded.
                    waiting[utteranceId]?.complete(null)
                }

                @Deprecated("Superseded by onError(String, Int)")
                override fun onError(utteranceId: String) {
                    waiting[utteranceId]?.complete("the phone's voice could not read this")
                }

                override fun onError(
                    utteranceId: String,
                    errorCode: Int,
                ) {
                    waiting[utteranceId]?.complete("the phone's voice could not read this (error $errorCode)")
                }
            },
        )
    }

    override fun say(
        text: String,
        path: String,
        rate: Float,
    ): String? {
        val utterance = UUID.randomUUID().toString()
        val done = CompletableFuture<String?>()
        // Registered before queueing, so that a listener callback arriving early still finds it.
        waiting[utterance] = done
        try {
            // Only the rate change and the queueing are serialized; the wait is not.
            val queued =
                synchronized(queueing) {
                    tts.setSpeechRate(rate)
                    tts.synthesizeToFile(text, Bundle(), File(path), utterance)
                }
            if (queued != TextToSpeech.SUCCESS) return "the phone's voice would not take the text"
            // Wait for the listener to report the piece, but no longer than the bound.
            return try {
                // PIECE_SECONDS is 180, so one piece may block this thread for up to three
                // minutes.
                done.get(PIECE_SECONDS, TimeUnit.SECONDS)
            } catch (timedOut: TimeoutException) {
                "the phone's voice took over $PIECE_SECONDS seconds on one piece"
            }
        } finally {
            // Runs on every exit, including a refusal and a timeout, so no id stays in the map
            // after say returns.
            waiting.remove(utterance)
        }
    }

    /**
     * Used only in the ready log line.
     */
    private fun engineName(): String = tts.defaultEngine ?: "unnamed engine"

    private companion object {
        const val TAG = "concat-speech"

        /** How long the phone's voice may take on one piece. */
        const val PIECE_SECONDS = 180L
    }
}
