/*
 * Draws the capture step for one document or selfie and drives it from photo taking through upload
 * or deletion. The record on file comes from session.docFor, and its derived state picks the chip,
 * the notes and the button labels. Form fields, the pending camera path and the live-camera flag
 * are saved state keyed by kind and ref, while captured bytes, preview and busy flags are plain
 * remembered state. Photos from the camera contract, the photo picker or the live selfie camera
 * all go through accept into acceptCapture. The upload button and the delete confirmation then
 * hand those same state holders to upload and confirmDeleteDoc.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.saveable.rememberSaveable
import java.io.File
import java.io.FileInputStream
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The capture step for one document or selfie: shows what is on file, takes or
 * picks a new photo, uploads it with its number and expiry date, and can delete
 * the document on file.
 */
@Composable
internal fun DocCapturePanel(
    target: DocTarget,
    session: NepGoSession,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
    onBusy: (Boolean) -> Unit = {},
    // Called once the document on file has been deleted.
    onDeleted: () -> Unit = onDone,
    // The flow's step line, handed to the live selfie camera.
    step: String? = null,
    // Whether a document already on file is retaken through a ghost button (in a stepped flow,
    // whose own button moves on).
    stepped: Boolean = false,
    // Whether the icon, title and status heading is drawn.
    showBadge: Boolean = true,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null when nothing is on file, which selects the empty frame and the first-time button
    // labels, and hides the details line and the delete row.
    val doc = session.docFor(target.kind, target.ref)
    // The derived KycState feeds the chip and decides whether the rejected or expired note is
    // shown.
    val state = docState(doc)

    // Keyed by kind and ref, so moving to another target starts an empty field instead of carrying
    // over the previous number, and the text survives activity recreation.
    val numberState = rememberSaveable(target.kind, target.ref) { mutableStateOf("") }
    var number by numberState
    // Seeded from the record, unless that date is already past.
    val lodgedExpiry = remember(doc) {
        // A null or past expiry becomes an empty string. The check is a string comparison against
        // todayIso(), so a date equal to today is kept.
        doc?.expires_on?.takeIf { it >= todayIso() } ?: ""
    }
    // The initial value is used only when nothing is saved for this key, so a later change to doc
    // does not overwrite a date the user already picked.
    val expiryState = rememberSaveable(target.kind, target.ref) { mutableStateOf(lodgedExpiry) }
    var expiry by expiryState
    // Where the camera writes, kept in saved state so it survives recreation.
    val pendingPathState = rememberSaveable(target.kind, target.ref) { mutableStateOf<String?>(null) }
    var pendingPath by pendingPathState
    // Whether the full-screen live selfie camera is showing. It is saved so the overlay comes back
    // after recreation.
    val liveOpenState = rememberSaveable(target.kind, target.ref) { mutableStateOf(false) }
    var liveOpen by liveOpenState

    // Unlike the saved fields above, these holders are plain remember, so the captured bytes and
    // preview are lost on recreation and the panel falls back to its take-photo buttons.
    val capturedState = remember { mutableStateOf<ByteArray?>(null) }
    var captured by capturedState
    val previewState = remember { mutableStateOf<ImageBitmap?>(null) }
    val preview by previewState
    val preparingState = remember { mutableStateOf(false) }
    val preparing by preparingState
    val uploadingState = remember { mutableStateOf(false) }
    val uploading by uploadingState
    val deletingState = remember { mutableStateOf(false) }
    var deleting by deletingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val permissionOffState = remember { mutableStateOf(false) }
    var permissionOff by permissionOffState
    var pickingExpiry by remember { mutableStateOf(false) }
    val confirmingDeleteState = remember { mutableStateOf(false) }
    var confirmingDelete by confirmingDeleteState
    // Only the camera helpers handed launchingState write this. Here it disables the take button
    // and shows its spinner.
    val launchingState = remember { mutableStateOf(false) }
    val launching by launchingState

    // Tell the host whether an upload is running.
    LaunchedEffect(uploading) { onBusy(uploading) }
    // Both values are fixed at first composition, so later changes to pendingPath never reach the
    // purge call below.
    val openedAt = remember { System.currentTimeMillis() }
    // The camera path that was pending when this screen first composed.
    val restoredPath = remember { pendingPath }

    // Runs once on open, off the main thread.
    LaunchedEffect(Unit) {
        // Run on the IO dispatcher because it works on files, once per time the panel enters
        // composition.
        withContext(Dispatchers.IO) { purgeStaleCaptures(context, openedAt, restoredPath) }
    }

    // Where this whole screen lands a photo, however it was taken.
    fun accept(open: () -> java.io.InputStream?, file: File?) =
        acceptCapture(scope, preparingState, errorState, capturedState, previewState, open, file)

    // Runs reportCameraResult in the panel's scope when the camera returns without a usable photo.
    fun reportResult(file: File?) = scope.launch {
        reportCameraResult(file)
    }

    // Remembered per cameraOnly so the launcher keeps one contract: TakeSelfie for camera-only
    // targets, otherwise the system TakePicture contract.
    val cameraContract = remember(target.cameraOnly) {
        if (target.cameraOnly) TakeSelfie() else ActivityResultContracts.TakePicture()
    }
    val camera = rememberLauncherForActivityResult(
        contract = cameraContract,
    ) { ok ->
        val file = pendingPath?.let { File(it) }.also { pendingPath = null }
        if (ok && file != null) accept({ FileInputStream(file) }, file)
        else reportResult(file)
    }

    // On grant this opens the camera with the same holders that takePhoto receives. On denial it
    // sets permissionOff, which shows the settings button, and builds an error whose ending
    // depends on cameraOnly: a camera-only target reads "…Allow it in Settings to take this
    // photo."
    val cameraPermission = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) openCamera(
            target, permissionOffState, errorState, liveOpenState,
            scope, launchingState, camera, context, pendingPathState,
        ) else {
            permissionOff = true
            error = "Camera access is off. Allow it in Settings" +
                if (target.cameraOnly) " to take this photo." else ", or choose a photo from your library."
        }
    }

    // A null uri means the user backed out of the picker, and nothing changes.
    val library = rememberLauncherForActivityResult(contract = ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) accept({ context.contentResolver.openInputStream(uri) }, null)
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The icon tile, optional subtitle, title heading and status chip, skipped when the host
        // draws its own header.
        if (showBadge) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .clip(Ng.shapeSm)
                        .background(Ng.greenTint),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        NgIcons.forDocKind(target.kind), null, modifier = Modifier.size(24.dp),
                        tint = Ng.green,
                    )
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    target.subtitle?.let { Eyebrow(it) }
                    SerifTitle(
                        target.title,
                        modifier = Modifier.semantics { heading() },
                        fontSize = 21.sp,
                    )
                    Spacer(Modifier.height(4.dp))
                    KycChip(state)
                }
            }
        }

        // A non-blank reason gets the advice appended, for example "Blurry" becomes "Blurry.
        // Upload a new photo."; a null or blank reason falls back to the generic text.
        if (doc != null && state == KycState.Rejected) {
            Spacer(Modifier.height(12.dp))
            AttentionNote(
                "Needs attention",
                doc.reject_reason?.takeIf { it.isNotBlank() }
                    ?.let { "$it. Upload a new photo." }
                    ?: "The verification team couldn't accept this photo. Upload a new one.",
            )
        } else if (doc != null && state == KycState.Expired) {
            // Shown only when the record on file is in the expired state; the date is formatted by
            // prettyIso.
            Spacer(Modifier.height(12.dp))
            AttentionNote(
                "Expired",
                "This document expired on ${prettyIso(doc.expires_on)}. Upload the renewed one.",
            )
        }

        Spacer(Modifier.height(14.dp))
        // Selfies get a square frame and documents a 4:3 one; the circle mask, 86% of the frame
        // and clipped round, is passed to kycFrame.
        val photoModifier = Modifier.fillMaxWidth()
            .aspectRatio(if (target.selfie) 1f else 4f / 3f)
            .clip(Ng.shape)
        val circleModifier = Modifier.fillMaxSize(0.86f).clip(CircleShape)

        // Which frame is on screen: preparing, a new capture, the one on file, or none.
        val frame = when {
            preparing -> "prep"
            preview != null -> "new"
            doc != null -> "current"
            else -> "empty"
        }
        // The content lambda ignores the animated key and builds the frame from the current
        // holders.
        AnimatedContent(
            targetState = frame,
            transitionSpec = {
                fadeIn(tween(220)) togetherWith fadeOut(tween(150))
            },
            label = "kyc-frame",
        ) { _ -> kycFrame(photoModifier, target, previewState, circleModifier, doc, session) }

        // The tip picks a selfie text, then one for the "id_selfie" kind, then a general one.
        if (preview != null) {
            Spacer(Modifier.height(8.dp))
            Body(
                if (target.selfie) "Check your whole face is clear and well lit before you upload."
                else if (target.kind == "id_selfie") "Check your face and the ID are both clear before you upload."
                else "Check the photo is sharp and every detail is readable before you upload.",
                fontSize = 12.5.sp,
            )
        }

        // Details of the document on file, hidden while a new capture is shown.
        doc?.let { d ->
            val summary = listOfNotNull(
                d.number_last4?.let { "No. ending $it" },
                d.expires_on?.let { "Expires ${prettyIso(it)}" },
                d.uploaded_at_ms?.takeIf { it > 0L }?.let { "Uploaded ${dayLabel(it)}" },
            ).joinToString("  ·  ")
            if (summary.isNotEmpty() && preview == null) {
                Spacer(Modifier.height(8.dp))
                Body(summary, fontSize = 12.5.sp)
            }
        }

        // One spacer covers either or both fields.
        if (target.wantsNumber || target.wantsExpiry) {
            Spacer(Modifier.height(14.dp))
        }
        if (target.wantsNumber) {
            NgField(
                value = number,
                onValueChange = { number = it.filter { c -> c.isLetterOrDigit() || c == ' ' || c == '-' || c == '/' } },
                label = "Document number",
                supporting = doc?.number_last4?.let { "Re-enter it (on file: ending $it)" }
                    ?: "Required — as printed on the document",
                keyboardType = KeyboardType.Ascii,
                maxLength = 40,
            )
            Spacer(Modifier.height(10.dp))
        }

        if (target.wantsExpiry) {
            // The field only opens the date dialog; the value changes solely through that dialog's
            // onPick.
            DateField(
                label = "Expiry date",
                iso = expiry,
                placeholder = "Required — as printed on the document",
                onClick = { pickingExpiry = true },
            )
        }

        ErrorNote(error)

        // The settings shortcut appears only after a permission denial. runCatching drops any
        // failure to start the settings screen.
        if (permissionOff) {
            Spacer(Modifier.height(8.dp))
            GhostButton(
                "Open settings",
                Modifier.fillMaxWidth(),
                icon = NgIcons.gear,
            ) {
                runCatching {
                    context.startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", context.packageName, null),
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }
            }
        }

        Spacer(Modifier.height(16.dp))

        // With a capture waiting, the panel offers upload and retake; otherwise it offers take,
        // choose and delete.
        if (captured != null) {
            // The number needs at least four characters once trimmed.
            val formOk = (!target.wantsExpiry || expiry.isNotBlank()) &&
                (!target.wantsNumber || number.trim().length >= 4)
            // upload receives the number, expiry and capture holders rather than their current
            // values.
            InkButton(
                if (target.selfie) "Upload selfie" else "Upload photo",
                enabled = formOk,
                busy = uploading,
                color = Ng.green,
                icon = NgIcons.check,
            ) { upload(target, scope, capturedState, numberState, errorState, expiryState, uploadingState, doc, session, onDone, previewState) }
            // Says why the upload button is disabled.
            if (!formOk) {
                Spacer(Modifier.height(6.dp))
                // With both fields missing, this reads "Add the document number and the expiry
                // date to upload."
                val missing = buildList {
                    if (target.wantsNumber && number.trim().length < 4) add("the document number")
                    if (target.wantsExpiry && expiry.isBlank()) add("the expiry date")
                }.joinToString(" and ")
                Body("Add $missing to upload.", fontSize = 12.sp)
            }
            Spacer(Modifier.height(10.dp))
            // Disabled during an upload so the capture being sent is not replaced.
            GhostButton(
                if (target.cameraOnly) "Retake" else "Use a different photo",
                Modifier.fillMaxWidth(),
                enabled = !uploading,
                icon = NgIcons.refresh,
                onClick = RetakeCaptureAction(target, capturedState, previewState, errorState, context, cameraPermission, permissionOffState, liveOpenState, scope, launchingState, camera, pendingPathState),
            )
        } else {
            val takeLabel = when {
                target.selfie && doc != null -> "Retake selfie"
                target.selfie -> "Open front camera"
                doc != null -> "Take a new photo"
                else -> "Take photo"
            }
            // In a stepped flow with a document on file, taking a new photo is the secondary ghost
            // button; otherwise it is the main button. Both call takePhoto with the same arguments
            // and are disabled while a photo is preparing or the camera is launching.
            if (doc != null && stepped) {
                GhostButton(
                    takeLabel,
                    Modifier.fillMaxWidth(),
                    enabled = !preparing && !launching,
                    busy = launching,
                    icon = NgIcons.camera,
                ) {
                    takePhoto(context, cameraPermission, target, permissionOffState, errorState, liveOpenState, scope, launchingState, camera, pendingPathState)
                }
            } else {
                InkButton(
                    takeLabel,
                    null,
                    enabled = !preparing && !launching,
                    busy = launching,
                    icon = NgIcons.camera,
                ) {
                    takePhoto(context, cameraPermission, target, permissionOffState, errorState, liveOpenState, scope, launchingState, camera, pendingPathState)
                }
            }
            // Camera-only targets never offer the library. The error is cleared before the picker
            // opens.
            if (!target.cameraOnly) {
                Spacer(Modifier.height(10.dp))
                GhostButton(
                    "Choose from library",
                    Modifier.fillMaxWidth(),
                    enabled = !preparing,
                    icon = NgIcons.photo,
                ) {
                    error = null
                    library.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                }
            }
            // The delete row appears only when a document is on file and no capture is waiting.
            // Tapping it only opens the confirmation dialog, and it is disabled with a spinner
            // while deleting.
            if (doc != null) {
                Spacer(Modifier.height(6.dp))
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Row(
                        Modifier
                            .clip(Ng.shapeSm)
                            .clickable(enabled = !deleting, onClickLabel = "Delete ${target.title}") {
                                confirmingDelete = true
                            }
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        if (deleting) {
                            CircularProgressIndicator(
                                Modifier.size(14.dp),
                                color = Ng.red,
                                strokeWidth = 2.dp,
                            )
                        } else {
                            Icon(NgIcons.trash, null, Modifier.size(15.dp), tint = Ng.red)
                        }
                        Spacer(Modifier.width(6.dp))
                        Text(
                            "DELETE THIS DOCUMENT",
                            color = Ng.red,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.2.sp,
                        )
                    }
                }
            }
        }

        Spacer(Modifier.height(14.dp))

        // The privacy note is drawn in every state.
        Row(verticalAlignment = Alignment.Top) {
            Icon(NgIcons.lock, null, modifier = Modifier.size(14.dp).padding(top = 1.dp), tint = Ng.muted)
            Spacer(Modifier.width(8.dp))
            Text(
                "Your documents are encrypted and only reviewed by the NepGo verification team. Photos are re-encoded on your phone, which removes location and camera details.",
                color = Ng.muted,
                fontSize = 12.sp,
                lineHeight = 16.sp,
            )
        }
    }

    // Drawn outside the column as an overlay. liveOpen is cleared first, then the file goes
    // through the same accept path as the other sources.
    if (liveOpen) {
        LiveSelfieCamera(
            step,
            onClose = { liveOpen = false },
            onCaptured = { file ->
                liveOpen = false
                accept({ FileInputStream(file) }, file)
            },
        )
    }

    if (pickingExpiry) {
        // The picker is bounded to today through thirty years ahead in nptZone. An unparsable
        // stored value opens the dialog with no date set, and a pick is stored in LocalDate's ISO
        // form.
        val today = LocalDate.now(nptZone)
        val current = expiry.ifBlank { null }?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        NgDateDialog(
            title = "Expiry date",
            date = current,
            min = today,
            max = today.plusYears(30),
            onDismiss = { pickingExpiry = false },
            onPick = { date ->
                expiry = date.toString()
                pickingExpiry = false
            },
        )
    }

    // The dialog is drawn only while a record is on file. confirmDeleteDoc gets the holders and
    // onDeleted, which defaults to onDone.
    if (confirmingDelete) doc?.let { d ->
            ConfirmDialog(
                title = "Delete this document?",
                body = "${target.title} will be removed from NepGo. " +
                    "You'll need to upload it again to stay verified.",
                confirm = "Delete",
                onDismiss = { confirmingDelete = false },
            ) {
                confirmDeleteDoc(scope, confirmingDeleteState, deletingState, errorState, d, session, onDeleted)
            }
    }
}
