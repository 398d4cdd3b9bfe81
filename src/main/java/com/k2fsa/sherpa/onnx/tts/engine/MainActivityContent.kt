/*
 * Builds the main screen as one composable function object that the activity invokes with the
 * scaffold's padding. It reads and writes the speed through TtsEngine and passes the preference
 * helper to the voice rows and the slider handler. Four remembered flags decide which action
 * buttons are enabled, and ReadAction gets the sample text and all four flags. Each button's
 * onClick is a small action object built on every recomposition. Saving goes through a
 * document-creation launcher whose result is handed to SaveLauncherHandler.
 */
package com.k2fsa.sherpa.onnx.tts.engine

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import unnamed.PreferenceHelper

// Scaffold body of the main screen: voice choice, speed, sample text and actions.
internal class MainActivityContent(
    private val activity: MainActivity,
    private val prefs: PreferenceHelper
) {

    /**
     * Compose calls this like a function, so the activity can pass the instance itself wherever a
     * composable taking PaddingValues is expected.
     */
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        // Applies the scaffold's insets first, so the 16 dp inner padding is added on top of them
        // and content does not sit under the bars.
        Box(modifier = Modifier.padding(paddingValues)) {
            // The whole form scrolls as one column, so the text field and buttons stay reachable
            // on short screens or with a large font.
            Column(
                modifier = Modifier
                    .padding(16.dp)
                    .verticalScroll(rememberScrollState())
            ) {

                Text(
                    "Chọn giọng",
                    color = MauChinh,
                    fontWeight = FontWeight.Bold
                )
                // Both voice rows come from the activity and share the same prefs; they differ
                // only in the label and the integer passed.
                activity.HangGiong(
                    "Nữ",
                    0,
                    prefs
                )
                activity.HangGiong(
                    "Nam",
                    5,
                    prefs
                )

                // The label is formatted with one decimal using the default locale, so 1.0 shows
                // as "1.0", or "1,0" under a locale with a comma separator.
                Text(
                    "Tốc độ đọc: ${String.format("%.1f", TtsEngine.speed)}",
                    Modifier.padding(top = 12.dp),
                    color = MauChinh,
                    fontWeight = FontWeight.Bold
                )
                // The slider is continuous between 0.5 and 2.0, so the handler can receive any
                // float in that range, not just tenths.
                Slider(
                    TtsEngine.speedState.value,
                    SpeedChangeHandler(prefs),
                    Modifier.fillMaxWidth(),
                    valueRange = 0.5f..2.0f
                )

                // Kept with remember rather than rememberSaveable, so edits survive recomposition
                // but go back to the sample sentence when the activity is recreated.
                val text = remember {
                    mutableStateOf(
                        "Xin chào. Đây là giọng đọc tiếng Việt, chạy ngay trên điện thoại, không cần mạng."
                    )
                }
                // canRead starts enabled and canStop, canSave and canShare start disabled, so only
                // the first button in the first row and both "Đặt lại" and "Mở cài đặt" can be
                // pressed at first.
                // ReadAction receives all four flags and ResetAction receives only canRead.
                val canRead = remember { mutableStateOf(true) }
                val canStop = remember { mutableStateOf(false) }
                val canSave = remember { mutableStateOf(false) }
                val canShare = remember { mutableStateOf(false) }

                // LocalContext can only be read inside a composable, so it is captured here for
                // ShareAction, whose onClick runs outside composition.
                val ctx = LocalContext.current
                // The launcher must be registered during composition; the system picker suggests a
                // document of type audio/wav, and its result, a Uri or null on cancel, goes to
                // SaveLauncherHandler.
                val saveLauncher = rememberLauncherForActivityResult(
                    contract = ActivityResultContracts.CreateDocument("audio/wav"),
                    onResult = SaveLauncherHandler(activity)
                )

                // The field is controlled: each edit is written back into text, which is the same
                // state ReadAction reads when pressed.
                OutlinedTextField(
                    text.value,
                    { text.value = it },
                    Modifier
                        .fillMaxWidth()
                        .padding(
                            top = 8.dp,
                            bottom = 8.dp
                        )
                        .heightIn(min = 120.dp),
                    label = { Text("Văn bản") },
                    maxLines = 12
                )

                Row {
                    Button(
                        onClick = ReadAction(activity, text, canRead, canStop, canSave, canShare),
                        Modifier.padding(4.dp),
                        canRead.value,
                        content = { Text("Đọc thử") }
                    )
                    Button(
                        onClick = StopAction(activity),
                        Modifier.padding(4.dp),
                        canStop.value,
                        content = { Text("Dừng") }
                    )
                    // Reset passes no enabled argument, so it is always clickable, whatever state
                    // the flags are in.
                    Button(
                        onClick = ResetAction(activity, canRead),
                        Modifier.padding(4.dp),
                        content = { Text("Đặt lại") }
                    )
                }
                Row {
                    // Enabled only while canSave is true; the launcher is handed over so the click
                    // can open the picker outside composition.
                    Button(
                        onClick = SaveAction(saveLauncher),
                        Modifier.padding(4.dp),
                        canSave.value,
                        content = { Text("Lưu WAV") }
                    )
                    Button(
                        onClick = ShareAction(activity, ctx),
                        Modifier.padding(4.dp),
                        canShare.value,
                        content = { Text("Chia sẻ") }
                    )
                }

                Text(
                    "Dùng cho cả điện thoại",
                    Modifier.padding(top = 20.dp),
                    color = MauChinh,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    "Bấm nút bên dưới, chọn \"Công cụ ưu tiên\" rồi chọn \"Giọng Đọc Việt\". Sau đó các ứng dụng đọc sách, đọc tin, bản đồ và TalkBack sẽ đọc tiếng Việt bằng giọng bạn đã chọn ở trên. Không cần mạng."
                )
                // Like Reset, this button is always enabled and depends on none of the four flags.
                Button(
                    onClick = OpenSettingsAction(activity),
                    Modifier.padding(top = 8.dp),
                    content = { Text("Mở cài đặt") }
                )

                // Shown smaller and in gray below everything else, with bottom padding so it
                // clears the end of the scroll.
                Text(
                    "Giọng đọc dùng mô hình Supertonic 3 của Supertone Inc. (giấy phép OpenRAIL-M) và phần mềm sherpa-onnx (giấy phép Apache 2.0). Không dùng để giả mạo người khác, lừa đảo hay làm điều trái pháp luật.",
                    Modifier.padding(
                        top = 20.dp,
                        bottom = 16.dp
                    ),
                    color = Color.Gray,
                    fontSize = 12.sp
                )
            }
        }
    }
}
