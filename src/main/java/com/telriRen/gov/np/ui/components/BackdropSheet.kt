/*
 * Builds a bottom sheet for choosing what is drawn behind the user, plus a timed notice banner,
 * both driven by the Backdrop object. The sheet reads Backdrop.current to mark the selected tile
 * and calls Backdrop.select when a tile is tapped. A custom photo is picked through the system
 * photo picker, imported on the IO dispatcher, then decoded into a small thumbnail that decides
 * whether the last tile reads "Add photo" or shows the image. BackdropNotice shows Backdrop.notice
 * until five seconds pass or the user taps it, then calls Backdrop.clearNotice.
 */
package com.telriRen.gov.np.ui.components

import android.content.Context
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.media.backdrop.Backdrop
import com.telriRen.gov.np.media.backdrop.BackdropArt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The backdrop picker: a row of tiles, one per backdrop option.
 */
@Composable
fun BackdropSheet(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Keyed on Unit, so init runs once each time the sheet enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { Backdrop.init(context) }
    // Every tile compares itself to this value, so a select call anywhere recomposes the row with
    // the new highlight.
    val current by Backdrop.current.collectAsState()
    val scope = rememberCoroutineScope()

    // The custom-photo thumbnail is decoded off the main thread.
    val customThumb = remember { mutableStateOf<ImageBitmap?>(null) }
    // Holds the text of the last failed import; a new pick clears it.
    val importError = remember { mutableStateOf<String?>(null) }
    // While true, the "Preparing photo" line is shown below the tiles.
    val importing = remember { mutableStateOf(false) }

    // Loads an existing custom photo on first show; if no file exists, the thumbnail stays null
    // and the tile offers "Add photo".
    LaunchedEffect(Unit) { loadCustomThumb(context, customThumb) }

    val pickPhoto = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Set before the coroutine starts so the progress line appears at once, and any earlier
        // error is cleared for the new attempt.
        importing.value = true
        importError.value = null
        scope.launch {
            // The import runs off the main thread.
            val result = withContext(Dispatchers.IO) {
                // runCatching turns any exception from the import into a failed Result, so the
                // coroutine goes on and the message is shown instead.
                runCatching { Backdrop.importCustom(context, uri) }
            }
            // Cleared on both success and failure, before the result is handled.
            importing.value = false
            result
                .onSuccess {
                    // The thumbnail is decoded before select runs, since loadCustomThumb suspends
                    // until it is done, so the tile shows the new photo by the time it becomes
                    // current.
                    loadCustomThumb(context, customThumb)
                    Backdrop.select(context, Backdrop.CUSTOM)
                }
                .onFailure { importError.value = it.message ?: "Couldn't use that photo." }
        }
    }

    // Art thumbnails, built once.
    val artThumbs = remember { BackdropArt.ids.associateWith { BackdropArt.bitmap(it, 90, 160).asImageBitmap() } }

    // skipPartiallyExpanded opens the sheet straight to full height, with no half-open stop.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Color(0xFF15171C),
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp),
        ) {
            Text("Backdrop", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            Text(
                "Blur or replace what's behind you. Processed on this phone only; your photo stays on this device.",
                color = Color.White.copy(alpha = 0.6f),
                fontSize = 12.5.sp,
                modifier = Modifier.padding(top = 4.dp, bottom = 14.dp),
            )

            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The three non-image options pass an empty fill, so their tiles show only the
                // plain tile background and their label.
                BackdropTile(
                    label = Backdrop.OFF.label,
                    selected = current == Backdrop.OFF,
                    onClick = { Backdrop.select(context, Backdrop.OFF) },
                ) { }

                BackdropTile(
                    label = Backdrop.BLUR_LIGHT.label,
                    selected = current == Backdrop.BLUR_LIGHT,
                    onClick = { Backdrop.select(context, Backdrop.BLUR_LIGHT) },
                ) { }

                BackdropTile(
                    label = Backdrop.BLUR_STRONG.label,
                    selected = current == Backdrop.BLUR_STRONG,
                    onClick = { Backdrop.select(context, Backdrop.BLUR_STRONG) },
                ) { }

                for (option in Backdrop.IMAGES) {
                    BackdropTile(
                        label = option.label,
                        selected = current == option,
                        onClick = { Backdrop.select(context, option) },
                    ) {
                        // If an option's id has no entry in the thumbnail map, the tile is left
                        // empty rather than failing.
                        artThumbs[option.id]?.let {
                            Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                        }
                    }
                }

                // Read once per composition; the tile's click handler uses this snapshot to choose
                // between selecting and picking.
                val thumb = customThumb.value
                // Tapping selects the stored photo only when one exists and is not already
                // current. With no photo, or with the photo already selected, the same tap opens
                // the picker, so a second tap on the active custom tile replaces the photo.
                BackdropTile(
                    label = if (thumb != null) Backdrop.CUSTOM.label else "Add photo",
                    selected = current == Backdrop.CUSTOM,
                    onClick = {
                        if (thumb != null && current != Backdrop.CUSTOM) {
                            Backdrop.select(context, Backdrop.CUSTOM)
                        } else {
                            pickPhoto.launch(
                                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                            )
                        }
                    },
                ) {
                    if (thumb != null) {
                        Image(thumb, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    } else {
                        Icon(Icons.Filled.AddPhotoAlternate, null, tint = Color.White)
                    }
                }
            }

            // Change and remove controls for the custom photo.
            if (customThumb.value != null) {
                // Shown only while a thumbnail exists, so these controls disappear as soon as the
                // photo is removed.
                Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    Text(
                        "Change photo",
                        color = Color(0xFF7FC8A0),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.clickable {
                            pickPhoto.launch(
                                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                            )
                        },
                    )
                    Text(
                        "Remove photo",
                        color = Color.White.copy(alpha = 0.6f),
                        fontSize = 13.sp,
                        modifier = Modifier.clickable {
                            Backdrop.deleteCustom(context)
                            // Nulling the thumbnail turns the last tile back into "Add photo" and
                            // hides this row.
                            customThumb.value = null
                        },
                    )
                }
            }

            if (importing.value) {
                Text("Preparing photo", color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp,
                    modifier = Modifier.padding(top = 8.dp))
            }
            // The import error stays on screen until the next pick starts.
            importError.value?.let {
                Text(it, color = Color(0xFFFFB4B4), fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
            }

            Text(
                "If this phone can't keep the video smooth, the backdrop turns itself off.",
                color = Color.White.copy(alpha = 0.45f),
                fontSize = 11.5.sp,
                modifier = Modifier.padding(top = 14.dp),
            )
        }
    }
}

/**
 * Decodes the saved custom photo on the IO dispatcher and writes the result into out. inSampleSize
 * 8 cuts each side to an eighth, so a 4000×3000 photo decodes to about 500×375, enough for a 64×96
 * dp tile. A missing file gives null, and so does a file BitmapFactory cannot decode, which clears
 * the thumbnail.
 */
private suspend fun loadCustomThumb(context: Context, out: MutableState<ImageBitmap?>) {
    val decoded = withContext(Dispatchers.IO) {
        val file = Backdrop.customFile(context)
        if (!file.exists()) return@withContext null
        BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply { inSampleSize = 8 })
            ?.asImageBitmap()
    }
    // Assigned after withContext returns, so the state is written from the caller's coroutine
    // context, not from the IO thread.
    out.value = decoded
}

/**
 * Draws one 64×96 dp rounded tile with its label under it in a 72 dp column. A selected tile gets
 * a 2 dp green border and a fully opaque label; the others get a faint 1 dp border and a 75%
 * label. clickable comes after clip, so the touch ripple stays inside the rounded corners, and
 * onClickLabel passes the label to accessibility services.
 */
@Composable
private fun BackdropTile(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    fill: @Composable BoxScope.() -> Unit,
) {
    Column(
        Modifier.width(72.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier
                .size(width = 64.dp, height = 96.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White.copy(alpha = 0.08f))
                .border(
                    width = if (selected) 2.dp else 1.dp,
                    color = if (selected) Color(0xFF7FC8A0) else Color.White.copy(alpha = 0.12f),
                    shape = RoundedCornerShape(12.dp),
                )
                .clickable(onClickLabel = label, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) { fill() }

        // maxLines = 1 keeps long labels from changing the tile height, which keeps the row
        // aligned.
        Text(
            label,
            color = Color.White.copy(alpha = if (selected) 1f else 0.75f),
            fontSize = 11.5.sp,
            textAlign = TextAlign.Center,
            maxLines = 1,
            modifier = Modifier.padding(top = 5.dp),
        )
    }
}

/**
 * Transient notice from Backdrop, cleared after five seconds or on tap.
 */
@Composable
fun BackdropNotice(modifier: Modifier = Modifier) {
    val notice by Backdrop.notice.collectAsState()
    // When there is no notice, the function returns before drawing anything and before starting
    // the timer.
    val text = notice ?: return
    // Keyed on the text, so a different notice restarts the five-second timer, while recomposing
    // with the same text keeps the running one.
    LaunchedEffect(text) {
        delay(5_000)
        Backdrop.clearNotice()
    }
    // The first padding sets the margin outside the dark background, and the last sets the space
    // inside it, around the text.
    Text(
        text,
        color = Color.White,
        fontSize = 13.sp,
        textAlign = TextAlign.Center,
        modifier = modifier
            .padding(horizontal = 24.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color.Black.copy(alpha = 0.75f))
            .clickable { Backdrop.clearNotice() }
            .padding(12.dp),
    )
}
