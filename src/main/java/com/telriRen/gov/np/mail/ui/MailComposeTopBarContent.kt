/*
 * Assembles the compose screen's top app bar from three parts. The title is built from seed,
 * statusState and paper, and the navigation icon gets the recipient lists, draft fields, saveLock,
 * dirtyState and statusState. The actions row is a MailComposeTopBarActions built on the spot. The
 * class holds no state of its own: every field is shared state or a launcher from its creator,
 * passed straight through. The title, navigation and actions therefore read and write the same
 * lists, flags and Mutex; for example, a send that sets sendingState is seen by the navigation
 * part as well. The bar's colors come from mailBarColors(paper).
 */
package com.telriRen.gov.np.mail.ui

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.text.input.TextFieldValue

import com.telriRen.gov.np.mail.MailAddr
import com.telriRen.gov.np.ui.theme.PaperColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/** The top app bar: title, navigation icon and the actions row. */
internal class MailComposeTopBarContent(
    private val paper: PaperColors,
    private val seed: ComposeSeed,
    private val statusState: MutableState<String>,
    private val localKey: String,
    private val closedState: MutableState<Boolean>,
    private val sendingState: MutableState<Boolean>,
    private val dirtyState: MutableIntState,
    private val to: SnapshotStateList<MailAddr>,
    private val cc: SnapshotStateList<MailAddr>,
    private val bcc: SnapshotStateList<MailAddr>,
    private val atts: SnapshotStateList<PendingAtt>,
    private val subjectState: MutableState<String>,
    private val bodyState: MutableState<TextFieldValue>,
    private val saveLock: Mutex,
    private val draftIdState: MutableState<String?>,
    private val attachMenuState: MutableState<Boolean>,
    private val photoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    private val filePicker: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val context: Context,
    private val camPerm: ManagedActivityResultLauncher<String, @JvmSuppressWildcards Boolean>,
    private val camera: ManagedActivityResultLauncher<Uri, @JvmSuppressWildcards Boolean>,
    private val cameraUriState: MutableState<Uri?>,
    private val schedulingState: MutableState<Boolean>,
    private val confirmDiscardState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val pendingInput: SnapshotStateMap<String, String>,
    private val confirmNoSubjectState: MutableState<Long>,
) : @Composable (() -> Unit) {
    // TopAppBar is marked experimental in Material 3, so this call needs the opt-in.
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun invoke() {
        // The actions slot gives its lambda a RowScope receiver, which is passed on as this to
        // MailComposeTopBarActions.invoke. That object only stores the references it is given, so
        // building a new one on each recomposition carries nothing across and loses nothing.
        // camPerm and camera are handed over under the names cameraPermLauncher and
        // cameraLauncher.
        TopAppBar(
                    title = {
                        MailComposeTopBarTitle(seed = seed, statusState = statusState, paper = paper)
                    },
                    navigationIcon = {
                        MailComposeTopBarNav(
                            localKey = localKey,
                            closedState = closedState,
                            sendingState = sendingState,
                            dirtyState = dirtyState,
                            to = to,
                            cc = cc,
                            bcc = bcc,
                            atts = atts,
                            seed = seed,
                            subjectState = subjectState,
                            bodyState = bodyState,
                            saveLock = saveLock,
                            draftIdState = draftIdState,
                            statusState = statusState,
                        )
                    },
                    actions = {
                        MailComposeTopBarActions(
                            attachMenuState = attachMenuState,
                            photoPicker = photoPicker,
                            filePicker = filePicker,
                            context = context,
                            cameraPermLauncher = camPerm,
                            cameraLauncher = camera,
                            cameraUriState = cameraUriState,
                            schedulingState = schedulingState,
                            sendingState = sendingState,
                            confirmDiscardState = confirmDiscardState,
                            to = to,
                            cc = cc,
                            bcc = bcc,
                            scope = scope,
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
                            paper = paper,
                        ).invoke(this)
                    },
                    colors = mailBarColors(paper),
                )
    }
}
