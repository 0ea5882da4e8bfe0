/*
 * Renders one chat thread and sends from it. ChatScreen keeps the thread's state in
 * remember(chatId) slots, so switching threads starts every list and flag afresh. Its effects load
 * the thread, hold socket subscriptions and drive scrolling and effects. On each recomposition it
 * merges plain socket bubbles with the secure NC2 conversation into one time-sorted ChatMsg list,
 * which buildChatList turns into rows for ChatScreenContent. Sends and reactions update local
 * state first: a new id goes into optimisticIds and its bubble shows as Sending while the id stays
 * there. sendPicture and applyReaction send over the socket or NC2, chosen by send mode or by the
 * message.
 */
package com.telriRen.gov.np.ui.screens

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import com.telriRen.gov.np.ui.screens.map.locationGranted
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.ChatSafety
import com.telriRen.gov.np.ui.chat.ChatMsg
import com.telriRen.gov.np.ui.chat.HiddenMessages
import com.telriRen.gov.np.ui.chat.LocalChatColors
import com.telriRen.gov.np.ui.chat.withTheme
import com.telriRen.gov.np.ui.chat.MsgStatus
import com.telriRen.gov.np.ui.chat.ReactionLogic
import com.telriRen.gov.np.ui.chat.ReplyDraft
import com.telriRen.gov.np.ui.chat.ReportContentSheet
import com.telriRen.gov.np.ui.chat.ReportTarget
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.ui.components.VoiceRecorderSheet
import com.telriRen.gov.np.ui.chat.RowCallbacks
import com.telriRen.gov.np.ui.chat.buildChatList
import com.telriRen.gov.np.ui.chat.rememberChatColors
import com.telriRen.gov.np.ui.effects.ScreenEffect
import com.telriRen.gov.np.ui.effects.animatorScale
import com.telriRen.gov.np.ui.components.isUnsupportedEnvelope
import com.telriRen.gov.np.ui.components.parseVoiceAttach
import com.telriRen.gov.np.ui.effects.decodeFx
import com.telriRen.gov.np.ui.effects.detectEffect
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.ChatRowModel
import com.telriRen.gov.np.core.ChatWire
import com.telriRen.gov.np.core.Connections
import com.telriRen.gov.np.core.Realtime
import com.telriRen.gov.np.core.nc2app.Nc2
import com.telriRen.gov.np.core.nc2app.Nc2Msg
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID

/**
 * Re-encodes a captured picture as JPEG and sends it using the current SendMode:
 * Secure → NC2 media message; Legacy → vault-upload, then post a vault link
 * in the conversation; Blocked → no-op.
 */
private suspend fun sendPicture(
    ctx: Context,
    uri: Uri,
    target: ChatRowModel,
    optimisticIds: MutableSet<String>,
    bubbles: SnapshotStateList<UiBubble>,
    me: String,
) {
    // Any failure, including a failed upload or send, is reported to the user, and the file delete below
    // still runs.
    try {
        // A missing stream returns early with no notice to the user, but the finally block still
        // deletes the captured file.
        val raw = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return
        // Bytes that don't decode as an image also return quietly; the file is still deleted.
        val bmp = BitmapFactory.decodeByteArray(raw, 0, raw.size) ?: return
        val out = ByteArrayOutputStream()
        // Re-encoding at quality 85 means every photo goes out as JPEG, whatever the camera wrote.
        // The decoded bitmap also supplies the width and height passed to the secure send.
        bmp.compress(Bitmap.CompressFormat.JPEG, 85, out)
        val jpeg = out.toByteArray()
        when (sendMode()) {
            SendMode.Secure -> Nc2.sendMedia(target.peerId, jpeg, "image/jpeg", "photo.jpg", bmp.width.toLong(), bmp.height.toLong())
            SendMode.Legacy -> {
                // The name uses whole seconds, so 1700000000123 ms gives photo-1700000000.jpg.
                val name = "photo-${System.currentTimeMillis() / 1000}.jpg"
                val up = Api.vaultUpload(jpeg, name, "image/jpeg")
                // The message body is just this text with the vault upload id, sent like any plain
                // message.
                val text = "📎 Photo: diginpl://vault/${up.id}"
                val id = UUID.randomUUID().toString()
                // The id is registered before sending, so the bubble added below maps to
                // MsgStatus.Sending in ChatScreen for as long as the id stays in this set.
                optimisticIds.add(id)
                Realtime.send(target.peerId, text, emptyList(), false, id)
                // The bubble is appended under the same id as the sent message, so the photo link
                // appears in the thread at once.
                bubbles.add(UiBubble(id, text, false, false, "✓ sent", from = me))
            }
            // Nothing is sent in this mode, but the finally block still removes the file.
            SendMode.Blocked -> { /* locked */ }
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that leaving the screen ends the send without showing
        // "Couldn't send photo".
        throw e
    } catch (e: Throwable) {
        Connections.notify("Couldn't send photo")
    } finally {
        // Delete the captured picture file once it has been handled.
        try { ctx.contentResolver.delete(uri, null, null) } catch (e: Throwable) {}
    }
}

/**
 * The chat thread screen (router.activeChatId): owns the thread's state, loads it with [loadChat],
 * keeps it live over the socket and draws [ChatScreenContent] with its sheets.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(router: Router) {
    // The chat id is read from the router on each composition, and every remember(chatId) slot
    // below resets when it changes.
    val chatId = router.activeChatId
    val me = router.userId
    val ctx = LocalContext.current
    val view = LocalView.current
    val density = LocalDensity.current
    val keyboard = LocalSoftwareKeyboardController.current
    val clipboard = LocalClipboardManager.current
    val appColors = rememberChatColors()
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val focus = remember { FocusRequester() }
    // Keying by chatId keeps one thread's bubbles out of the next thread.
    val bubbles = remember(chatId) { mutableStateListOf<UiBubble>() }
    // Ids of plain sends still in flight. This is a plain set rather than snapshot state, so
    // changing it doesn't by itself recompose the screen.
    val optimisticIds = remember(chatId) { mutableSetOf<String>() }
    val directory = remember(chatId) { mutableStateOf<List<ChatRowModel>>(emptyList()) }
    val gatedName = remember(chatId) { mutableStateOf("") }
    val handle = remember(chatId) { mutableStateOf<String?>(null) }
    val notConnected = remember(chatId) { mutableStateOf(false) }
    val meta = remember(chatId) { mutableStateOf<ChatRowModel?>(null) }
    // Epoch milliseconds until which the peer counts as typing; 0 means not typing.
    val peerTypingUntil = remember(chatId) { mutableLongStateOf(0L) }
    val showDetails = remember(chatId) { mutableStateOf(false) }
    val searchQuery = remember(chatId) { mutableStateOf("") }
    val searchOpen = remember(chatId) { mutableStateOf(false) }
    val searchIdx = remember(chatId) { mutableIntStateOf(0) }
    val highlightKey = remember(chatId) { mutableStateOf<String?>(null) }
    val safetySheet = remember(chatId) { mutableStateOf<String?>(null) }
    val composerError = remember(chatId) { mutableStateOf<String?>(null) }
    val lastTypingSent = remember(chatId) { mutableLongStateOf(0L) }
    val replyDraft = remember(chatId) { mutableStateOf<ReplyDraft?>(null) }
    val urgentArmed = remember(chatId) { mutableStateOf(false) }
    val draft = remember(chatId) { mutableStateOf("") }
    val showFxSheet = remember(chatId) { mutableStateOf(false) }
    val showAttachSheet = remember(chatId) { mutableStateOf(false) }
    val showVoiceRecorder = remember(chatId) { mutableStateOf(false) }
    // The long-pressed message with its on-screen bounds, used to place the action menu.
    val actionTarget = remember(chatId) { mutableStateOf<Pair<ChatMsg, Rect>?>(null) }
    val actionExpanded = remember(chatId) { mutableStateOf(false) }
    val forwardFor = remember(chatId) { mutableStateOf<ChatMsg?>(null) }
    val infoFor = remember(chatId) { mutableStateOf<ChatMsg?>(null) }
    // Locally hidden message keys are loaded once per thread, and both plain and secure rows below
    // skip them.
    val hidden = remember(chatId) { mutableStateOf(HiddenMessages.load(ctx, chatId)) }
    val unsendFor = remember(chatId) { mutableStateOf<ChatMsg?>(null) }
    val reportMsg = remember(chatId) { mutableStateOf<ChatMsg?>(null) }
    val screenFx = remember(chatId) { mutableStateOf<Pair<ScreenEffect, String>?>(null) }
    val unreadBelow = remember(chatId) { mutableIntStateOf(0) }
    val reactionsFor = remember(chatId) { mutableStateOf<String?>(null) }
    val reactionsTab = remember(chatId) { mutableStateOf<String?>(null) }
    // Shared by processNewMessages and ChatScreenContent.
    val freshSigs = remember(chatId) { mutableStateListOf<String>() }
    // Kept as a State rather than delegated, so lambdas such as the one given to
    // openMetaConversation read the current status when they run.
    val nc2St = Nc2.status.collectAsState()
    val nc2Peers by Nc2.peers.collectAsState()
    val nc2Conv by Nc2.conversations.collectAsState()

    // Secure messaging is started for the signed-in user (a running session is left alone).
    LaunchedEffect(me) { Nc2.start(ctx, me) }
    // Load the thread and subscribe to its socket events; the subscriptions end with the screen.
    DisposableEffect(chatId) {
        // Collects every unsubscribe function, including the ones loadChat adds, so dispose can
        // undo them all.
        val unsubs = mutableListOf<() -> Unit>()
        // A nudge shows who sent it; a refused one says it didn't reach them.
        unsubs.add(Realtime.onNudge { n -> Connections.notify("${directory.value.firstOrNull { it.peerId == n.from }?.name ?: "Someone"} nudged you") })
        unsubs.add(Realtime.onNudgeRejected { r ->
            val who = meta.value?.name ?: gatedName.value
            // Only the "not_connected" reason gets the connection hint; any other reason gives a
            // generic failure.
            Connections.notify(if (r.reason == "not_connected") Connections.notConnectedHint(who) else "Couldn't nudge $who")
        })
        // loadChat runs in the screen's scope and gets unsubs, so its own subscriptions end with
        // this effect. The last lambda tells it whether a message's author is blocked.
        val job = scope.launch {
            loadChat(me, chatId, unsubs, bubbles, ctx, directory, gatedName, handle, notConnected, meta,
                optimisticIds, peerTypingUntil) { _, from -> ChatSafety.isAuthorBlocked(from) }
        }
        // Dispose cancels the load and then runs every collected unsubscribe.
        onDispose { job.cancel(); unsubs.forEach { it() } }
    }
    // The typing indicator ends when its window runs out.
    LaunchedEffect(peerTypingUntil.longValue) { resetPeerTyping(peerTypingUntil) }
    // The composer's camera: a photo taken is sent as a picture.
    val cameraUri = remember { mutableStateOf<Uri?>(null) }
    // cameraUri is set before launching, so the result callback reads the file from state. A
    // cancelled capture (ok false) or a thread with no meta sends nothing.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val uri = cameraUri.value
        val t = meta.value
        if (ok && uri != null && t != null) scope.launch { sendPicture(ctx, uri, t, optimisticIds, bubbles, me) }
    }
    // Each capture gets a fresh file under cacheDir/chat, shared with the camera through the
    // packageName + ".fileprovider" authority.
    val launchCamera: () -> Unit = {
        val f = File(File(ctx.cacheDir, "chat").apply { mkdirs() }, "photo-${System.currentTimeMillis()}.jpg")
        val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", f)
        cameraUri.value = uri
        camera.launch(uri)
    }
    // Share location: one fix, once the location permission is given, goes to the peer as a location message.
    val shareLocation: () -> Unit = { meta.value?.let { t -> requestOneFix(ctx) { lat, lng -> scope.launch { runCatching { sendLocation(t, lat, lng) } } } } }
    // If the permission is denied, nothing happens.
    val locationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok -> if (ok) shareLocation() }

    val targetMeta = meta.value
    // Until meta loads, the peer id falls back to chatId.
    val peerId = targetMeta?.peerId ?: chatId
    // A thread counts as a group only by the "group." prefix on its peer id.
    val isGroup = peerId.startsWith("group.")
    // Reading version recomposes the screen when the safety state changes.
    ChatSafety.version
    // May be null; every use below falls back to app colours or other names when it is.
    val safety = ChatSafety.metaFor(chatId, peerId)
    val colors = safety?.theme?.let { appColors.withTheme(it) } ?: appColors
    // The thread counts as blocked if either the safety meta flag or ChatSafety's own check says
    // so.
    val iBlocked = safety?.blocked == true || ChatSafety.isBlocked(chatId, peerId)
    // Secure rows are shown only while NC2's phase is Active.
    val nc2On = nc2St.value.phase == Nc2.Phase.Active
    val nc2Peer = nc2Peers[peerId]
    // As on the chat list: a group goes by its group name, anyone else by a nickname.
    val peerLabel = (if (isGroup) safety?.group?.name?.takeIf { it.isNotBlank() } else safety?.nicknameFor(peerId, handle.value))
        ?: targetMeta?.name ?: gatedName.value
    // The title stays null until meta loads, even if a label is already known.
    val threadTitle = if (targetMeta != null) peerLabel else null
    // Compared with the clock at composition time; the effect keyed on peerTypingUntil recomposes
    // when the window ends.
    val peerTyping = peerTypingUntil.longValue > System.currentTimeMillis()
    val quickReaction = safety?.quickReaction

    val hiddenKeys = hidden.value
    // A bubble is dropped if it is hidden locally or hidden as a "chat_message" item in
    // ChatSafety.
    val plainMsgs = bubbles.filter { it.id !in hiddenKeys && !ChatSafety.isHiddenItem("chat_message", it.id) }.map { b ->
        val reply = ChatWire.parseReply(b.body)
        val fx = decodeFx(reply?.second ?: b.body)
        ChatMsg(
            key = b.id, id = b.id, nc2 = false, incoming = b.incoming, senderId = b.from, text = fx.text, ts = b.ts, replyKey = reply?.first,
            bgEffect = detectEffect(fx.text)?.kind, voice = parseVoiceAttach(b.body), unsupported = isUnsupportedEnvelope(b.body),
            status = when {
                // The order matters: a failure wins, then incoming messages show no status, then
                // in-flight ids show Sending, and everything else counts as Sent.
                b.failedReason != null -> MsgStatus.Failed
                b.incoming -> MsgStatus.None
                b.id in optimisticIds -> MsgStatus.Sending
                else -> MsgStatus.Sent
            },
            reactions = b.reactions.map { it.emoji to it.by },
            encrypted = b.e2e, urgent = b.urgent, sendFx = fx.bubble, screenFx = fx.screen,
            failNote = b.failedReason ?: b.status?.takeIf { it == "Not delivered" }, retryable = b.retryable,
        )
    }
    // The secure conversation: its texts are rows like the others, keyed by message id; its notices stand apart.
    val nc2Rows = if (nc2On) nc2Conv[peerId].orEmpty().filter { it.key !in hiddenKeys } else emptyList()
    // Only text rows become bubbles. Every other kind goes to buildChatList as a standalone
    // notice.
    val nc2Msgs = nc2Rows.filter { it.kind == Nc2Msg.Kind.Text }.map { n ->
        val fx = decodeFx(n.text)
        ChatMsg(
            key = n.key, id = n.key, nc2 = true, incoming = !n.outgoing, senderId = if (n.outgoing) me else peerId, text = fx.text, ts = n.ts,
            bgEffect = detectEffect(fx.text)?.kind,
            status = when (n.tick) {
                // Each NC2 tick maps one to one, and Stored counts as Sent.
                Nc2Msg.Tick.None -> MsgStatus.None
                Nc2Msg.Tick.Queued -> MsgStatus.Queued
                Nc2Msg.Tick.Sending -> MsgStatus.Sending
                Nc2Msg.Tick.Stored -> MsgStatus.Sent
                Nc2Msg.Tick.Delivered -> MsgStatus.Delivered
                Nc2Msg.Tick.Read -> MsgStatus.Read
                Nc2Msg.Tick.Failed -> MsgStatus.Failed
            },
            reactions = n.reactions, replyKey = n.replyTo, edited = n.edited, deleted = n.deleted, encrypted = true,
            sendFx = fx.bubble, screenFx = fx.screen, failNote = n.failReason, retryable = n.tick == Nc2Msg.Tick.Failed, note = n.note, nc2Raw = n,
        )
    }
    // sortedBy is stable, so at equal timestamps plain messages stay ahead of secure ones.
    val msgs = (plainMsgs + nc2Msgs).sortedBy { it.ts }
    // If two messages share a key, associateBy keeps the later one in this order.
    val byKey = msgs.associateBy { it.key }
    val items = buildChatList(msgs, nc2Rows.filter { it.kind != Nc2Msg.Kind.Text }, peerTyping, isGroup, ChatSafety.eventsFor(chatId, peerId))
    // The search is trimmed and case-insensitive, skips deleted messages, and returns keys in time
    // order; a blank query has no matches.
    val searchMatches = searchQuery.value.trim().let { q ->
        if (q.isEmpty()) emptyList() else msgs.filter { !it.deleted && it.text.contains(q, ignoreCase = true) }.map { it.key }
    }
    // The lookup goes in order: "You" for me, then the first bubble from that id that carries a
    // fromName, then the peer label for the peer, else the raw id.
    val nameOf: (String) -> String = { id ->
        if (id == me) "You" else bubbles.firstOrNull { it.from == id }?.fromName ?: if (id == peerId) peerLabel else id
    }
    val senderLabel: (ChatMsg) -> String = { m -> if (!m.incoming) "You" else if (isGroup) nameOf(m.senderId) else peerLabel }
    // A bubble may take up to 78% of the screen width; for example, 400 dp gives 312.
    val maxBubble = LocalConfiguration.current.screenWidthDp * 0.78f
    val fxScale = animatorScale()
    // The list counts as at the bottom when it can't scroll further forward. derivedStateOf makes
    // readers update only when that flips.
    val atBottom = remember(listState) { derivedStateOf { !listState.canScrollForward } }

    // Thread settings and events; then the list keeps to the bottom and new messages play their effects.
    LaunchedEffect(chatId) { loadChatThread(chatId) }
    // With secure messaging on, the secure conversation is loaded once the thread is known.
    LaunchedEffect(targetMeta?.peerId, nc2On) { openMetaConversation({ meta.value }, { nc2St.value }) }
    val seenSigs = remember(chatId) { mutableSetOf<String>() }
    val primed = remember(chatId) { mutableStateOf(false) }
    // One-element arrays act as mutable holders outside snapshot state, so writing them never
    // recomposes. stick records whether the list sat at the bottom.
    val stick = remember(chatId) { BooleanArray(1) }
    val lastNewest = remember(chatId) { arrayOfNulls<String>(1) }
    val initialScrolled = remember(chatId) { mutableStateOf(false) }
    // Lets primeSeenSignatures read the newest message list after its effect has started.
    val latestMsgs = rememberUpdatedState(msgs)
    LaunchedEffect(chatId) { primeSeenSignatures({ latestMsgs.value }, seenSigs, primed) }
    // stick is refreshed each time atBottom flips, before the unread count is handled.
    LaunchedEffect(atBottom.value) { stick[0] = atBottom.value; clearUnreadWhenAtBottom({ atBottom.value }, unreadBelow) }
    // A new search query jumps to its latest match.
    LaunchedEffect(searchQuery.value) { jumpToSearchMatch(searchMatches, searchIdx, items, scope, listState, density, highlightKey) }
    // The keyboard opening keeps a list that sat at the bottom there.
    val imeOpen = WindowInsets.isImeVisible
    // Reruns on every keyboard show or hide, reading stick to decide.
    LaunchedEffect(imeOpen) { scrollToBottomIfStuck(imeOpen, stick, items, listState) }
    // Reruns whenever the message list changes and once more when priming finishes.
    LaunchedEffect(msgs, primed.value) {
        processNewMessages(msgs, seenSigs, freshSigs, fxScale, scope, { primed.value }, peerTypingUntil, screenFx)
    }
    // Keyed on row count and newest key, so an edit that changes neither doesn't trigger an
    // auto-scroll.
    LaunchedEffect(items.size, msgs.lastOrNull()?.key) {
        autoScrollChat(items, msgs.lastOrNull(), lastNewest, listState, stick, initialScrolled, unreadBelow)
    }

    // Rebuilt on every composition, so each callback captures the current meta, labels and byKey.
    val callbacks = RowCallbacks(
        onReply = { m -> chatScreenStartReply(senderLabel, view, scope, replyDraft, focus, keyboard, m) },
        onLongPress = { m, r -> actionExpanded.value = false; actionTarget.value = m to r },
        onDoubleTap = { m ->
            if (!m.deleted && !chatScreenReactLocked(chatId, meta, notConnected))
                applyReaction(me, scope, bubbles, meta, chatId, notConnected, m, quickReaction ?: com.telriRen.gov.np.ui.chat.ReactionKind.Love.wire)
        },
        onQuoteTap = { m -> m.replyKey?.let { jumpTo(items, scope, listState, density, highlightKey, it) } },
        onReactionsTap = { m, emoji -> reactionsFor.value = m.key; reactionsTab.value = emoji },
        onRetry = { m ->
            if (m.nc2) targetMeta?.let { t -> scope.launch { retryMessage(t, m) } }
            bubbles.firstOrNull { it.id == m.id }?.let { b ->
                bubbles.remove(b)
                // A failed plain bubble is removed and its body sent again as a fresh draft
                // through sendDraft, with the current reply draft and urgent flag.
                val retryDraft = mutableStateOf(b.body)
                sendDraft(targetMeta, scope, optimisticIds, bubbles, me, retryDraft, replyDraft, byKey, composerError, urgentArmed, notConnected, null)
            }
        },
        quickReaction = quickReaction,
        me = me,
        nameOf = nameOf,
    )

    // The chat kit reads its palette from LocalChatColors.
    CompositionLocalProvider(LocalChatColors provides colors) {
        // All the screen state is passed by position, so this order must match ChatScreenContent's
        // parameters.
        ChatScreenContent(
            colors, threadTitle, peerTyping, targetMeta, showDetails, searchQuery, searchMatches, searchOpen, highlightKey,
            nc2Peer, peerLabel, isGroup, iBlocked, safety, safetySheet, composerError, lastTypingSent, nc2On, replyDraft,
            urgentArmed, launchCamera, focus, quickReaction, gatedName, notConnected, handle, router, meta, items, scope, listState,
            searchIdx, density, nc2St, senderLabel, freshSigs, maxBubble, fxScale, callbacks, byKey, atBottom, unreadBelow,
            chatId, ctx, draft, optimisticIds, bubbles, me, showFxSheet, showAttachSheet, showVoiceRecorder, actionTarget,
            peerId, view, keyboard, clipboard, actionExpanded, forwardFor, infoFor, hidden, unsendFor, reportMsg, screenFx,
        ).Content()

        // Unblock / unrestrict confirm sheets.
        safetySheet.value?.let { which ->
            if (targetMeta != null) UnblockUnrestrictSheet(peerLabel, which, safetySheet, scope, targetMeta, chatId)()
        }
        // Details open only once meta is loaded, and they get a snapshot copy of the bubbles.
        if (showDetails.value && targetMeta != null) {
            ChatDetailsForThread(msgs, targetMeta, isGroup, searchOpen, showDetails, handle, me, router, bubbles.toList(), nameOf)
        }
        // If the key is no longer in byKey, for example because it is now hidden, no sheet shows.
        reactionsFor.value?.let { k -> byKey[k] }?.let { m ->
            ReactionDetailsContent(m, me, nameOf, isGroup, peerId, handle, reactionsFor, reactionsTab, scope, bubbles, meta, chatId, notConnected)
        }
        // The effect sheet sends through the same draft path as the composer.
        if (showFxSheet.value) {
            SendEffectContent(draft, showFxSheet, targetMeta, scope, optimisticIds, bubbles, me, replyDraft, byKey,
                composerError, urgentArmed, notConnected)
        }
        // Each of these sheets shows while its state holds a message, and clearing the state
        // closes it.
        forwardFor.value?.let { m -> ForwardContent(m, forwardFor, directory, targetMeta, scope) }
        infoFor.value?.let { m -> MessageInfoContent(byKey, m, senderLabel, peerLabel, infoFor) }
        unsendFor.value?.let { m ->
            AlertDialog(
                onDismissRequest = { unsendFor.value = null },
                confirmButton = { UnsendConfirmButton(targetMeta, unsendFor, scope, m, colors) },
                dismissButton = { UnsendCancelButton(unsendFor, colors) },
                title = { UnsendTitle(colors) },
                text = { UnsendBody(colors) },
                containerColor = colors.elevated,
            )
        }
        // Report a message: in a group its sender, in a 1:1 the peer; the thread goes along as the peer.
        reportMsg.value?.let { m ->
            val author = if (isGroup) m.senderId else peerId
            // The handle is sent only for 1:1 threads.
            ReportContentSheet(
                ReportTarget("chat_message", m.id, author, handle.value.takeIf { !isGroup }, senderLabel(m), peer = peerId, text = m.text),
                { reportMsg.value = null },
            )
        }
        // The composer's attach sheet; a row closes it before doing what it names.
        if (showAttachSheet.value) ModalBottomSheet(onDismissRequest = { showAttachSheet.value = false }, containerColor = colors.elevated) {
            // Wraps an action so the sheet closes before the action runs.
            fun pick(action: () -> Unit): () -> Unit = { showAttachSheet.value = false; action() }
            AttachOptionsSheetContent(
                onScan = pick { router.go(Screen.Scan) }, onPhoto = pick(launchCamera), onVault = pick { router.go(Screen.Vault) },
                onLocation = pick {
                    // With permission already given, the location is shared at once; otherwise the
                    // permission callback shares it after a grant.
                    if (locationGranted(ctx)) shareLocation()
                    else locationPermission.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                }, onVoice = pick { showVoiceRecorder.value = true },
            )
        }
        if (showVoiceRecorder.value) {
            // The recorder hands back the file, its duration in ms and its MIME type for
            // sendVoiceNote.
            VoiceRecorderSheet(
                onSend = { file, durationMs, mime -> sendVoiceNote(optimisticIds, bubbles, me, meta, showVoiceRecorder, file, durationMs, mime) },
                onDismiss = { showVoiceRecorder.value = false },
            )
        }
    }
}

/** Reactions are locked while the peer is not connected or the thread is blocked. */
internal fun chatScreenReactLocked(chatId: String, meta: MutableState<ChatRowModel?>, notConnected: MutableState<Boolean>): Boolean =
    notConnected.value || ChatSafety.isBlocked(chatId, meta.value?.peerId ?: chatId)

/**
 * Toggles my reaction [emoji] on [msg] ([remove] or a null emoji takes mine off): the bubble updates
 * at once and the change goes over the socket, or over NC-2 for a secure message.
 */
internal fun applyReaction(
    me: String,
    scope: CoroutineScope,
    bubbles: MutableList<UiBubble>,
    meta: MutableState<ChatRowModel?>,
    chatId: String,
    notConnected: MutableState<Boolean>,
    msg: ChatMsg,
    emoji: String?,
    remove: Boolean = false,
) {
    // With no meta loaded, nothing changes, not even locally.
    val target = meta.value ?: return
    val list = msg.reactions.map { ReactionLogic.Entry(it.first, it.second) }
    // Removing, or a null emoji, clears my reaction; otherwise pick applies the emoji. The
    // resulting change carries the new list, the emojis to remove and an optional one to add.
    val change = if (remove || emoji == null) ReactionLogic.set(list, me, null) else ReactionLogic.pick(list, me, emoji)
    // Secure messages go to the suspend overload with the computed change, and no local bubble is
    // edited here.
    if (msg.nc2) { scope.launch { applyReaction(change, target, msg) }; return }
    val idx = bubbles.indexOfFirst { it.id == msg.id }
    // A message not found among the plain bubbles sends nothing.
    if (idx < 0) return
    // The bubble updates first, then every removed emoji is unreacted and any added one is reacted
    // over the socket.
    bubbles[idx] = bubbles[idx].copy(reactions = change.list.map { UiReaction(it.emoji, it.by) })
    change.remove.forEach { Realtime.unreact(target.peerId, msg.id, it) }
    change.add?.let { Realtime.react(target.peerId, msg.id, it) }
}
