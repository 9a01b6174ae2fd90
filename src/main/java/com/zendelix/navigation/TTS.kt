/*
 * Speaks texts through the Android text-to-speech engine once initialize has created it. Texts
 * that arrive before the engine reports success wait in pending and are spoken in order when it
 * does; a failed start discards them. Each utterance gets an id of the form nav_N. The engine's
 * start, done, stop and error callbacks are passed on under that id to every registered listener.
 * shutdown releases the engine, after which initialize may build a new one.
 */
package com.zendelix.navigation

import android.content.Context
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.annotation.StringRes
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/** Speaks navigation texts with the system text-to-speech engine, queueing them in order. */
class TTS(private val context: Context) {
    interface Listener {
        fun onSpeak(utteranceId: String)
        fun onSpeakCompleted(utteranceId: String, interrupted: Boolean, errorCode: Int?)
    }

    /**
     * Copy-on-write because the engine callbacks iterate this list while listeners may still be
     * added.
     */
    private val listeners = CopyOnWriteArrayList<Listener>()
    private var tts: TextToSpeech? = null
    private var ready = false
    private val pending = mutableListOf<String>()
    private var counter = 0

    fun addListener(listener: Listener) {
        if (listener !in listeners) listeners.add(listener)
    }

    fun initialize() {
        if (tts != null) return
        tts = TextToSpeech(context.applicationContext) { status ->
            ready = status == TextToSpeech.SUCCESS
            if (ready) {
                tts?.language = Locale.getDefault()
                // Iterates a copy and then clears it; ready is already true here, so these speak
                // calls go straight to the engine.
                pending.toList().forEach { speak(it) }
            }
            pending.clear()
        }.apply {
            setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String) = listeners.forEach { it.onSpeak(utteranceId) }
                override fun onDone(utteranceId: String) = listeners.forEach { it.onSpeakCompleted(utteranceId, false, null) }
                override fun onStop(utteranceId: String, interrupted: Boolean) = listeners.forEach { it.onSpeakCompleted(utteranceId, interrupted, null) }
                @Deprecated("Deprecated in Java")
                override fun onError(utteranceId: String) = listeners.forEach { it.onSpeakCompleted(utteranceId, false, TextToSpeech.ERROR) }
                override fun onError(utteranceId: String, errorCode: Int) = listeners.forEach { it.onSpeakCompleted(utteranceId, false, errorCode) }
            })
        }
    }

    fun speak(text: String?) {
        if (text.isNullOrBlank()) return
        val engine = tts
        if (engine == null || !ready) {
            pending.add(text)
            return
        }
        // QUEUE_ADD appends after any speech in progress instead of interrupting it; ids run
        // nav_0, nav_1 and so on.
        engine.speak(text, TextToSpeech.QUEUE_ADD, Bundle(), "nav_" + counter++)
    }

    fun speak(@StringRes textRes: Int) = speak(context.getString(textRes))

    fun shutdown() {
        tts?.stop()
        tts?.shutdown()
        tts = null
        ready = false
        pending.clear()
    }
}
