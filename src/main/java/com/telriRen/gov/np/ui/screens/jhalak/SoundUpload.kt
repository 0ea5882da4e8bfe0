/*
 * Runs a full-screen dialog in which a user picks an audio file, trims it, fills in details and
 * publishes it as a sound through JhalakApi. On start, a LaunchedEffect loads the upload status
 * and the category list. The file picker passes its Uri to handleSoundFile, which launches
 * uploadPickedAudio with the dialog's state holders, and that call can fill in draft, file name,
 * trim range, title and progress. While draft is null the screen shows PickStep; once it is set,
 * the trim editor, metadata fields and publish footer appear. publish sends a SoundPublish and
 * either closes with the new Sound or shows a soundUploadError message, and close discards an
 * unpublished draft on the server. readAudio separately reads a content Uri into memory, capped at
 * a byte limit.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import coil.compose.AsyncImage
import com.telriRen.gov.np.core.jhalak.JhalakApi
import com.telriRen.gov.np.core.jhalak.JhalakPlayer
import java.io.ByteArrayOutputStream
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * onClose receives the published Sound, or null on cancel or dismissal. onUse receives an existing
 * sound offered after a duplicate_sound error. All state is remembered here and handed by holder
 * to the top-level helpers so their coroutines can write results back into the UI.
 */
@Composable
fun SoundUploadDialog(onClose: (JhalakApi.Sound?) -> Unit, onUse: (JhalakApi.Sound) -> Unit) {
    // ctx is handed to the file and cover upload helpers, and scope runs their coroutines for as
    // long as this dialog stays in composition.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val uri = LocalUriHandler.current

    // Null until loadSoundUploadStatus fills it. It feeds the limits line, PickStep's blocking
    // rule, the byte and duration limits below and the wording of error messages.
    val status = remember { mutableStateOf<JhalakApi.SoundUploadStatus?>(null) }
    // Empty until loaded. Meanwhile CategoryDropdown shows a single loading row.
    val categories = remember { mutableStateOf<List<JhalakApi.SoundCategory>>(emptyList()) }
    // The uploaded draft. Null keeps the pick step on screen; a value switches the dialog to the
    // trim and metadata form and shows the publish footer.
    val draft = remember { mutableStateOf<JhalakApi.SoundDraft?>(null) }
    val fileName = remember { mutableStateOf("") }
    // Null when no upload is running. PickStep shows a bar instead of the pick button while it is
    // set, and treats values of 0.999 and above as an upload that has finished.
    val progress = remember { mutableStateOf<Float?>(null) }
    // Message for the red error box. It is cleared when a new file is picked and when a publish
    // starts.
    val err = remember { mutableStateOf<String?>(null) }
    // The already existing sound reported by a duplicate_sound error. It is shown only inside the
    // error box, with a button to use it.
    val duplicate = remember { mutableStateOf<JhalakApi.Sound?>(null) }
    // Passed to loadSoundUploadStatus. When true, a notice replaces the pick step.
    val unavailable = remember { mutableStateOf(false) }
    // Trim bounds in milliseconds into the draft. Both start at 0, so the selected duration is 0
    // and publishing stays disabled until they are set to a range of at least minMs, whenever
    // minMs is above zero.
    val trimStart = remember { mutableLongStateOf(0L) }
    val trimEnd = remember { mutableLongStateOf(0L) }
    val title = remember { mutableStateOf("") }
    val titleNe = remember { mutableStateOf("") }
    // Selected category id. Null blocks publishing in both the footer check and publish itself.
    val category = remember { mutableStateOf<String?>(null) }
    // A snapshot list, so MoodChips' adds and removes trigger recomposition. publish sends a copy
    // of it.
    val moods = remember { mutableStateListOf<String>() }
    // URL of the uploaded cover, shown as the preview. coverBusy covers the time an upload is
    // running and disables the cover button.
    val coverUrl = remember { mutableStateOf<String?>(null) }
    val coverBusy = remember { mutableStateOf(false) }

    // "public" or "private"; defaults to public.
    val visibility = remember { mutableStateOf("public") }
    // The creator's declaration that they own or may share the sound; required to publish.
    val rights = remember { mutableStateOf(false) }

    // True while a publish is in flight; keeps the publish button disabled.
    val publishing = remember { mutableStateOf(false) }
    // Set only when a publish succeeds, so close will not discard a draft that is already
    // published.
    val published = remember { mutableStateOf(false) }

    // Runs once per dialog. The two loads are sibling coroutines, so categories do not wait for
    // the status and a failure in one does not hold back the other.
    LaunchedEffect(Unit) {
        launch { loadSoundUploadStatus(status, unavailable) }
        launch { loadSoundCategories(categories) }
    }

    // Limits from the server, with defaults until it loads.
    val maxMs = status.value?.max_duration_ms ?: MAX_DURATION_MS
    val minMs = status.value?.min_duration_ms ?: MIN_DURATION_MS
    val maxBytes = status.value?.max_bytes ?: MB_BYTES

    // OpenDocument hands back a null Uri when the user backs out, and handleSoundFile then does
    // nothing. The current maxBytes and maxMs are passed along so the read and checks use the
    // limits in effect at that moment.
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        handleSoundFile(
            scope, err, duplicate, progress, ctx, maxBytes, fileName, maxMs,
            draft, trimStart, trimEnd, title, status, uri,
        )
    }
    // A cover needs a draft, so picks without one are ignored. coverBusy is set before the
    // coroutine starts so the button disables at once, and a cancelled pick (null Uri) changes
    // nothing.
    val coverPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        val d = draft.value ?: return@rememberLauncherForActivityResult
        if (uri != null) {
            coverBusy.value = true
            scope.launch {
                uploadCover(d, ctx, uri, coverBusy, coverUrl, status, err)
            }
        }
    }

    // Back presses and outside taps are ignored while publishing, so a close cannot cut across an
    // in-flight publish. The properties make the dialog fill the screen edge to edge; the padding
    // below keeps content clear of the system bars.
    Dialog(
        onDismissRequest = { if (!publishing.value) close(scope, onClose, draft, published, null) },
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // imePadding lifts the content, including the publish footer, above the soft keyboard.
        Column(
            Modifier.fillMaxSize().background(Jx.dark)
                .systemBarsPadding().imePadding(),
        ) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // Uses the same guard as dismissal. close is given a null sound, so an unpublished
                // draft is discarded.
                CancelText { if (!publishing.value) close(scope, onClose, draft, published, null) }
                Text(
                    "Upload a sound",
                    color = Jx.onDark,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.weight(1f),
                )
                // Offsets the Cancel button on the left so the weighted title sits near the
                // centre.
                Spacer(Modifier.width(88.dp))
            }

            // weight(1f) gives the scrolling form only the height left over, which keeps the
            // publish footer pinned beneath it.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
                LimitsLine(status.value)

                // The duplicate block is nested in the error box, so it only appears together with
                // a message.
                err.value?.let { msg ->
                    Column(
                        Modifier.fillMaxWidth().padding(vertical = 8.dp)
                            .clip(RoundedCornerShape(10.dp)).background(Jx.live.copy(alpha = 0.16f))
                            .padding(12.dp),
                    ) {
                        Text(msg, color = Color(0xFFFFB4BC), fontSize = 13.5.sp)
                        duplicate.value?.let { ex ->
                            Spacer(Modifier.height(8.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                SoundCover(ex, 40.dp, 8.dp)
                                Spacer(Modifier.width(8.dp))
                                Column(Modifier.weight(1f)) {
                                    Text(
                                        ex.title,
                                        color = Jx.onDark,
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.SemiBold,
                                        maxLines = 1,
                                    )
                                    Text(
                                        ex.creatorLabel,
                                        color = Jx.onDark2,
                                        fontSize = 12.sp,
                                        maxLines = 1,
                                    )
                                }
                            }
                            Spacer(Modifier.height(8.dp))
                            // Discards the now unneeded draft in the background, then hands the
                            // existing sound to onUse. onClose is not called on this path.
                            Button(
                                onClick = {
                                    draft.value?.let { scope.launch { markUsed(it) } }
                                    onUse(ex)
                                },
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = Jx.accent,
                                    contentColor = Color.Black,
                                ),
                            ) { Text("Use the existing sound") }
                        }
                    }
                }

                // Chooses what fills the form area: the unavailable notice, the pick step, or,
                // once a draft exists, the trim and metadata form.
                if (draft.value == null) {
                    if (unavailable.value) {
                        Text(
                            "Sound uploads aren't available yet. Please try again later.",
                            color = Jx.onDark2,
                            fontSize = 14.sp,
                            modifier = Modifier.padding(vertical = 24.dp),
                        )
                    } else {
                        // AUDIO_TYPES is passed as the MIME filter for the system document picker.
                        PickStep(status.value, progress.value, fileName.value) { filePicker.launch(AUDIO_TYPES) }
                    }
                } else {
                    Text(
                        fileName.value.ifBlank { "Your sound" },
                        color = Jx.onDark2,
                        fontSize = 12.5.sp,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                    // draft.value is non-null in this branch. TrimStep reports both ends on every
                    // drag step, and both are written back here.
                    TrimStep(draft.value!!, trimStart.longValue, trimEnd.longValue, minMs, maxMs) { s, en ->
                        trimStart.longValue = s
                        trimEnd.longValue = en
                    }
                    Spacer(Modifier.height(14.dp))

                    // take(80) caps the title at 80 characters as the user types. publish trims it
                    // and caps it again.
                    OutlinedTextField(
                        value = title.value,
                        onValueChange = { title.value = it.take(80) },
                        label = { Text("Sound title") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        colors = darkFieldColors(),
                    )

                    Spacer(Modifier.height(8.dp))
                    // Optional second title. publish sends it as null when it is blank after
                    // trimming.
                    OutlinedTextField(
                        value = titleNe.value,
                        onValueChange = { titleNe.value = it.take(80) },
                        label = { Text("ध्वनीको शीर्षक") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        colors = darkFieldColors(),
                    )

                    Spacer(Modifier.height(10.dp))
                    // Stores the chosen category's id, not its title.
                    CategoryDropdown(categories.value, category.value) { category.value = it }

                    Spacer(Modifier.height(12.dp))
                    // Gets the dialog's own list, so toggling a chip changes the state that
                    // publish reads.
                    MoodChips(moods)

                    Spacer(Modifier.height(12.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            Modifier.size(64.dp).clip(RoundedCornerShape(10.dp)).background(Jx.darkCard),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The spinner is drawn over the preview or the placeholder icon while
                            // an upload runs.
                            if (coverUrl.value != null) {
                                AsyncImage(
                                    model = coverUrl.value,
                                    contentDescription = "Cover",
                                    modifier = Modifier.matchParentSize(),
                                    contentScale = ContentScale.Crop,
                                )
                            } else {
                                Icon(Icons.Filled.Image, contentDescription = null, tint = Jx.onDark2)
                            }
                            if (coverBusy.value) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(22.dp),
                                    color = Jx.accent,
                                    strokeWidth = 2.dp,
                                )
                            }
                        }
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text("Cover image (optional)", color = Jx.onDark, fontSize = 14.sp)
                            Text(
                                "Without one we make a cover from the category.",
                                color = Jx.onDark2,
                                fontSize = 12.sp,
                            )
                        }
                        // Disabled while a cover upload runs, so two uploads cannot overlap.
                        TextButton(
                            onClick = {
                                coverPicker.launch(
                                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                                )
                            },
                            enabled = !coverBusy.value,
                        ) {
                            Text(if (coverUrl.value != null) "Change image" else "Upload image", color = Jx.accent)
                        }
                    }

                    Spacer(Modifier.height(12.dp))
                    Text(
                        "Who can use it",
                        color = Jx.onDark,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The strings "private" and "public" are sent as they are in the publish
                    // request.
                    VisOption(
                        "Only me",
                        "Only you can add it to your videos.",
                        visibility.value == "private",
                        { visibility.value = "private" },
                    )
                    VisOption(
                        "Others can use this sound",
                        "Anyone can add it to their videos. It's credited to your @handle with a link back to your profile.",
                        visibility.value == "public",
                        { visibility.value = "public" },
                    )

                    Spacer(Modifier.height(10.dp))
                    // The whole row toggles the flag, and the checkbox sets it too, so a tap
                    // anywhere on the text works.
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                            .background(Jx.darkCard)
                            .clickable { rights.value = !rights.value }
                            .padding(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Checkbox(
                            checked = rights.value,
                            onCheckedChange = { rights.value = it },
                            colors = CheckboxDefaults.colors(
                                checkedColor = Jx.accent,
                                uncheckedColor = Jx.onDark2,
                                checkmarkColor = Color.Black,
                            ),
                        )
                        Column(Modifier.weight(1f).padding(top = 12.dp)) {
                            Text(
                                "I own this or have the right to share it",
                                color = Jx.onDark,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium,
                            )
                            Text(
                                "No commercial songs, film music or label recordings. Sounds reported for copyright can be taken down.",
                                color = Jx.onDark2,
                                fontSize = 12.sp,
                                lineHeight = 16.sp,
                            )
                            // Opens the policy page through the platform's UriHandler.
                            Text(
                                "Copyright policy",
                                color = Jx.accent,
                                fontSize = 12.5.sp,
                                fontWeight = FontWeight.Medium,
                                modifier = Modifier.padding(top = 4.dp)
                                    .clickable { uri.openUri("https://app.example/legal/copyright") },
                            )
                        }
                    }

                    Spacer(Modifier.height(24.dp))
                }
            }

            // Publish footer, kept outside the scroll area.
            if (draft.value != null) {
                // Selected length in milliseconds. For example, start 2000 and end 14500 give
                // 12500, which passes a 3000 minimum. Only the minimum is checked here; TrimStep's
                // drag clamps keep the length within maxMs.
                val duration = trimEnd.longValue - trimStart.longValue
                // Every condition must hold. The publishing term also keeps the button off for the
                // whole time a request is in flight.
                val canPublish = rights.value &&
                    title.value.isNotBlank() &&
                    category.value != null &&
                    !publishing.value &&
                    duration >= minMs
                Column(
                    Modifier.fillMaxWidth().background(Jx.dark).padding(16.dp),
                ) {
                    // Shows one reason at a time, rights before category. A blank title or a
                    // too-short range disables the button without any hint.
                    if (!rights.value) {
                        Text(
                            "Tick the rights box to publish.",
                            color = Jx.onDark2,
                            fontSize = 12.sp,
                            modifier = Modifier.padding(bottom = 6.dp),
                        )
                    } else if (category.value == null) {
                        Text(
                            "Pick a category to publish.",
                            color = Jx.onDark2,
                            fontSize = 12.sp,
                            modifier = Modifier.padding(bottom = 6.dp),
                        )
                    }
                    // publish sets publishing before it launches, so the button disables on the
                    // first tap and a quick second tap cannot send twice.
                    Button(
                        onClick = {
                            publish(
                                scope, draft, category, err, publishing, duplicate, moods, title, titleNe,
                                visibility, trimStart, trimEnd, rights, onClose, published, status,
                            )
                        },
                        enabled = canPublish,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Jx.accent,
                            contentColor = Color.Black,
                            disabledContainerColor = Jx.darkCard,
                            disabledContentColor = Jx.onDark2,
                        ),
                    ) {
                        if (publishing.value) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(18.dp),
                                    color = Color.Black,
                                    strokeWidth = 2.dp,
                                )
                                Spacer(Modifier.width(10.dp))
                                Text("Publishing…", fontWeight = FontWeight.Bold)
                            }
                        } else {
                            Text("Publish", fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
    }
}

/** Takes the picked audio file: clears an earlier error and duplicate, then reads and uploads it as a draft. */
private fun handleSoundFile(
scope: kotlinx.coroutines.CoroutineScope,
errDelegate: MutableState<String?>,
duplicateDelegate: MutableState<JhalakApi.Sound?>,
progressDelegate: MutableState<Float?>,
ctx: Context,
maxBytes: Long,
fileNameDelegate: MutableState<String>,
maxDurationMs: Long,
draftDelegate: MutableState<JhalakApi.SoundDraft?>,
trimStartDelegate: MutableLongState,
trimEndDelegate: MutableLongState,
titleDelegate: MutableState<String>,
statusDelegate: MutableState<JhalakApi.SoundUploadStatus?>,
uri: Uri?) {
    // A cancelled pick leaves the current error, duplicate and draft untouched.
    if (uri == null) return
    // Cleared before the upload starts, so an old error or duplicate box disappears as soon as a
    // new file is chosen.
    errDelegate.value = null
    duplicateDelegate.value = null
    scope.launch {
        uploadPickedAudio(uri, ctx, scope, maxBytes, maxDurationMs, errDelegate, fileNameDelegate, draftDelegate,
            titleDelegate, trimStartDelegate, trimEndDelegate, progressDelegate, statusDelegate)
    }
}

/**
 * Called only with a null sound from Cancel and dismissal. It discards the draft when one exists
 * and was not published, then reports the sound to onClose.
 */
private fun close(
scope: kotlinx.coroutines.CoroutineScope,
onClose: (JhalakApi.Sound?) -> Unit,
draftState: MutableState<JhalakApi.SoundDraft?>,
publishedState: MutableState<Boolean>,
sound: JhalakApi.Sound?) {
    val draft = draftState.value
    // Closing without a result drops the unpublished draft on the server.
    if (sound == null && draft != null && !publishedState.value) {
        // Runs on a new IO scope rather than the dialog's scope, so leaving composition does not
        // cancel the request. runCatching swallows any failure.
        CoroutineScope(Dispatchers.IO).launch { runCatching { JhalakApi.discardSoundDraft(draft.id) } }
    }
    // Does not wait for the discard request to finish.
    onClose(sound)
}

private fun publish(
scope: kotlinx.coroutines.CoroutineScope,
draftState: MutableState<JhalakApi.SoundDraft?>,
categoryState: MutableState<String?>,
errState: MutableState<String?>,
publishingState: MutableState<Boolean>,
duplicateState: MutableState<JhalakApi.Sound?>,
moods: SnapshotStateList<String>,
titleState: MutableState<String>,
titleNeState: MutableState<String>,
visibilityState: MutableState<String>,
trimStartState: MutableLongState,
trimEndState: MutableLongState,
rightsState: MutableState<Boolean>,
onClose: (JhalakApi.Sound?) -> Unit,
publishedState: MutableState<Boolean>,
statusState: MutableState<JhalakApi.SoundUploadStatus?>) {
    // Without a draft there is nothing to publish.
    val draft = draftState.value ?: return
    // The footer already requires a category. This also covers any other caller by showing a
    // message instead of sending.
    val cat = categoryState.value ?: run {
        errState.value = "Pick a category."
        return
    }
    // Set synchronously, before the coroutine runs, so the button disables and the old error and
    // duplicate clear right away.
    publishingState.value = true
    errState.value = null
    duplicateState.value = null
    scope.launch {
        runCatching {
            // Sends the draft id with the form values: a title trimmed and capped at 80 (for
            // example "  Rain  " becomes "Rain"), the second title or null, the category id, a
            // copy of the moods, the visibility string, both trim bounds in milliseconds and the
            // rights flag.
            JhalakApi.publishSound(
                draft.id,
                JhalakApi.SoundPublish(
                    titleState.value.trim().take(80),
                    titleNeState.value.trim().take(80).ifBlank { null },
                    cat,
                    moods.toList(),
                    visibilityState.value,
                    trimStartState.longValue,
                    trimEndState.longValue,
                    rightsState.value,
                ),
            )
        }.onSuccess { sound ->
            publishedState.value = true
            // published is set first, so a later dismissal will not discard the new sound. onClose
            // is called directly, which skips close's discard step.
            publishingState.value = false
            onClose(sound)
        }.onFailure { e ->
            publishingState.value = false
            // The message uses the current status, so limits in the text match the server's limits
            // when they are known.
            errState.value = soundUploadError(e, statusState.value)
            // A duplicate error also yields the existing sound, which brings up the use-existing
            // block under the message.
            if (e is JhalakApi.JhalakError && e.code == "duplicate_sound") {
                duplicateState.value = JhalakApi.duplicateExisting(e)
            }
        }
    }
}

@Composable
private fun LimitsLine(st: JhalakApi.SoundUploadStatus?) {
    // Shows nothing until the status has loaded.
    st ?: return
    val text = buildString {
        // For example, 3 uploads, a limit of 10, 20971520 bytes, 3000 ms and 600000 ms read "3 of
        // 10 uploads today · up to 20 MB, 3 s to 10 min". Integer division truncates, so 90000 ms
        // shows as 1 min.
        append("${st.uploads_today} of ${st.daily_limit} uploads today · up to ${mb(st.max_bytes)}, ")
        append("${st.min_duration_ms / 1000} s to ${st.max_duration_ms / 60000} min")
        if (st.strikes > 0) append(" · ${st.strikes} copyright strike${if (st.strikes == 1) "" else "s"}")
    }
    Text(text, fontSize = 12.sp, color = Jx.onDark2, modifier = Modifier.padding(top = 4.dp))
    // Shown in addition to the limits. PickStep separately disables the pick button for a
    // suspended account.
    if (st.suspended) {
        Text(
            "Sound uploads are paused on your account after copyright reports.",
            fontSize = 13.sp,
            color = Color(0xFFFFB4BC),
            modifier = Modifier.padding(top = 6.dp),
        )
    }
}

/** The header's Cancel action. */
@Composable
private fun CancelText(onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text("Cancel", color = Jx.onDark) }
}

/** The draft that turned out to duplicate an existing sound is spent: the existing sound is used instead, so the draft is dropped on the server. */
private suspend fun markUsed(draft: JhalakApi.SoundDraft) {
    // A failed discard is ignored, so the dialog still moves on to the existing sound.
    runCatching { JhalakApi.discardSoundDraft(draft.id) }
}

// Pick step of the sound upload screen: the header, the file name and progress
// while uploading, and the button that picks a file.
@Composable
private fun PickStep(
    status: JhalakApi.SoundUploadStatus?,
    progress: Float?,
    fileName: String,
    onPick: () -> Unit,
) {
    // Picking is blocked when the account is suspended or today's count has reached the limit, for
    // example 10 of 10. A status that has not loaded yet does not block.
    val blocked = status != null && (status.suspended || status.uploads_today >= status.daily_limit)
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier.size(72.dp).clip(CircleShape).background(Jx.darkCard),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Filled.AudioFile, null,
                tint = Jx.accent, modifier = Modifier.size(34.dp),
            )
        }
        Spacer(Modifier.height(12.dp))
        Text("Share a sound you made", color = Jx.onDark, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Text(
            "MP3, M4A, AAC, WAV, OGG/Opus or FLAC. You'll trim it next.",
            color = Jx.onDark2, fontSize = 13.sp, textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 4.dp),
        )
        Spacer(Modifier.height(16.dp))

        // While an upload runs, the pick button is replaced by the bar, so a second file cannot be
        // started.
        if (progress != null) {
            Text(
                ("Uploading " + (if (fileName.isNotBlank()) fileName else "")).trim(),
                color = Jx.onDark2, fontSize = 13.sp,
            )
            Spacer(Modifier.height(8.dp))
            // Values at or above 0.999 count as complete, so a fraction that falls just short of 1
            // still switches to the checking state.
            if (progress >= 0.999f) {
                // Upload finished; an indeterminate bar shows while the audio is checked.
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(), color = Jx.accent,
                    trackColor = Jx.darkCard,
                )
                Text(
                    "Checking the audio...", color = Jx.onDark2, fontSize = 12.sp,
                    modifier = Modifier.padding(top = 6.dp),
                )
            } else {
                LinearProgressIndicator(
                    progress = { progress }, modifier = Modifier.fillMaxWidth(),
                    color = Jx.accent, trackColor = Jx.darkCard,
                )
                // The percentage is truncated: 0.456 shows as 45%.
                Text(
                    "${(progress * 100).toInt()}%", color = Jx.onDark2,
                    fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp),
                )
            }
        } else {
            Button(
                onClick = onPick, enabled = !blocked,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Jx.accent, contentColor = Color.Black,
                ),
            ) {
                Text("Choose sound file")
            }
        }
    }
}

/**
 * Trim editor for a sound draft: a draggable start/end range over the clip,
 * plus a play/stop button that previews only the selected range.
 */
@Composable
private fun TrimStep(
    d: JhalakApi.SoundDraft,
    start: Long,
    end: Long,
    minMs: Long,
    maxMs: Long,
    onChange: (Long, Long) -> Unit,
) {
    val context = LocalContext.current
    // Floors the duration at 1 ms, so the position math below never divides by zero for an empty
    // or zero-length draft.
    val dur = d.duration_ms.coerceAtLeast(1L)
    // Keyed on the draft id, so a new draft gets a new player. DisposableEffect(player) then
    // releases the old one, and it also releases the player when this editor leaves composition.
    val player = remember(d.id) {
        JhalakPlayer.create(context, true).apply { repeatMode = Player.REPEAT_MODE_OFF }
    }
    var playing by remember { mutableStateOf(false) }
    // Current playback position while previewing; -1 when stopped.
    var pos by remember { mutableLongStateOf(-1L) }
    DisposableEffect(player) { onDispose { player.release() } }
    // The player is loaded only when the draft has an audio URL.
    LaunchedEffect(d.id) {
        val audioUrl = d.audioUrl
        if (audioUrl != null) {
            player.setMediaItem(MediaItem.fromUri(audioUrl))
            player.prepare()
        }
    }
    // The playback loop is keyed only on playing, so it reads the end handle through this to see
    // its latest value.
    val curEnd by rememberUpdatedState(end)
    // Plays from the start handle and stops once the end handle (or the end of the media) is reached.
    LaunchedEffect(playing) {
        if (!playing) {
            player.pause()
            pos = -1L
            return@LaunchedEffect
        }
        // Playback always starts from the start handle's value when this run of the effect begins.
        player.seekTo(start)
        player.play()
        while (playing) {
            pos = player.currentPosition
            // The loop polls every 50 ms. With an end of 5000 ms, playback stops at the first poll
            // at or past 5000, so it can run up to about one polling interval beyond it. Setting
            // playing to false then runs the effect again, which pauses the player and hides the
            // playhead.
            if (pos >= curEnd || player.playbackState == Player.STATE_ENDED) {
                playing = false
                break
            }
            // Each poll also moves the playhead line, because pos is state read by the Canvas.
            delay(50L)
        }
    }

    Text(
        "Trim",
        color = Jx.onDark,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 10.dp),
    )
    Text(
        "Drag the handles to choose the part to share (${minMs / 1000} s to ${maxMs / 60000} min).",
        color = Jx.onDark2,
        fontSize = 12.sp,
    )

    // The gesture block is keyed on the draft and the limits, not on start and end, so its lambdas
    // read the handles through these to see current values.
    val latestStart by rememberUpdatedState(start)
    val latestEnd by rememberUpdatedState(end)
    // 0 = start handle, 1 = end handle.
    var which by remember { mutableIntStateOf(0) }
    // Holds the unsnapped position as a float, so small drag steps add up instead of each being
    // lost to the 100 ms snap.
    var dragMs by remember { mutableFloatStateOf(0f) }
    Canvas(
        Modifier.fillMaxWidth().height(84.dp).padding(vertical = 8.dp)
            .pointerInput(d.id, minMs, maxMs) {
                // On drag start, the handle nearer the touch is chosen, with ties going to start,
                // and any running preview is stopped. With width 1000 px and a 30000 ms clip, each
                // pixel of drag moves the handle by 30 ms.
                detectDragGestures(
                    onDragStart = { offset ->
                        val startX = latestStart / dur.toFloat() * size.width
                        val endX = latestEnd / dur.toFloat() * size.width
                        // Latch onto whichever handle is closer to the touch.
                        which = if (abs(offset.x - startX) <= abs(offset.x - endX)) 0 else 1
                        dragMs = (if (which == 0) latestStart else latestEnd).toFloat()
                        if (playing) playing = false
                    },
                    onDrag = { change, amount ->
                        change.consume()
                        dragMs += amount.x / size.width * dur
                        // Snap to 100 ms steps within the clip.
                        val ms = (dragMs.toLong() / 100 * 100).coerceIn(0L, dur)
                        if (which == 0) {
                            // The new start keeps the selection between minMs and maxMs long, with
                            // its lower bound floored at 0. For example, with end 20000, min 3000
                            // and max 600000, start is held within 0 to 17000.
                            onChange(
                                ms.coerceIn(
                                    (latestEnd - maxMs).coerceAtLeast(0L),
                                    (latestEnd - minMs).coerceAtLeast(0L),
                                ),
                                latestEnd,
                            )
                        } else {
                            // The new end keeps the same length rule, capped at the clip length.
                            // For example, with start 5000, min 3000, max 600000 and a 30000 ms
                            // clip, end is held within 8000 to 30000.
                            val newEnd = ms.coerceIn(
                                (latestStart + minMs).coerceAtMost(dur),
                                (latestStart + maxMs).coerceAtMost(dur),
                            )
                            onChange(latestStart, newEnd)
                        }
                    },
                )
            },
    ) {
        // Draws a dim full track, a brighter band between the handles and, while previewing, a
        // white playhead line.
        val w = size.width
        val startX = start / dur.toFloat() * w
        val endX = end / dur.toFloat() * w
        drawRect(Color.White.copy(alpha = 0.08f))
        drawRect(
            Color.White.copy(alpha = 0.25f),
            topLeft = Offset(startX, 0f),
            size = Size(endX - startX, size.height),
        )
        if (pos >= 0L) {
            val x = pos / dur.toFloat() * w
            drawLine(Color.White, Offset(x, 0f), Offset(x, size.height), 2f)
        }
    }

    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier.size(40.dp).clip(CircleShape)
                .background(Jx.darkCard)
                .clickable { playing = !playing },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                if (playing) "Stop preview" else "Preview selection",
                tint = Color.White,
            )
        }
        Spacer(Modifier.width(10.dp))
        // Shows start, end, the selected length and the whole clip length, each formatted by
        // fmtDuration.
        Text(
            "${fmtDuration(start)} \u2013 ${fmtDuration(end)}  \u00b7  ${fmtDuration(end - start)} of ${fmtDuration(dur)}",
            color = Jx.onDark2,
            fontSize = 12.5.sp,
        )
    }
}

/**
 * A selector whose label comes from the categories list. A found id shows its title, plus " · "
 * and title_ne when that is non-blank. An id not found in the list, such as one chosen before the
 * list loads, shows the raw id, and no selection shows the placeholder.
 */
@Composable
fun CategoryDropdown(
    categories: List<JhalakApi.SoundCategory>,
    selectedId: String?,
    onSelect: (String) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    val selectedTitle = categories.firstOrNull { it.id == selectedId }
        ?.let { c ->
            "${c.title}${c.title_ne?.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""}"
        } ?: (selectedId ?: "Choose a category")

    Box {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(Jx.darkCard)
                .border(1.dp, Jx.darkLine, RoundedCornerShape(10.dp))
                .clickable { open = true }
                .padding(14.dp),
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Category (required)", color = Jx.onDark2, fontSize = 12.sp)
                Text(selectedTitle, color = Jx.onDark, fontSize = 15.sp)
            }
            Icon(Icons.Filled.ArrowDropDown, null, tint = Jx.onDark2)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // The loading row only closes the menu; it selects nothing.
            if (categories.isEmpty()) {
                DropdownMenuItem(text = { Text("(loading…)") }, onClick = { open = false })
            }
            categories.forEach { c ->
                DropdownMenuItem(
                    text = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                c.title,
                                style = MaterialTheme.typography.bodyMedium,
                                fontWeight = FontWeight.SemiBold,
                            )
                            c.title_ne?.takeIf { it.isNotBlank() }?.let {
                                Spacer(Modifier.size(8.dp))
                                Text(
                                    it,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = Jx.onDark2,
                                )
                            }
                        }
                    },
                    onClick = {
                        onSelect(c.id)
                        open = false
                    },
                )
            }
        }
    }
}

/** Mood tag picker: toggles entries of [moods], allowing at most five selections. */
@Composable
fun MoodChips(moods: MutableList<String>) {
    Text("Moods (up to 5)", color = Jx.onDark, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(6.dp))
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        JhalakApi.SOUND_MOODS.forEach { mood ->
            val selectedMood = mood in moods
            FilterChip(
                selected = selectedMood,
                onClick = {
                    if (selectedMood) moods -= mood
                    else if (moods.size < 5) moods += mood
                },
                label = { Text(mood) },
                enabled = selectedMood || moods.size < 5,
                colors = FilterChipDefaults.filterChipColors(
                    containerColor = Jx.darkCard,
                    labelColor = Jx.onDark,
                    disabledContainerColor = Jx.darkCard,
                    disabledLabelColor = Jx.onDark2.copy(alpha = 0.5f),
                    selectedContainerColor = Jx.accent.copy(alpha = 0.22f),
                    selectedLabelColor = Jx.accent,
                ),
                border = FilterChipDefaults.filterChipBorder(
                    enabled = selectedMood || moods.size < 5,
                    selected = selectedMood,
                    borderColor = Jx.darkLine,
                    selectedBorderColor = Jx.accent,
                ),
            )
        }
    }
}

/**
 * Both the row and the radio call onClick. Which option is selected is decided by the caller.
 */
@Composable
fun VisOption(title: String, body: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        RadioButton(
            selected = selected,
            onClick = onClick,
            colors = RadioButtonDefaults.colors(
                selectedColor = Jx.accent,
                unselectedColor = Jx.onDark2,
            ),
        )
        Column(modifier = Modifier.weight(1f).padding(top = 12.dp)) {
            Text(title, color = Jx.onDark, fontSize = 14.sp)
            Text(body, color = Jx.onDark2, fontSize = 12.sp, lineHeight = 16.sp)
        }
    }
}

/**
 * Defaults used until the status loads: 20 MB (20971520 bytes), 3 s, 10 min (600000 ms) and 10
 * uploads a day. DAILY_LIMIT appears only in error text.
 */
private const val MB_BYTES = 20L * 1024 * 1024
private const val MIN_DURATION_MS = 3_000L
private const val MAX_DURATION_MS = 10 * 60_000L
private const val DAILY_LIMIT = 10

const val GENERIC_SOUND_ERROR = "Something went wrong. Please try again."
/**
 * The same wording the dialog shows inline when uploads are unavailable.
 */
const val SOUND_UPLOADS_UNAVAILABLE = "Sound uploads aren't available yet. Please try again later."

private val AUDIO_TYPES = arrayOf(
    "audio/*", "audio/mpeg", "audio/mp3", "audio/mp4", "audio/x-m4a",
    "audio/m4a", "audio/aac", "audio/aacp", "audio/wav", "audio/x-wav", "audio/wave", "audio/ogg", "audio/opus",
    "application/ogg", "audio/flac", "audio/x-flac", "video/mp4"
)

/**
 * Rounds to whole megabytes with a fixed US locale: 20971520 gives "20 MB".
 */
private fun mb(bytes: Long): String = "%.0f MB".format(Locale.US, bytes / 1_048_576.0)

/**
 * Maps a failure to user text. IllegalArgumentException messages, such as readAudio's, are shown
 * as they are, and any other non-JhalakError gets a connection message. A JhalakError is matched
 * by its code first, then by HTTP status. Limits in the text come from the status when loaded,
 * otherwise from the defaults.
 */
fun soundUploadError(e: Throwable, st: JhalakApi.SoundUploadStatus?): String {
    if (e is IllegalArgumentException) return e.message ?: GENERIC_SOUND_ERROR
    val err = e as? JhalakApi.JhalakError ?: return "Couldn't reach DigiNepal. Check your connection and try again."
    val daily = st?.daily_limit ?: DAILY_LIMIT
    val minS = (st?.min_duration_ms ?: MIN_DURATION_MS) / 1000
    // Integer division: 600000 ms gives 10 min and 3000 ms gives 3 s.
    val maxM = (st?.max_duration_ms ?: MAX_DURATION_MS) / 60_000
    return when (err.code) {
        "rights_required" -> "Confirm that you own this sound or have the right to share it."
        "moderation_blocked" -> "This title can't be posted. Please rephrase it."
        "rate_limited" -> "Too many actions. Wait a moment and try again."
        "unsupported_media" -> "Sound processing isn't available right now. Try again later."
        "file_too_large" -> "That file is larger than ${mb(st?.max_bytes ?: MB_BYTES)}."
        "daily_upload_limit" -> "You've reached $daily sound uploads today. Try again tomorrow."
        "sound_blocked" -> "This audio was removed after a copyright report and can't be uploaded again."
        "upload_suspended" ->
            "Sound uploads are paused on your account after copyright reports. You can still use other sounds."
        "duplicate_sound" -> "This sound is already on DigiNepal."
        "invalid_media" -> "This file isn't a usable sound. It must be audio (not silent), between ${minS} s and ${maxM} min."
        else -> when (err.status) {
            // These statuses are treated as the feature not being offered, and get the same text
            // as the unavailable notice.
            404, 405, 501 -> SOUND_UPLOADS_UNAVAILABLE
            401 -> "Your session expired. Sign in again."
            429 -> "Too many actions. Wait a moment and try again."
            413 -> "That file is larger than ${mb(st?.max_bytes ?: MB_BYTES)}."
            in 500..599 -> "The server had a problem. Try again shortly."
            else -> "Something went wrong. Please try again."
        }
    }
}

// ── File reading ──

internal fun readAudio(ctx: Context, uri: Uri, maxBytes: Long): PickedAudio {
    // Reads the display name and reported size first. The defaults "sound" and -1 remain when the
    // provider gives no row or no value.
    val resolver = ctx.contentResolver
    var name = "sound"
    var size = -1L
    resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
        ?.use { c ->
            if (c.moveToFirst()) {
                c.getString(0)?.let { name = it }
                if (!c.isNull(1)) size = c.getLong(1)
            }
        }
    // Rejects early when the reported size is over the cap. An unknown size (-1) falls through to
    // the byte count below.
    if (size > maxBytes) throw IllegalArgumentException("That file is larger than ${mb(maxBytes)}.")
    // Reads in 64 KiB chunks and throws before writing a chunk that would take the total past
    // maxBytes, so the buffer never holds more than the cap.
    val bytes = resolver.openInputStream(uri)?.use { input ->
        val out = ByteArrayOutputStream()
        val buf = ByteArray(64 * 1024)
        var total = 0L
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            total += n
            if (total > maxBytes) throw IllegalArgumentException("That file is larger than ${mb(maxBytes)}.")
            out.write(buf, 0, n)
        }
        out.toByteArray()
    } ?: throw IllegalArgumentException("Couldn't read that file.")
    val mime = resolver.getType(uri)?.takeIf { it.startsWith("audio/") || it == "application/ogg" }
        ?: "application/octet-stream"
    return PickedAudio(name, mime, bytes)
}
