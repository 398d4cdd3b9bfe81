/*
 * Drives MainActivity through its labelled buttons under Robolectric. It checks that voice and
 * speed survive recreation, that button states and WAV length follow reads, stops and resets, and
 * that save, share and settings send the right intents. It also calls TtsService directly.
 */
package com.k2fsa.sherpa.onnx.tts.engine

import android.content.Intent
import android.net.Uri
import android.speech.tts.*
import androidx.compose.ui.semantics.SemanticsActions.SetProgress
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.ByteArrayOutputStream
import java.lang.reflect.Proxy
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun press(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    // Reads the text aloud and waits for the audio; returns the WAV's length
    private fun read(): Long {
        val player = rule.activity.player
        // Lets the shadow media player prepare any data source, so ReadAction's prepare and start
        // succeed.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        press("Đọc thử")
        // ReadAction replaces the player only after it saves the WAV, so the change marks the read
        // as done.
        rule.waitUntil(20000) { rule.activity.player != player }
        return rule.activity.wav.length()
    }

    @Test
    fun voiceAndSpeedAreKept() {
        rule.onAllNodes(isSelectable())[1].performClick()
        // Sets the slider's progress to 2, which the recreated screen must then show from
        // preferences.
        rule.onNode(SemanticsMatcher.keyIsDefined(SetProgress)).performSemanticsAction(SetProgress) { it(2f) }
        rule.activityRule.scenario.recreate()
        rule.onAllNodes(isSelectable())[1].assertIsSelected()
        rule.onNodeWithText("Tốc độ đọc: 2.0").assertExists()
    }

    @Test
    fun readStopAndResetFollowTextAndSpeed() {
        listOf("Dừng", "Lưu WAV", "Chia sẻ").forEach { rule.onNodeWithText(it).assertIsNotEnabled() }
        val long = read()
        rule.onNodeWithText("Đọc thử").assertIsNotEnabled()
        press("Dừng")
        assertFalse(rule.activity.player!!.isPlaying)
        press("Đặt lại")
        // Set directly, which skips the preferences; ReadAction uses this field, so the next WAV
        // is faster and shorter.
        TtsEngine.speed = 2f
        val fast = read()
        press("Đặt lại")
        rule.onNode(hasSetTextAction()).performTextReplacement("Xin chào")
        // Shorter text at the same fast speed must give a still shorter WAV.
        assertTrue(fast < long && read() < fast)
    }

    @Test
    fun saveShareAndSettings() {
        read()
        val out = ByteArrayOutputStream()
        val uri = Uri.parse("content://a")
        val shadow = shadowOf(rule.activity)
        shadowOf(rule.activity.contentResolver).registerOutputStream(uri, out)
        // A null result, as from a cancelled picker, writes nothing, so only the second pass,
        // which has a uri, fills the stream; -1 is RESULT_OK.
        for (result in listOf(null, Intent().setData(uri))) {
            press("Lưu WAV")
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, -1, result)
        }
        assertArrayEquals(rule.activity.wav.readBytes(), out.toByteArray())
        press("Chia sẻ")
        val send = shadow.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("content", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.scheme)
        press("Mở cài đặt")
        assertEquals("com.android.settings.TTS_SETTINGS", shadow.nextStartedActivity.action)
    }

    // TtsService's calls on its callback; pieces as sizes
    private fun speak(lang: String): List<Any> {
        val calls = mutableListOf<Any>()
        // Records each method name, or the length argument for audioAvailable; getMaxBufferSize
        // gives 4096 and methods returning int give 0.
        val callback = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SynthesisCallback::class.java)) { _, m, args ->
            if (m.name == "getMaxBufferSize") return@newProxyInstance 4096
            calls += if (m.name == "audioAvailable") args[2] else m.name
            if (m.returnType == Int::class.java) 0 else null
        }
        val request = SynthesisRequest("Xin chào", android.os.Bundle())
        // The request is built without a language, so the private field is set by reflection.
        ReflectionHelpers.setField(request, "mLanguage", lang)
        Robolectric.setupService(TtsService::class.java).onSynthesizeText(request, callback as SynthesisCallback)
        return calls
    }

    @Test
    fun serviceSpeaksVietnameseInPiecesAndRefusesOtherLanguages() {
        val calls = speak("vie")
        // The first two pieces must be full 4096-byte buffers, and the last call must be done.
        assertEquals(listOf("start", 4096, 4096) to "done", calls.take(3) to calls.last())
        // A language other than vie gets only error, with no start.
        assertEquals(listOf("error"), speak("eng"))
    }
}
