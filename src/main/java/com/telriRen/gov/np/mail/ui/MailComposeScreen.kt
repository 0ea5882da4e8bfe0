/*
 * Runs the mail compose screen. Recipients, subject, body and attachments live in remembered
 * Compose state inside MailComposeScreen and are passed by reference to top-level helpers that
 * edit them directly. Every edit goes through touched, which bumps a counter and restarts a
 * two-second debounced save. save writes a local copy through MailPrefs, then the server draft
 * through MailApi, one call at a time under a shared Mutex. send commits any typed addresses,
 * checks recipients and subject, waits for uploads and hands the draft to MailOutbox. close pops
 * the screen first and finishes any pending save in the background.
 */
package com.telriRen.gov.np.mail.ui

import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FormatBold
import androidx.compose.material.icons.filled.FormatItalic
import androidx.compose.material.icons.filled.FormatListBulleted
import androidx.compose.material.icons.filled.FormatUnderlined
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.Connections
import com.telriRen.gov.np.mail.MailAddr
import com.telriRen.gov.np.mail.MailApi
import com.telriRen.gov.np.mail.MailContact
import com.telriRen.gov.np.mail.MailDraft
import com.telriRen.gov.np.mail.MailFiles
import com.telriRen.gov.np.mail.MailHtml
import com.telriRen.gov.np.mail.MailOutbox
import com.telriRen.gov.np.mail.MailParse
import com.telriRen.gov.np.mail.MailPrefs
import com.telriRen.gov.np.mail.OutboxItem
import com.telriRen.gov.np.ui.theme.paper
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.Locale
import java.util.UUID

private val EMAIL_RX = Regex("^[^@\\s<>,;]+@[^@\\s<>,;]+\\.[^@\\s<>,;]+$")

/**
 * All compose state is created once per composition with remember and then shared with the helpers
 * below, which mutate the lists and state holders in place rather than returning new values.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MailComposeScreen(seed: ComposeSeed) {
    val p = paper()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Serialises save calls. send also uses it to read draftId only when no save is mid-flight, so
    // it sees any id that save has just latched.
    val saveMutex = remember { Mutex() }
    // A truly blank compose (no server draft, no quote, untouched signature)
    // persists under the stable key "new" so reopening revives it.
    // Prefilled composes stay per-seed.
    val isBlankStart = seed.draftId == null && seed.draft.isEmpty &&
        seed.quoteHtml == null && seed.body == signatureBody(false)
    // Example: a plain new compose whose body equals the unsigned signature text uses "new", so an
    // unsent message reopens on the next blank compose. A reply keeps seed.key and never touches
    // the "new" slot.
    val localKey = if (isBlankStart) "new" else seed.key
    // Drafts, seeded once from the seed. Blank compose starts with signature.
    val to = remember { seed.draft.to.toMutableStateList() }
    val cc = remember { seed.draft.cc.toMutableStateList() }
    val bcc = remember { seed.draft.bcc.toMutableStateList() }
    val showCc = remember { mutableStateOf(seed.showCc) }
    val subject = remember { mutableStateOf(seed.draft.subject) }
    val body = remember {
        mutableStateOf(TextFieldValue(seed.body, TextRange(0)))
    }
    // Seeded attachments are already uploaded, so each chip carries its att and has no uri. That
    // means a seeded chip can never take the retry path in the attachment row click.
    val atts = remember { seed.draft.attachments.map { PendingAtt(it.id, it.name, it.size, it, null, null) }.toMutableStateList() }
    // Autosave: every edit queues a debounced save; the server draft id
    // latches on the first successful save.
    val draftId = remember { mutableStateOf(seed.draftId) }
    // Controls only whether seed.quoteText is shown below the body. The quote is appended to the
    // draft by current() either way.
    val showQuote = remember { mutableStateOf(false) }
    // Only ever incremented. Its value is the key of the autosave effect, so each edit cancels the
    // pending delay and starts a new one. Zero means nothing has been edited since the screen
    // opened.
    val dirty = remember { mutableIntStateOf(0) }
    val status = remember { mutableStateOf<String?>(null) } // null | Saving | Saved | Saved on this phone | Not saved
    // True from the moment send starts validating until it fails or the screen closes. It disables
    // the Send and Schedule buttons and makes save return early.
    val sending = remember { mutableStateOf(false) }
    // Set by close, and by send after a successful enqueue. Once true, later back, close or send
    // paths do nothing in close.
    val closed = remember { mutableStateOf(false) }
    val confirmDiscard = remember { mutableStateOf(false) }
    // Pending send time while the no-subject warning is up (-1 = send now).
    val confirmNoSubject = remember { mutableStateOf<Long?>(null) }
    // While true, the date and time picker dialog is shown. Both confirm and dismiss clear it.
    val scheduling = remember { mutableStateOf(false) }
    // Expanded state of the attach dropdown. Each menu item resets it before launching its picker.
    val attachMenu = remember { mutableStateOf(false) }

    // Typed-but-uncommitted address text, per field.
    val pendingInput = remember { mutableStateMapOf<String, String>() }

    // Revive the local draft when reopening a fresh compose (see localKey).
    LaunchedEffect(Unit) {
        // Only a blank start can revive. Prefilled composes start from their seed and save under
        // their own key.
        if (!isBlankStart) return@LaunchedEffect
        // loadLocalDraft yields the saved server draft id with the draft, or null when nothing is
        // stored under "new".
        val (id, draft) = MailPrefs.loadLocalDraft("new") ?: return@LaunchedEffect
        if (draft.isEmpty) return@LaunchedEffect
        to.addAll(draft.to); cc.addAll(draft.cc); bcc.addAll(draft.bcc)
        subject.value = draft.subject
        // The caret starts at the beginning of the restored text, matching the seeded body.
        body.value = TextFieldValue(draft.text, TextRange.Zero)
        // Restoring the id means the next save updates the same server draft instead of creating
        // another one.
        draftId.value = id
        draft.attachments.forEach {
            atts.add(PendingAtt(it.id, it.name, it.size, it, null, null))
        }
        // The Cc/Bcc rows are opened whenever the restored draft has any Cc or Bcc address, so
        // those addresses are visible.
        showCc.value = draft.cc.isNotEmpty() || draft.bcc.isNotEmpty()
        MailNav.toast("Restored your unsent message")
    }

    // Debounced autosave: any edit fires a 2 s quiet-period save to Drafts.
    LaunchedEffect(dirty.intValue) {
        // The effect also runs on first composition with 0. Skipping that run keeps merely opening
        // the screen from saving anything.
        if (dirty.intValue == 0) return@LaunchedEffect
        // LaunchedEffect cancels this delay when dirty changes. Example: an edit every second
        // keeps postponing the save, which fires only 2 s after the last edit.
        delay(2000)
        // The Boolean result is ignored here. The outcome shows through status in the top bar.
        save(saveMutex, localKey, sending, to, cc, bcc, seed, atts, subject, body, draftId, status)
    }

    // ── Pickers ────────────────────────────────────────────────────────────
    val pickVisual = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(10)
    ) { uris -> addUris(scope, context, atts, dirty, status, uris) }
    val pickDocs = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris -> addUris(scope, context, atts, dirty, status, uris) }
    // Holds the file uri handed to TakePicture, because its result callback receives only a
    // success flag and needs this to know which file to attach.
    val cameraUri = remember { mutableStateOf<Uri?>(null) }
    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { ok -> if (ok) cameraUri.value?.let { uri -> addUris(scope, context, atts, dirty, status, listOf(uri)) } }
    // When permission is granted the camera launches straight away. A denial only shows a toast.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> if (granted) launchCamera(context, cameraLauncher, cameraUri) else MailNav.toast("Camera permission is needed to take a photo.") }

    // Android back closes the same way as the top-bar Back.
    BackHandler { close(localKey, closed, sending, dirty, to, cc, bcc, atts, seed, subject, body, saveMutex, draftId, status) }

    // The top-bar title shows status; it is blank while status is null, which is the case right
    // after any edit.
    Scaffold(
        containerColor = p.bg,
        topBar = {
            TopAppBar(
                title = { Text(status.value ?: "", color = p.ink3, fontSize = 12.sp, maxLines = 1) },
                navigationIcon = {
                    IconButton({ close(localKey, closed, sending, dirty, to, cc, bcc, atts, seed, subject, body, saveMutex, draftId, status) }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = p.ink2)
                    }
                },
                actions = {
                    Box {
                        // The menu is anchored inside this Box so the dropdown opens next to the
                        // attach icon.
                        IconButton({ attachMenu.value = true }) {
                            Icon(Icons.Filled.AttachFile, "Attach", tint = p.ink2)
                        }
                        DropdownMenu(expanded = attachMenu.value, onDismissRequest = { attachMenu.value = false }) {
                            DropdownMenuItem(
                                text = { Text("Photo") },
                                onClick = {
                                    attachMenu.value = false
                                    pickVisual.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                                },
                            )
                            DropdownMenuItem(
                                text = { Text("File") },
                                onClick = {
                                    attachMenu.value = false
                                    pickDocs.launch(arrayOf("*/*"))
                                },
                            )
                            // The permission is checked first, so the system prompt appears only
                            // when CAMERA has not been granted yet.
                            DropdownMenuItem(
                                text = { Text("Take photo") },
                                onClick = {
                                    attachMenu.value = false
                                    if (context.checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                                        launchCamera(context, cameraLauncher, cameraUri)
                                    else permLauncher.launch(android.Manifest.permission.CAMERA)
                                },
                            )
                        }
                    }
                    IconButton({ scheduling.value = true }, enabled = !sending.value) {
                        Icon(Icons.Filled.Schedule, "Schedule send", tint = p.ink2)
                    }
                    TextButton(
                        onClick = { send(to, cc, bcc, scope, sending, pendingInput, subject, confirmNoSubject, atts, saveMutex, seed, localKey, body, draftId, closed, null) },
                        enabled = !sending.value,
                    ) {
                        // A spinner replaces the label while sending is true. It clears when send
                        // fails, or is never seen again once the screen pops.
                        if (sending.value) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp, color = p.green)
                        else Text("Send", fontWeight = FontWeight.SemiBold)
                    }
                    TextButton({ if (hasContent(to, cc, bcc, atts, seed, subject, body)) confirmDiscard.value = true else close(localKey, closed, sending, dirty, to, cc, bcc, atts, seed, subject, body, saveMutex, draftId, status) }) { Text("Discard", color = p.ink2) }
                },
            )
        },
        bottomBar = {
            // Formatting strip: wraps the selection (or caret) with markers.
            FormatBar(
                onWrap = { marker -> body.value = wrapSelection(body.value, marker); touched(dirty, status) },
                onBullet = { body.value = toggleBullet(body.value); touched(dirty, status) },
            )
        },
    ) { padding ->
        LazyColumn(
            Modifier
                .padding(padding)
                .fillMaxSize(),
            contentPadding = PaddingValues(bottom = 12.dp),
        ) {
            // The To row's trailing slot holds the Cc/Bcc toggle. The Cc and Bcc rows pass their
            // own trailing content instead.
            item {
                RecipientField("To", "to", to, pendingInput, { touched(dirty, status) }) {
                    TextButton({ showCc.value = !showCc.value }) {
                        Text("Cc/Bcc", color = p.ink3, fontSize = 12.sp)
                    }
                }
            }
            // Hiding the rows does not clear cc or bcc. Those addresses stay in state, in saved
            // drafts and in the sent message.
            if (showCc.value) {
                item { RecipientField("Cc", "cc", cc, pendingInput, { touched(dirty, status) }) }
                item { RecipientField("Bcc", "bcc", bcc, pendingInput, { touched(dirty, status) }) {} }
            }
            item {
                // Each subject keystroke marks the draft dirty. A blank subject triggers the
                // confirmation step inside send.
                OutlinedTextField(
                    subject.value,
                    { subject.value = it; touched(dirty, status) },
                    Modifier
                        .padding(horizontal = 8.dp, vertical = 6.dp)
                        .fillMaxWidth(),
                    placeholder = { Text("Subject") },
                    singleLine = true,
                    colors = TextFieldDefaults.colors(focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent, focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent),
                )
                HorizontalDivider(color = p.border)
            }
            // Rows are keyed by att.key, so a chip keeps its identity while upload replaces the
            // entry at its index.
            items(atts, key = { it.key }) { att ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable {
                            // A failed upload retries from its picked file.
                            val uri = att.uri
                            // Only a chip with an error and a picked uri retries. Seeded chips
                            // have no uri, and chips still uploading have no error, so clicking
                            // them does nothing.
                            if (att.error != null && uri != null) upload(scope, context, atts, dirty, status, att.key, uri, true)
                        }
                        .padding(horizontal = 16.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.AttachFile, null, Modifier.size(16.dp), tint = p.ink3)
                    Spacer(Modifier.width(8.dp))
                    Column(Modifier.weight(1f)) {
                        Text(att.name, color = p.ink, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // An error takes precedence. Otherwise "Uploading…" shows until the
                        // uploaded att is set, and a finished chip shows no note.
                        val note = att.error ?: if (att.att == null) "Uploading…" else null
                        if (note != null) Text(note, color = p.ink3, fontSize = 11.sp, maxLines = 1)
                    }
                    // Removing a chip mid-upload is allowed. upload later finds no entry with that
                    // key and drops the result.
                    IconButton({ atts.remove(att); touched(dirty, status) }) {
                        Icon(Icons.Filled.Close, "Remove", tint = p.ink3)
                    }
                }
            }
            item {
                // The body holds plain text with the marker syntax added by FormatBar. current()
                // converts it through MailHtml and appends the quote.
                BasicTextField(
                    value = body.value,
                    onValueChange = { body.value = it; touched(dirty, status) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 260.dp)
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    textStyle = TextStyle(color = p.ink, fontSize = 15.sp, lineHeight = 21.sp),
                    cursorBrush = SolidColor(p.green),
                    decorationBox = { inner ->
                        Box {
                            // The placeholder is drawn under the inner field only while the text
                            // is empty.
                            if (body.value.text.isEmpty()) Text("Write your message…", color = p.ink3, fontSize = 15.sp)
                            inner()
                        }
                    },
                )
            }
            // The quote is read-only and outside the editable body. current() appends
            // seed.quoteHtml and seed.quoteText to every draft.
            if (seed.quoteText != null) item {
                Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
                    TextButton({ showQuote.value = !showQuote.value }) {
                        Text(if (showQuote.value) "Hide quoted text" else "Show quoted text", color = p.ink3, fontSize = 12.sp)
                    }
                    if (showQuote.value) {
                        Text(seed.quoteText ?: "", color = p.ink3, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp))
                    }
                }
            }
        }
    }

    // Schedule-send picker: date + time, then send.
    if (scheduling.value) {
        // The picker defaults to now plus 60 000 ms, one minute ahead. Confirming closes it and
        // sends with the chosen epoch milliseconds.
        DateTimePickerDialog(
            "Schedule send",
            System.currentTimeMillis() + 60_000L, // default: in 1 minute
            { scheduling.value = false },
        ) { whenMs -> scheduling.value = false; send(to, cc, bcc, scope, sending, pendingInput, subject, confirmNoSubject, atts, saveMutex, seed, localKey, body, draftId, closed, whenMs) }
    }

    // Reached from the Discard button only when hasContent is true. Otherwise Discard goes
    // straight through close.
    if (confirmDiscard.value) AlertDialog(
        onDismissRequest = { confirmDiscard.value = false },
        // Discard also deletes the autosaved server draft, so it leaves Drafts too.
        confirmButton = { MailComposeScreenDiscardButton(localKey, confirmDiscard, closed, draftId, p) },
        dismissButton = { TextButton({ confirmDiscard.value = false }) { Text("Keep editing") } },
        title = { Text("Discard this message?") },
        text = { Text("Your message and attachments will be removed.") },
        containerColor = p.surface,
    )

    // The value is the send time that was pending when the warning was raised. -1 stands for send
    // now and is mapped back to null below.
    confirmNoSubject.value?.let { at ->
        AlertDialog(
            onDismissRequest = { confirmNoSubject.value = null },
            confirmButton = {
                TextButton({
                    // Send while the warning is still set, so it isn't raised again.
                    send(to, cc, bcc, scope, sending, pendingInput, subject, confirmNoSubject, atts, saveMutex, seed, localKey, body, draftId, closed, if (at < 0) null else at)
                    // Cleared after the call. send has already checked the value during its
                    // synchronous part, before launching any coroutine.
                    confirmNoSubject.value = null
                }) { Text("Send anyway", color = p.ink2) }
            },
            dismissButton = { TextButton({ confirmNoSubject.value = null }) { Text("Add subject") } },
            title = { Text("Send with no subject?") },
            containerColor = p.surface,
        )
    }
}

/**
 * Body text counts only when it is non-blank and differs from seed.body. An untouched signature or
 * prefilled body alone is therefore not content, while any non-blank subject, any recipient or any
 * attachment is.
 */
private fun hasContent(to: List<MailAddr>, cc: List<MailAddr>, bcc: List<MailAddr>, atts: List<PendingAtt>, seed: ComposeSeed, subject: MutableState<String>, body: MutableState<TextFieldValue>): Boolean =
    to.isNotEmpty() || cc.isNotEmpty() || bcc.isNotEmpty() || subject.value.isNotBlank() || atts.isNotEmpty() ||
        (body.value.text.isNotBlank() && body.value.text != seed.body)

/// Snapshot of the compose state as a draft.
private fun current(to: List<MailAddr>, cc: List<MailAddr>, bcc: List<MailAddr>, seed: ComposeSeed, atts: List<PendingAtt>, subject: MutableState<String>, body: MutableState<TextFieldValue>) =
    MailDraft(
        to.toList(), cc.toList(), bcc.toList(), subject.value,
        MailHtml.composeToHtml(body.value.text) + (seed.quoteHtml ?: ""),
        MailHtml.composeToText(body.value.text) + (seed.quoteText ?: ""),
        atts.mapNotNull { p -> p.att },
        seed.draft.inReplyTo,
    )

/**
 * Local persist, then server save. The server draft id latches from the
 * first successful save.
 */
private suspend fun save(mutex: Mutex, localKey: String, sending: MutableState<Boolean>, to: List<MailAddr>, cc: List<MailAddr>, bcc: List<MailAddr>,
                         seed: ComposeSeed, atts: List<PendingAtt>, subject: MutableState<String>, body: MutableState<TextFieldValue>, draftId: MutableState<String?>, status: MutableState<String?>): Boolean {
    // Saves run one at a time.
    mutex.withLock {
        // Once a send is under way, autosave stops.
        if (sending.value) return false
        // The snapshot is taken inside the lock, so it reflects the state at the moment this save
        // actually runs.
        val draft = current(to, cc, bcc, seed, atts, subject, body)
        // With nothing to save and no server draft yet, nothing is written. Once a server draft
        // exists, even an emptied compose is saved so the server copy follows it.
        if (!hasContent(to, cc, bcc, atts, seed, subject, body) && draftId.value == null) return false
        // Local copy first, so the draft survives without network.
        MailPrefs.saveLocalDraft(localKey, draftId.value, draft.copy(html = MailHtml.composeToHtml(body.value.text), text = body.value.text))
        // The local copy just written stores only the body's own HTML and raw text, without the
        // quote. Reviving via loadLocalDraft puts that text straight back into the body field.
        status.value = "Saving"
        try {
            // NonCancellable lets the server request run to completion even if the calling
            // coroutine is cancelled meanwhile.
            val id = withContext(NonCancellable) { MailApi.saveDraft(draftId.value, draft) }
            // A blank id keeps the previous one. Example: the first save returns "abc", so draftId
            // latches to "abc", and every later save passes "abc" and updates that draft.
            draftId.value = id.takeIf { it.isNotBlank() } ?: draftId.value
            // This second local write records the newly latched server id alongside the draft.
            MailPrefs.saveLocalDraft(localKey, draftId.value, draft.copy(html = MailHtml.composeToHtml(body.value.text), text = body.value.text))
            status.value = "Saved"
            return true
        } catch (e: MailApi.MailError) {
            // A non-zero MailError code shows "Not saved". A zero code, and any other exception
            // below, shows "Saved on this phone", since the local copy was already written.
            status.value = if (e.code != 0) "Not saved" else "Saved on this phone"
        } catch (e: Throwable) {
            status.value = "Saved on this phone"
        }
        // Reached only after a failed server save. The local copy still holds the latest text.
        return false
    }
}

/**
 * Clearing status blanks the top-bar title until the next save reports its result.
 */
private fun touched(dirty: MutableIntState, status: MutableState<String?>) {
    dirty.intValue += 1
    status.value = null
}

/// Close = hide instantly, finish the flush in background. The guard makes
/// close idempotent against the overlapping back/close/send paths.
private fun close(localKey: String, closed: MutableState<Boolean>, sending: MutableState<Boolean>, dirty: MutableIntState, to: List<MailAddr>, cc: List<MailAddr>, bcc: List<MailAddr>, atts: List<PendingAtt>, seed: ComposeSeed, subject: MutableState<String>, body: MutableState<TextFieldValue>, saveMutex: Mutex, draftId: MutableState<String?>, status: MutableState<String?>) {
    // The first call wins. Back, the top-bar Back and Discard can overlap, and repeated calls must
    // not pop twice or save twice.
    if (closed.value) return
    closed.value = true
    // Clear the sending flag so the final save below isn't skipped.
    sending.value = false
    // Pop first — the user sees an instant close even if networking stalls.
    MailNav.pop()
    // A prefilled compose that was opened but never edited has dirty at 0 and skips the save here.
    if (dirty.intValue > 0 && hasContent(to, cc, bcc, atts, seed, subject, body)) {
        // The save is handed to MailNav.background rather than the screen's own scope, which
        // belongs to the composition that was just popped.
        MailNav.background {
            val saved = save(saveMutex, localKey, sending, to, cc, bcc, seed, atts, subject, body, draftId, status)
            MailNav.toast(if (saved) "Saved to Drafts" else "Draft kept on this phone")
        }
        // Returning here keeps the local draft, so a failed server save can still be revived.
        return
    }
    // Nothing substantive: drop the local draft.
    if (!hasContent(to, cc, bcc, atts, seed, subject, body)) {
        // The local draft is cleared only when there is no content. An unedited compose that does
        // have content keeps whatever is stored under its key.
        MailPrefs.clearLocalDraft(localKey)
    }
}

/** Parse the typed-but-uncommitted field text into recipients. Returns false
 *  (leaving the text in place) when an entry isn't a valid address, so send
 *  can hold instead of fire. */
private fun commitPending(map: MutableMap<String, String>, to: MutableList<MailAddr>, cc: MutableList<MailAddr>, bcc: MutableList<MailAddr>): Boolean {
    // A single bad field makes the result false, while valid entries in other fields are still
    // committed. Example: a valid to entry and a bad cc entry commit the to address and return
    // false.
    var ok = true
    // Iterates over a copy because entries are rewritten inside the loop.
    for ((field, raw) in map.toMap()) {
        val trimmed = raw.trim().trim(',', ';')
        if (trimmed.isEmpty()) continue
        val addr = MailParse.parseAddrString(trimmed)
        // An invalid entry is left in the map, so the typed text stays visible for the user to
        // correct.
        if (addr == null || !EMAIL_RX.matches(addr.email)) { ok = false; continue }
        // Any key other than "cc" or "bcc" goes to To.
        val target = when (field) { "cc" -> cc; "bcc" -> bcc; else -> to }
        // Duplicates are matched case-insensitively on the email. A duplicate entry is still
        // cleared from the input.
        if (target.none { it.email.equals(addr.email, true) }) target.add(addr)
        // Setting the entry to "" triggers the effect in RecipientField that clears that field's
        // visible input.
        map[field] = ""
    }
    return ok
}

/**
 * Checks run synchronously in order: re-entry, typed addresses, at least one recipient, then the
 * subject. Only after all of them pass does the launched coroutine wait for uploads and enqueue.
 * scheduledAt is null for an immediate send.
 */
private fun send(to: MutableList<MailAddr>, cc: MutableList<MailAddr>, bcc: MutableList<MailAddr>, scope: CoroutineScope, sending: MutableState<Boolean>, pendingInput: MutableMap<String, String>, subject: MutableState<String>, confirmNoSubject: MutableState<Long?>, atts: MutableList<PendingAtt>, saveMutex: Mutex, seed: ComposeSeed, localKey: String, body: MutableState<TextFieldValue>, draftId: MutableState<String?>, closed: MutableState<Boolean>, scheduledAt: Long?) {
    // Guards against double taps and against the send buttons and dialogs overlapping.
    if (sending.value) return
    sending.value = true
    // An address still sitting in an input is committed first, so it counts toward the recipient
    // check.
    if (!commitPending(pendingInput, to, cc, bcc)) {
        sending.value = false
        MailNav.toast("Check the email address. It doesn't look right.")
        return
    }
    if (to.isEmpty() && cc.isEmpty() && bcc.isEmpty()) {
        sending.value = false
        MailNav.toast("Add at least one recipient.")
        return
    }
    // The first attempt with a blank subject only raises the dialog. "Send anyway" calls again
    // with confirmNoSubject still set, which lets the check pass.
    if (subject.value.isBlank() && confirmNoSubject.value == null) {
        sending.value = false
        // -1 marks an immediate send, because null already means that no warning is showing.
        confirmNoSubject.value = scheduledAt ?: -1L
        return
    }
    // sending stays true throughout, which keeps autosave and the send buttons off while this
    // coroutine runs.
    scope.launch {
        // Wait for in-flight uploads; a failed attachment never ships silently.
        while (atts.any { it.att == null && it.error == null }) delay(150)
        val failed = atts.firstOrNull { it.error != null }
        if (failed != null) {
            sending.value = false
            MailNav.toast("Couldn't upload ${failed.name}. Tap it to try again, or remove it.")
            return@launch
        }
        // Only chips with an uploaded att go into the draft, and by this point every chip has one.
        val d = current(to, cc, bcc, seed, atts, subject, body)
        // Read the server draft id under the save lock.
        val serverDraftId = saveMutex.withLock { draftId.value }
        // This id identifies the outbox item and is passed to trackSend afterwards.
        val id = UUID.randomUUID().toString()
        // The outbox owns the send from here; a rejected enqueue keeps the draft.
        try {
            // The raw body text and the quote parts travel with the draft, along with a flag that
            // says whether any Cc or Bcc address is present.
            MailOutbox.enqueue(
                OutboxItem(
                    id, d, serverDraftId, scheduledAt, 10, System.currentTimeMillis(), 0, "queued", null, 0L,
                    body.value.text,
                    seed.quoteHtml, seed.quoteText,
                    seed.isReply, cc.isNotEmpty() || bcc.isNotEmpty(),
                ),
            )
        } catch (e: Throwable) {
            // The screen stays open with all of its state, so the user can retry. The local draft
            // is untouched.
            sending.value = false
            MailNav.toast("Couldn't send. Your message is kept as a draft.")
            return@launch
        }
        // Set before pop, so a back press arriving now returns early in close and does not save
        // the draft again.
        closed.value = true
        // Every recipient is remembered, and these feed the local suggestions offered in
        // RecipientField.
        MailPrefs.rememberRecipients(to + cc + bcc)
        MailPrefs.clearLocalDraft(localKey)
        MailNav.pop()
        MailNav.trackSend(id, scheduledAt)
    }
}

/**
 * A retry replaces the existing chip that has the same key. A first upload adds a new chip, but
 * only after the size check passes.
 */
private fun upload(scope: CoroutineScope, context: android.content.Context, atts: MutableList<PendingAtt>, dirty: MutableIntState, status: MutableState<String?>, key: String, uri: Uri, retry: Boolean) {
    scope.launch {
        // A null result covers both an unreadable file and one over the size limit, as the toast
        // below says.
        val picked = MailFiles.read(context, uri)
        if (picked == null) {
            // A retry whose file can no longer be read drops its chip.
            if (retry) atts.removeAll { it.key == key }
            MailNav.toast("That file is too large (25 MB max) or can't be read.")
            return@launch
        }
        val size = picked.bytes.size.toLong()
        if (retry) {
            val idx = atts.indexOfFirst { it.key == key }
            // The chip was removed while its file was being read again, so the retry stops here.
            if (idx < 0) return@launch
            // The chip is reset without an error, so it shows "Uploading…" again.
            atts[idx] = PendingAtt(key, picked.name, size, null, null, uri)
        } else {
            // Attachments total at most 25 MB.
            val totalBytes = atts.sumOf { it.size }
            // 26 214 400 bytes is 25 × 1024 × 1024. The sum includes chips still uploading and
            // failed ones. Example: 20 MB already attached plus a 6 MB file totals 27 262 976
            // bytes, so the file is rejected. Retries skip this check.
            if (totalBytes + size > 26_214_400L) {
                MailNav.toast("Attachments can total up to 25 MB.")
                return@launch
            }
            atts.add(PendingAtt(key, picked.name, size, null, null, uri))
        }
        try {
            // Uploads from one pick run concurrently, each in its own coroutine in the screen's
            // scope.
            val out = MailApi.upload(picked.bytes, picked.mime, picked.name)
            val idx = atts.indexOfFirst { it.key == key }
            // The chip takes the server's name and size. If the chip was removed meanwhile, the
            // result is dropped.
            if (idx >= 0) atts[idx] = PendingAtt(key, out.name, out.size, out, null, uri)
            // Marks the draft dirty, so the next autosave includes the new attachment. A failed
            // upload does not mark it.
            touched(dirty, status)
        } catch (e: CancellationException) {
            // Rethrowing keeps a cancelled scope from being recorded as an upload error on the
            // chip.
            throw e
        } catch (e: Throwable) {
            // The exception message becomes the chip's note and the toast text, with a fixed
            // fallback when there is none.
            val message = e.message ?: "Upload failed."
            // Keep the chip with the error and the picked URI so the user can retry.
            val idx = atts.indexOfFirst { it.key == key }
            if (idx >= 0) atts[idx] = PendingAtt(key, picked.name, size, null, message, uri)
            MailNav.toast(message)
        }
    }
}

/**
 * At most 20 uris are taken per pick. Each gets a fresh key, and each upload checks the 25 MB
 * total separately when its own file has been read.
 */
private fun addUris(scope: CoroutineScope, context: android.content.Context, atts: MutableList<PendingAtt>, dirty: MutableIntState, status: MutableState<String?>, uris: List<Uri>) {
    uris.take(20).forEach { uri ->
        val key = UUID.randomUUID().toString()
        upload(scope, context, atts, dirty, status, key, uri, retry = false)
    }
}

/**
 * The target file and its uri are created and stored before launching, so the result callback can
 * attach them. A launch failure shows a toast instead.
 */
private fun launchCamera(context: android.content.Context, launcher: ManagedActivityResultLauncher<Uri, Boolean>, cameraUri: MutableState<Uri?>) {
    val file = MailFiles.newCameraFile(context)
    val uri = MailFiles.uriFor(context, file)
    cameraUri.value = uri
    try { launcher.launch(uri) } catch (e: Throwable) { MailNav.toast("No camera app available.") }
}

/**
 * Padded for the navigation bar and the IME, so the strip sits above the keyboard as the bottom
 * bar. The buttons insert the markers "**", "_" and "++" and toggle a bullet.
 */
@Composable
private fun FormatBar(onWrap: (String) -> Unit, onBullet: () -> Unit) {
    val p = paper()
    Column(
        Modifier
            .background(p.bg)
            .navigationBarsPadding()
            .imePadding(),
    ) {
        HorizontalDivider(color = p.border)
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = { onWrap("**") }) { Icon(Icons.Filled.FormatBold, "Bold", tint = p.ink2) }
            IconButton(onClick = { onWrap("_") }) { Icon(Icons.Filled.FormatItalic, "Italic", tint = p.ink2) }
            IconButton(onClick = { onWrap("++") }) { Icon(Icons.Filled.FormatUnderlined, "Underline", tint = p.ink2) }
            IconButton(onClick = onBullet) { Icon(Icons.Filled.FormatListBulleted, "Bulleted list", tint = p.ink2) }
        }
    }
}

/** Wrap the selected range in marker (toggle off when already wrapped). */
private fun wrapSelection(v: TextFieldValue, marker: String): TextFieldValue {
    // min and max normalise a selection made backwards. An empty selection gives start == end,
    // which is the caret position.
    val start = v.selection.min
    val end = v.selection.max
    val text = v.text
    // Toggling off needs the marker immediately outside the selection on both sides, with both
    // ranges inside the text.
    val already = start >= marker.length && end + marker.length <= text.length &&
        text.substring(start - marker.length, start) == marker &&
        text.substring(end, end + marker.length) == marker
    return if (already) {
        // The end marker is removed first, so the start indices are still valid for the second
        // removal.
        val unwrapped = text.removeRange(end, end + marker.length).removeRange(start - marker.length, start)
        // Example: in "a **bc** d" with "bc" selected (4..6) and marker "**", both sides match,
        // giving "a bc d" with the selection at 2..4.
        TextFieldValue(unwrapped, TextRange(start - marker.length, end - marker.length))
    } else {
        val wrapped = text.substring(0, start) + marker + text.substring(start, end) + marker + text.substring(end)
        // With only a caret, the markers are inserted together and the caret sits between them.
        // Example: a caret at 0 in "" gives "****" with the caret at 2.
        TextFieldValue(wrapped, if (start == end) TextRange(start + marker.length) else TextRange(start + marker.length, end + marker.length))
    }
}

/** Toggle a leading "- " bullet on the caret's line. */
private fun toggleBullet(v: TextFieldValue): TextFieldValue {
    val text = v.text
    val cursor = v.selection.min
    // Searches back from cursor − 1 for a newline. Example: in "ab\ncd" with the cursor at 4, the
    // newline is at 2, so lineStart is 3. With no newline, -1 + 1 gives 0.
    val lineStart = text.lastIndexOf('\n', (cursor - 1).coerceAtLeast(0)).let { if (cursor == 0) 0 else it + 1 }
    return if (text.startsWith("- ", lineStart)) {
        val t = text.removeRange(lineStart, lineStart + 2)
        // The caret moves back by the two removed characters but never before the line start.
        TextFieldValue(t, TextRange((cursor - 2).coerceAtLeast(lineStart)))
    } else {
        val t = text.substring(0, lineStart) + "- " + text.substring(lineStart)
        // The caret shifts by the two inserted characters. Any selection collapses to that caret.
        TextFieldValue(t, TextRange(cursor + 2))
    }
}

/** One recipient line: committed addresses as chips, a text input and contact suggestions. */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
private fun RecipientField(
    label: String,
    field: String,
    list: MutableList<MailAddr>,
    pending: MutableMap<String, String>,
    onChange: () -> Unit,
    trailing: @Composable () -> Unit = {},
) {
    // Takes the same pending map for every field and uses field as the key. input is the visible
    // text, and pending mirrors it so send can commit it.
    val p = paper()
    val input = remember { mutableStateOf("") }
    val focused = remember { mutableStateOf(false) }
    val suggestions = remember { mutableStateOf(emptyList<MailContact>()) }

    // Text committed from outside the field (such as by send) clears the input too.
    LaunchedEffect(pending[field]) {
        // Runs whenever this field's pending entry changes. When commitPending clears it to "",
        // the visible input is cleared to match.
        if (pending[field] == "") input.value = ""
    }

    // Debounced suggestions: server contacts first, then recents and connections.
    LaunchedEffect(input.value, focused.value) {
        val query = input.value.trim()
        // Suggestions show only while the field is focused and holds non-blank text.
        if (!focused.value || query.isEmpty()) {
            suggestions.value = emptyList()
            return@LaunchedEffect
        }
        // Each keystroke restarts the effect, so the lookups run only after 200 ms without typing.
        delay(200)
        // Local candidates are the remembered recipients plus connections with a non-blank handle,
        // each turned into an address built from the handle.
        val local = MailPrefs.recents().map { MailContact(it.name, it.email, "recent") } +
            Connections.contacts.mapNotNull { c ->
                c.handle?.takeIf { it.isNotBlank() }?.let { handle -> MailContact(c.display_name, "$handle@mail.example", "connection") }
            }
        val matches = local.filter { it.email.contains(query, true) || it.name.contains(query, true) }
        // A failed remote lookup yields no remote suggestions. Cancellation is rethrown, because a
        // restart of the effect cancels this run.
        val remote = try { MailApi.contacts(query) } catch (e: CancellationException) { throw e } catch (e: Throwable) { emptyList() }
        // Remote entries come first, so distinctBy keeps the server entry over a local one with
        // the same email. Addresses already in this field are dropped, and at most 6 are shown.
        suggestions.value = (remote + matches)
            .distinctBy { it.email.lowercase(Locale.ROOT) }
            .filter { s -> list.none { it.email.equals(s.email, true) } }
            .take(6)
    }

    Column {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 6.dp, end = 4.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, Modifier.width(40.dp), color = p.ink3, fontSize = 14.sp)
            FlowRow(
                Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Each chip's close icon removes that address and marks the draft dirty.
                for (addr in list) {
                    InputChip(
                        selected = false,
                        onClick = {},
                        label = { Text(addr.name.ifBlank { addr.email }, fontSize = 13.sp, maxLines = 1) },
                        modifier = Modifier.heightIn(max = 32.dp),
                        avatar = { MailAvatar(addr, 20.dp) },
                        trailingIcon = {
                            Icon(
                                Icons.Filled.Close,
                                "Remove",
                                Modifier
                                    .size(16.dp)
                                    .clickable { list.remove(addr); onChange() },
                            )
                        },
                    )
                }
                // A trailing comma, semicolon, space or newline tries to commit the text before
                // it. If that fails, the text is kept, including the separator, with newlines
                // stripped.
                BasicTextField(
                    value = input.value,
                    onValueChange = { v ->
                        // A separator typed after an address commits it.
                        if (v.isNotEmpty() && v.last() in setOf(',', ';', ' ', '\n') &&
                            commitRecipient(list, pending, field, onChange, input, v)
                        ) return@BasicTextField
                        input.value = v.replace("\n", "")
                        pending[field] = input.value
                    },
                    modifier = Modifier
                        .widthIn(min = 120.dp)
                        .padding(vertical = 6.dp)
                        .onFocusChanged { f ->
                            focused.value = f.isFocused
                            // Leaving the field commits the text. An invalid address stays in the
                            // input and in pending, where send checks it again.
                            if (!f.isFocused && input.value.isNotBlank()) {
                                commitRecipient(list, pending, field, onChange, input, input.value)
                            }
                        }
                        .onPreviewKeyEvent { e ->
                            // Backspace on an empty input removes the last chip.
                            if (e.type == KeyEventType.KeyDown && e.key == Key.Backspace && input.value.isEmpty() && list.isNotEmpty()) {
                                // The key event is consumed, so the empty field gets no further
                                // backspace handling.
                                list.removeAt(list.lastIndex)
                                onChange()
                                true
                            } else false
                        },
                    textStyle = TextStyle(color = p.ink, fontSize = 15.sp),
                    keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(onNext = {
                        if (!commitRecipient(list, pending, field, onChange, input, input.value)) {
                            // The text stays in the field so the user can correct it.
                            MailNav.toast("That doesn't look like an email address.")
                        }
                    }),
                    singleLine = true,
                    cursorBrush = SolidColor(p.green),
                )
            }
            // The trailing slot sits after the chips and the input on the same row.
            trailing()
        }
        for (s in suggestions.value) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable {
                        // Picking a suggestion skips adding an email that is already present, but
                        // it still clears the input and the suggestions.
                        if (list.none { it.email.equals(s.email, true) }) list.add(MailAddr(s.name, s.email))
                        input.value = ""
                        pending[field] = ""
                        suggestions.value = emptyList()
                        onChange()
                    }
                    .background(p.surface)
                    .padding(16.dp, 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MailAvatar(MailAddr(s.name, s.email), 30.dp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    if (s.name.isNotBlank()) Text(s.name, color = p.ink, fontSize = 14.sp)
                    Text(s.email, color = p.ink3, fontSize = 12.sp)
                }
                // Marks suggestions that came from connections rather than from recents or the
                // server.
                if (s.source == "connection") {
                    Icon(Icons.Filled.People, "Connection", Modifier.size(16.dp), tint = p.green)
                }
            }
        }
        HorizontalDivider(color = p.border)
    }
}

/** Commit typed text as a recipient. True when committed or nothing to commit. */
private fun commitRecipient(list: MutableList<MailAddr>, pending: MutableMap<String, String>, field: String, onChange: () -> Unit, input: MutableState<String>, raw: String): Boolean {
    val trimmed = raw.trim().trim(',', ';').trim()
    // Empty text counts as success, so onNext and blur on an empty field show no error.
    if (trimmed.isEmpty()) return true
    val addr = MailParse.parseAddrString(trimmed) ?: return false
    if (!EMAIL_RX.matches(addr.email)) return false
    // An address already in the list is not added again, yet the input is still cleared and true
    // is returned.
    if (list.none { it.email.equals(addr.email, true) }) list.add(addr)
    input.value = ""
    pending[field] = ""
    onChange()
    return true
}
