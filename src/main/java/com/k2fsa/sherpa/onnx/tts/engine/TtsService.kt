/*
 * Serves system text-to-speech requests for Vietnamese only. Each request is synthesized with the
 * voice and speed the app saved, and the WAV's samples are streamed to the callback in
 * buffer-sized pieces.
 */
package com.k2fsa.sherpa.onnx.tts.engine

import android.media.AudioFormat
import android.speech.tts.*
import java.io.File
import unnamed.PreferenceHelper

// The phone's text-to-speech engine
class TtsService : TextToSpeechService() {
    /**
     * Volatile so that a stop arriving during synthesis is seen by the loop.
     */
    @Volatile private var stopped = false

    override fun onIsLanguageAvailable(lang: String?, country: String?, variant: String?) =
        if (lang == "vie") TextToSpeech.LANG_COUNTRY_AVAILABLE else TextToSpeech.LANG_NOT_SUPPORTED

    override fun onGetLanguage() = arrayOf("vie", "VNM", "")

    override fun onLoadLanguage(lang: String?, country: String?, variant: String?) = onIsLanguageAvailable(lang, null, null)

    override fun onStop() {
        stopped = true
    }

    public override fun onSynthesizeText(request: SynthesisRequest, callback: SynthesisCallback) {
        if (onIsLanguageAvailable(request.language, null, null) < 0) return callback.error()
        // Cleared so that a stop meant for an earlier request does not cut this one.
        stopped = false
        val prefs = PreferenceHelper(this)
        val audio = TtsEngine.tts.generate(request.charSequenceText.toString(), prefs.speakerId, prefs.speed)
        val wav = File(cacheDir, "tts.wav").apply { audio.save(path) }.readBytes()
        // 16-bit samples follow the WAV's 44-byte header
        callback.start(audio.sampleRate, AudioFormat.ENCODING_PCM_16BIT, 1)
        // With a 4096-byte buffer the pieces start at 44, 4140 and 8236, and the last piece takes
        // whatever remains.
        for (i in 44 until wav.size step callback.maxBufferSize) {
            if (stopped) break
            callback.audioAvailable(wav, i, minOf(callback.maxBufferSize, wav.size - i))
        }
        callback.done()
    }
}
