// Stand-in for the sherpa-onnx library and its Vietnamese model, which can't be had here:
// Debian's espeak-ng speaks the text, female below speaker id 5, male from 5 on.
package com.k2fsa.sherpa.onnx

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

// espeak-ng's WAV, with the rate at byte 24
class GeneratedAudio(private val wav: ByteBuffer) {
    val sampleRate = wav.getInt(24)

    /**
     * Always returns true in this stub, whereas sherpa-onnx's save reports whether the file was
     * written.
     */
    fun save(filename: String): Boolean {
        File(filename).writeBytes(wav.putInt(4, wav.limit() - 8).putInt(40, wav.limit() - 44).array())
        return true
    }
}

class OfflineTts {
    fun generate(text: String, sid: Int = 0, speed: Float = 1.0f): GeneratedAudio {
        val p = ProcessBuilder("espeak-ng", "-v", if (sid < 5) "vi+f3" else "vi+m3", "-s", "${(175 * speed).toInt()}", "--stdout").start()
        p.outputStream.use { it.write(text.toByteArray()) }
        return GeneratedAudio(ByteBuffer.wrap(p.inputStream.readBytes()).order(ByteOrder.LITTLE_ENDIAN))
    }
}
