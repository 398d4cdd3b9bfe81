/*
 * Runs the screen for trying the voice. Stored settings go into the shared TtsEngine. Each button
 * action is a class that delegates a function type to a lambda, so it is built and then invoked.
 * Reading synthesizes on a background thread into one cache WAV, which Save and Share read later;
 * Reset stops playback and re-enables reading.
 */
package com.k2fsa.sherpa.onnx.tts.engine

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.core.content.FileProvider
import com.k2fsa.sherpa.onnx.OfflineTts
import java.io.File
import kotlin.concurrent.thread
import unnamed.PreferenceHelper

val MauChinh = Color(0xFF1565C0)

/**
 * Process-wide state shared by the activity and TtsService; tts is created on first use only.
 */
object TtsEngine {
    // ReadAction reads this plain field, while speedState is the observable copy for Compose;
    // SpeedChangeHandler keeps the two equal.
    var speed = 1.0f
    val speedState = mutableStateOf(1.0f)
    var speakerId by mutableStateOf(0)
    val tts by lazy { OfflineTts() }
}

class MainActivity : ComponentActivity() {
    var player: MediaPlayer? = null

    /**
     * Builds a new File on each call but always with the same path, so every read overwrites the
     * previous recording.
     */
    val wav get() = File(cacheDir, "doc-thu.wav")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = PreferenceHelper(this)
        // Restored before setContent so that the first composition already shows the stored speed
        // and voice.
        SpeedChangeHandler(prefs)(prefs.speed)
        TtsEngine.speakerId = prefs.speakerId
        setContent { MaterialTheme { Scaffold { MainActivityContent(this, prefs)(it) } } }
    }

    @Composable
    fun HangGiong(label: String, sid: Int, prefs: PreferenceHelper) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A click writes both the observable speakerId, which redraws the buttons, and the
            // preferences, which restore the choice after the activity is recreated.
            RadioButton(TtsEngine.speakerId == sid, {
                TtsEngine.speakerId = sid
                prefs.speakerId = sid
            })
            Text(label)
        }
    }
}

internal class SpeedChangeHandler(prefs: PreferenceHelper) : (Float) -> Unit by {
    TtsEngine.speed = it
    TtsEngine.speedState.value = it
    prefs.speed = it
}

internal class ReadAction(
    activity: MainActivity,
    text: MutableState<String>,
    canRead: MutableState<Boolean>,
    canStop: MutableState<Boolean>,
    canSave: MutableState<Boolean>,
    canShare: MutableState<Boolean>
) : () -> Unit by {
    canRead.value = false
    canStop.value = true
    thread {
        TtsEngine.tts.generate(text.value, TtsEngine.speakerId, TtsEngine.speed).save(activity.wav.path)
        canSave.value = true
        canShare.value = true
        // The previous player is released before it is replaced, so only the latest recording
        // holds a player.
        activity.player?.release()
        activity.player = MediaPlayer().apply { setDataSource(activity.wav.path); prepare(); start() }
    }
}

internal class StopAction(activity: MainActivity) : () -> Unit by { activity.player?.stop() }

internal class ResetAction(activity: MainActivity, canRead: MutableState<Boolean>) : () -> Unit by {
    StopAction(activity)()
    canRead.value = true
}

internal class SaveAction(launcher: ActivityResultLauncher<String>) : () -> Unit by { launcher.launch("giong-doc.wav") }

internal class SaveLauncherHandler(activity: MainActivity) : (Uri?) -> Unit by { uri ->
    if (uri != null) activity.contentResolver.openOutputStream(uri)?.use { it.write(activity.wav.readBytes()) }
}

internal class ShareAction(activity: MainActivity, ctx: Context) : () -> Unit by {
    /**
     * The authority must match the app's FileProvider, and the read grant lets the chosen app open
     * the content uri.
     */
    val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", activity.wav)
    val send = Intent(Intent.ACTION_SEND).setType("audio/wav").putExtra(Intent.EXTRA_STREAM, uri)
    ctx.startActivity(Intent.createChooser(send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), null))
}

internal class OpenSettingsAction(activity: MainActivity) : () -> Unit by {
    activity.startActivity(Intent("com.android.settings.TTS_SETTINGS"))
}
