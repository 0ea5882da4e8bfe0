/*
 * Renders the right-hand actions of the compose top bar: an attach button with a dropdown for
 * photos, files or the camera, then schedule, discard and send buttons, and finally the router's
 * global icons. The class keeps no state of its own. Each button either flips a shared
 * MutableState flag, launches an activity-result launcher, or hands the whole draft (recipients,
 * subject, body, attachments, draft id and saveLock) to send(). Dialogs and result handling
 * therefore belong to whoever owns those states. While sendingState is true, the schedule and send
 * buttons are disabled.
 */
package com.telriRen.gov.np.mail.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Photo
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

import com.telriRen.gov.np.R
import com.telriRen.gov.np.mail.MailAddr
import com.telriRen.gov.np.ui.components.LocalRouter
import com.telriRen.gov.np.ui.theme.PaperColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/** The top-bar's right-side actions: attach menu, schedule, discard, send, and the global icons. */
internal class MailComposeTopBarActions(
    private val attachMenuState: MutableState<Boolean>,
    private val photoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    private val filePicker: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val context: Context,
    private val cameraPermLauncher: ManagedActivityResultLauncher<String, @JvmSuppressWildcards Boolean>,
    private val cameraLauncher: ManagedActivityResultLauncher<Uri, @JvmSuppressWildcards Boolean>,
    private val cameraUriState: MutableState<Uri?>,
    private val schedulingState: MutableState<Boolean>,
    private val sendingState: MutableState<Boolean>,
    private val confirmDiscardState: MutableState<Boolean>,
    private val to: SnapshotStateList<MailAddr>,
    private val cc: SnapshotStateList<MailAddr>,
    private val bcc: SnapshotStateList<MailAddr>,
    private val scope: CoroutineScope,
    private val pendingInput: SnapshotStateMap<String, String>,
    private val subjectState: MutableState<String>,
    private val confirmNoSubjectState: MutableState<Long>,
    private val atts: SnapshotStateList<PendingAtt>,
    private val saveLock: Mutex,
    private val seed: ComposeSeed,
    private val localKey: String,
    private val bodyState: MutableState<TextFieldValue>,
    private val draftIdState: MutableState<String?>,
    private val closedState: MutableState<Boolean>,
    private val paper: PaperColors,
) : @Composable ((RowScope) -> Unit) {
    /**
     * Implements the composable function type that takes a RowScope, so an instance can be called
     * directly inside an actions slot, as MailComposeTopBarContent does with invoke(this).
     */
    @Composable
    override fun invoke(noun: RowScope) {
        // The row scope is the receiver for this block. The return@with near the end leaves only
        // this block, so the row's content ends early when there is no router.
        with(noun) {
                    // The Box gives the button and its DropdownMenu one parent, so the menu opens
                    // anchored at the attach button.
                    Box {
                        // Clicking only sets the shared flag; the menu reads that flag back below
                        // and opens on the next recomposition.
                        IconButton(onClick = { attachMenuState.value = true }) {
                            Icon(Icons.Outlined.AttachFile, contentDescription = "Attach")
                        }
                        // The delegated read subscribes this composition to attachMenuState, so
                        // any writer of the flag, including the dismiss handler, opens or closes
                        // the menu.
                        val menuOpen by attachMenuState
                        DropdownMenu(
                            expanded = menuOpen,
                            onDismissRequest = { attachMenuState.value = false },
                        ) {
                            // Every item clears the menu flag before launching, so the dropdown is
                            // already closed when the picker or camera returns. ImageOnly keeps
                            // videos out of the photo picker.
                            DropdownMenuItem(
                                text = { Text("Photos") },
                                leadingIcon = { Icon(Icons.Outlined.Photo, null) },
                                onClick = {
                                    attachMenuState.value = false
                                    photoPicker.launch(PickVisualMediaRequest(PickVisualMedia.ImageOnly))
                                },
                            )
                            DropdownMenuItem(
                                text = { Text("File") },
                                leadingIcon = { Icon(Icons.Outlined.AttachFile, null) },
                                onClick = {
                                    attachMenuState.value = false
                                    filePicker.launch(arrayOf("*/*"))
                                },
                            )
                            // With CAMERA already granted, the camera opens at once. Otherwise
                            // only the permission request is made and this click ends without
                            // opening the camera, leaving the outcome to cameraPermLauncher's
                            // callback.
                            DropdownMenuItem(
                                text = { Text("Camera") },
                                leadingIcon = { Icon(Icons.Outlined.PhotoCamera, null) },
                                onClick = {
                                    attachMenuState.value = false
                                    val granted = ContextCompat.checkSelfPermission(
                                        context, Manifest.permission.CAMERA,
                                    ) == PackageManager.PERMISSION_GRANTED
                                    if (granted) {
                                        // runCatching covers both creating the output Uri and
                                        // launching the camera. An exception from either is shown
                                        // in a long Toast with its message instead of leaving the
                                        // click handler.
                                        runCatching {
                                            val uri = cameraUriNoun(context)
                                            // The camera launcher reports only a Boolean, so the
                                            // target Uri is stored before launch for whoever
                                            // handles that result to know which Uri was written.
                                            cameraUriState.value = uri
                                            cameraLauncher.launch(uri)
                                        }.onFailure {
                                            Toast.makeText(
                                                context,
                                                "Couldn't open the camera: " + it.message,
                                                Toast.LENGTH_LONG,
                                            ).show()
                                        }
                                    } else {
                                        cameraPermLauncher.launch(Manifest.permission.CAMERA)
                                    }
                                },
                            )
                        }
                    }
                    // Schedule and send read sendingState.value during composition, so they are
                    // disabled and re-enabled on recomposition whenever that flag changes.
                    IconButton(
                        onClick = { schedulingState.value = true },
                        enabled = !sendingState.value,
                    ) {
                        Icon(
                            Icons.Outlined.Schedule,
                            contentDescription = "Scheduled send",
                        )
                    }
                    // Discard only raises the confirm flag and leaves the discard itself to
                    // whoever shows that confirmation. Unlike schedule and send, it stays enabled
                    // while sending.
                    IconButton(
                        onClick = { confirmDiscardState.value = true },
                    ) {
                        Icon(Icons.Outlined.Delete, contentDescription = "Discard")
                    }
                    // The click hands every piece of draft state and the shared saveLock to send()
                    // and does nothing else. Any guard against an empty subject or a repeated send
                    // lies with send() and the states it is given.
                    IconButton(
                        onClick = {
                            send(
                                to = to,
                                cc = cc,
                                bcc = bcc,
                                scope = scope,
                                sendingState = sendingState,
                                pendingInput = pendingInput,
                                subjectState = subjectState,
                                confirmNoSubjectState = confirmNoSubjectState,
                                atts = atts,
                                saveLock = saveLock,
                                seed = seed,
                                localKey = localKey,
                                bodyState = bodyState,
                                draftIdState = draftIdState,
                                closedState = closedState,
                                null,
                            )
                        },
                        enabled = !sendingState.value,
                    ) {
                        // A drawable resource does not take the Material icon defaults, so it is
                        // tinted with paper.ink and sized to 24dp by hand, matching the default
                        // size of the vector icons beside it.
                        Icon(
                            painter = painterResource(id = R.drawable.ic_send_24),
                            contentDescription = "Send",
                            tint = paper.ink,
                            modifier = Modifier.size(24.dp),
                        )
                    }
                    
                    // Global icons, shown only when a router is provided.
                    val router = LocalRouter.current ?: return@with
                    // Emitted last, so the global icons sit at the end of the row, after send.
                    com.telriRen.gov.np.ui.components.GlobalItems(
                        router,
                        paper.ink,
                        false,
                        true,
                    )
        }
    }
}
