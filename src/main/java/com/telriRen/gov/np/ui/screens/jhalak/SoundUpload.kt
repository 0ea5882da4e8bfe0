package com.telriRen.gov.np.ui.screens.jhalak

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.telriRen.gov.np.core.jhalak.JhalakApi
import kotlinx.coroutines.launch

/**
 * Full-screen upload flow. A dismiss or cancel calls close with a null sound. The duplicate box
 * hands an existing sound to onUse instead.
 */
@Composable
fun SoundUploadDialog(onClose: (JhalakApi.Sound?) -> Unit, onUse: (JhalakApi.Sound) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val uri = LocalUriHandler.current

    // Null until loadStatus returns. Until then the limit values below fall back to their
    // defaults.
    val status = remember { mutableStateOf<JhalakApi.SoundUploadStatus?>(null) }
    val categories = remember { mutableStateOf<List<JhalakApi.SoundCategory>>(emptyList()) }
    val draft = remember { mutableStateOf<JhalakApi.SoundDraft?>(null) }
    val fileName = remember { mutableStateOf("") }
    val progress = remember { mutableStateOf<Float?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    val duplicate = remember { mutableStateOf<JhalakApi.Sound?>(null) }
    // Set by loadStatus. When it is true and there is no draft, the file picker is replaced by a
    // "not available" message.
    val unavailable = remember { mutableStateOf(false) }
    // Trim bounds in milliseconds. Both stay 0 until handleSoundFile fills them, so the publish
    // duration is 0 before a file is loaded.
    val trimStart = remember { mutableLongStateOf(0L) }
    val trimEnd = remember { mutableLongStateOf(0L) }
    val title = remember { mutableStateOf("") }
    val titleNe = remember { mutableStateOf("") }
    val category = remember { mutableStateOf<String?>(null) }
    val moods = remember { mutableStateListOf<String>() }
    val coverUrl = remember { mutableStateOf<String?>(null) }
    val coverBusy = remember { mutableStateOf(false) }

    // "public" or "private"; defaults to public.
    val visibility = remember { mutableStateOf("public") }
    // The creator's declaration that they own or may share the sound; required to publish.
    val rights = remember { mutableStateOf(false) }

    // True while a publish is in flight; keeps the publish button disabled.
    val publishing = remember { mutableStateOf(false) }
    // The same holder is passed to both close and publish, so close can see whether a publish went
    // through.
    val published = remember { mutableStateOf(false) }

    // Runs once when the dialog enters composition. The two loads run side by side, so categories
    // don't wait for the status. Under structured concurrency, an exception escaping either child
    // would cancel the other.
    LaunchedEffect(Unit) {
        launch { loadStatus(status, unavailable) }
        launch { loadCategories(categories) }
    }

    // Limits from the server, with defaults until it loads.
    val maxMs = status.value?.max_duration_ms ?: 600000L
    // 3000 ms is a 3 s minimum, and 600000 ms is a 10 min maximum.
    val minMs = status.value?.min_duration_ms ?: 3000L
    // 20971520 bytes is 20 × 1024 × 1024, i.e. 20 MiB.
    val maxBytes = status.value?.max_bytes ?: 20971520L

    // OpenDocument gives a null uri when the user backs out. That value is passed straight to
    // handleSoundFile, along with the limits read in this composition.
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        handleSoundFile(
            scope, err, duplicate, progress, ctx, maxBytes, fileName, maxMs,
            draft, trimStart, trimEnd, title, status, uri,
        )
    }
    // A cover belongs to a draft, so a picked image is ignored when there is no draft. A null uri
    // (picker cancelled) does nothing.
    val coverPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        val d = draft.value ?: return@rememberLauncherForActivityResult
        if (uri != null) {
            // Set before the coroutine starts, so the upload button is disabled at once and a
            // second pick can't start before the first upload begins.
            coverBusy.value = true
            scope.launch {
                uploadCover(d, ctx, uri, coverBusy, coverUrl, status, err)
            }
        }
    }

    // With both flags off the dialog is edge to edge. The systemBarsPadding and imePadding below
    // keep content clear of the bars and the keyboard.
    Dialog(
        onDismissRequest = { close(scope, onClose, draft, published, null) },
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Column(
            Modifier.fillMaxSize().background(Jx.dark)
                .systemBarsPadding().imePadding(),
        ) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                CancelText { close(scope, onClose, draft, published, null) }
                Text(
                    "Upload a sound",
                    color = Jx.onDark,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(88.dp))
            }

            // Only this middle column scrolls. The header and the publish footer stay fixed.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
                LimitsLine(status.value)

                // The duplicate card appears only inside the error box, so it needs err to be set
                // as well as duplicate.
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
                            // markUsed is launched without waiting. onUse runs right away in the
                            // same click.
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

                // With no draft the user is still picking a file. Once a draft exists, the edit
                // form replaces the picker.
                if (draft.value == null) {
                    if (unavailable.value) {
                        Text(
                            "Sound uploads aren't available yet. Please try again later.",
                            color = Jx.onDark2,
                            fontSize = 14.sp,
                            modifier = Modifier.padding(vertical = 24.dp),
                        )
                    } else {
                        PickStep(status.value, progress.value, fileName.value) { filePicker.launch(AUDIO_TYPES) }
                    }
                } else {
                    Text(
                        fileName.value.ifBlank { "Your sound" },
                        color = Jx.onDark2,
                        fontSize = 12.5.sp,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                    // Not null here: this branch runs only when draft.value was non-null in the
                    // check above. Each edit writes both trim bounds back at once.
                    TrimStep(draft.value!!, trimStart.longValue, trimEnd.longValue, minMs, maxMs) { s, en ->
                        trimStart.longValue = s
                        trimEnd.longValue = en
                    }
                    Spacer(Modifier.height(14.dp))

                    OutlinedTextField(
                        value = title.value,
                        onValueChange = { title.value = it.take(80) },
                        label = { Text("Sound title") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        colors = darkFieldColors(),
                    )

                    Spacer(Modifier.height(8.dp))
                    // The Nepali title is optional and is not part of canPublish.
                    OutlinedTextField(
                        value = titleNe.value,
                        onValueChange = { titleNe.value = it.take(80) },
                        label = { Text("ध्वनीको शीर्षक") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        colors = darkFieldColors(),
                    )

                    Spacer(Modifier.height(10.dp))
                    // A category is required. canPublish stays false while it is null.
                    CategoryDropdown(categories.value, category.value) { category.value = it }

                    Spacer(Modifier.height(12.dp))
                    MoodChips(moods)

                    Spacer(Modifier.height(12.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            Modifier.size(64.dp).clip(RoundedCornerShape(10.dp)).background(Jx.darkCard),
                            contentAlignment = Alignment.Center,
                        ) {
                            // An uploaded cover replaces the placeholder icon. The spinner is
                            // drawn on top of either while an upload runs.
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
                    // These literals must match the values in visibility's initializer, which
                    // defaults to "public".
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
                    // The whole row toggles the flag, not only the checkbox. Tapping the checkbox
                    // itself sets the value it reports.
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
                // Length of the kept clip. For example, start 2000 and end 9500 give 7500 ms,
                // which passes the 3000 ms default minimum.
                val duration = trimEnd.longValue - trimStart.longValue
                // All five conditions must hold. The !publishing term stops a second tap from
                // starting another publish while one is in flight.
                val canPublish = rights.value &&
                    title.value.isNotBlank() &&
                    category.value != null &&
                    !publishing.value &&
                    duration >= minMs
                Column(
                    Modifier.fillMaxWidth().background(Jx.dark).padding(16.dp),
                ) {
                    // Only the first missing condition, rights then category, gets a hint. A blank
                    // title or a too-short clip leaves the button disabled with no text.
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
                    // Passes the state holders, not their values, so publish works with whatever
                    // they hold when it runs.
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
                        // The button stays disabled while publishing, so the spinner shows on the
                        // disabled colours.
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
