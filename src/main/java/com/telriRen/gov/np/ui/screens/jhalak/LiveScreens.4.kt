package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowRight
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.BlurOn
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.SpeakerNotesOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.jhalak.JhalakLiveSession
import com.telriRen.gov.np.media.backdrop.Backdrop
import com.telriRen.gov.np.ui.chat.BlockUserSheet
import com.telriRen.gov.np.ui.chat.ReportContentSheet
import com.telriRen.gov.np.ui.chat.ReportTarget
import com.telriRen.gov.np.ui.components.BackdropNotice
import com.telriRen.gov.np.ui.components.BackdropSheet
import kotlinx.coroutines.delay

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun LiveOverlay(router: Router, session: JhalakLiveSession, snapshot: JhalakLiveSession.Snapshot, isHost: Boolean, onBack: () -> Unit) {
    var draft by remember { mutableStateOf("") }
    var showBackdrop by remember { mutableStateOf(false) }
    val bd by Backdrop.current.collectAsState()
    var chatHidden by remember { mutableStateOf(false) }
    var muted by remember { mutableStateOf(setOf<String>()) }
    var streamMenu by remember { mutableStateOf(false) }
    var reportStream by remember { mutableStateOf(false) }
    var blockHost by remember { mutableStateOf(false) }
    var messageMenu by remember { mutableStateOf<JhalakLiveSession.ChatLine?>(null) }
    var reportLine by remember { mutableStateOf<JhalakLiveSession.ChatLine?>(null) }
    var blockLine by remember { mutableStateOf<JhalakLiveSession.ChatLine?>(null) }
    // An empty user id means signed out.
    val signedIn = router.userId.isNotEmpty()
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Ticks once a second so the elapsed-time label keeps moving. The loop is cancelled when the
    // overlay leaves composition.
    LaunchedEffect(Unit) { while (true) { delay(1_000); now = System.currentTimeMillis() } }
    val live = snapshot.live
    val listState = rememberLazyListState()
    // Your own lines stay visible even if your identity is in muted. Hiding is local to this
    // screen: muted lives in remembered state, so it resets when the overlay leaves composition.
    val shown = snapshot.chat.filter { it.mine || it.identity !in muted }
    // keep the newest message in view
    LaunchedEffect(shown.size) { if (shown.isNotEmpty()) listState.animateScrollToItem(shown.lastIndex) }

    Box(Modifier.fillMaxSize()) {
        // gradient scrims behind the top and bottom controls
        Box(Modifier.fillMaxWidth().height(130.dp).background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.55f), Color.Transparent))))
        Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(320.dp).background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.6f)))))

        // top: host pill
        Row(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // The host gets no close button and leaves through the End button, which calls the
            // same onBack.
            if (!isHost) IconButton(onClick = onBack) { Text("✕", color = Color.White, fontSize = 18.sp) }
            val owner = live?.owner
            if (owner != null) {
                Box(Modifier.clickable { openProfile(isHost, router, owner) }) { JAvatar(owner, 36.dp, ring = Ring.Live, showLive = true) }
                Spacer(Modifier.width(8.dp))
                Column(Modifier.weight(1f)) {
                    val host = if (isHost) "You" else owner.displayName
                    Text(host, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                    Text(live.title, color = Jx.onDark2, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            } else Spacer(Modifier.weight(1f))
            if (!isHost && live != null) { FollowButton(router, live.owner.user_id); Spacer(Modifier.width(8.dp)) }
            // The stream menu is only for viewers of a live stream that canModerateOwner allows;
            // the host never sees it.
            if (!isHost && live != null && canModerateOwner(signedIn, false, live.owner)) {
                Box { IconButton(onClick = { streamMenu = true }) { Text("⋮", color = Color.White, fontSize = 18.sp) }
                    DropdownMenu(streamMenu, onDismissRequest = { streamMenu = false }) {
                        DropdownMenuItem(text = { Text("Report stream") }, onClick = { streamMenu = false; reportStream = true }, leadingIcon = { Icon(Icons.Filled.Flag, null) })
                        DropdownMenuItem(text = { Text("Block streamer") }, onClick = { streamMenu = false; blockHost = true }, leadingIcon = { Icon(Icons.Filled.Block, null) })
                    } }
            }
            if (isHost) Button(onClick = onBack, colors = ButtonDefaults.buttonColors(containerColor = Jx.live), contentPadding = PaddingValues(horizontal = 14.dp)) { Text("End", fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
        }

        // LIVE pill + viewer count + time
        Row(Modifier.statusBarsPadding().padding(start = 14.dp, top = 56.dp), verticalAlignment = Alignment.CenterVertically) {
            LiveBadge(live?.viewer_count)
            // A start time of 0 or less is treated as unknown, and no timer is shown. Otherwise
            // elapsed time is now minus start, e.g. started 90,000 ms ago gives
            // fmtDuration(90000).
            if (live != null && live.started_at_ms > 0L) { Spacer(Modifier.width(6.dp)); Text(fmtDuration(now - live.started_at_ms), modifier = Modifier.clip(RoundedCornerShape(4.dp)).background(Color.Black.copy(alpha = 0.5f)).padding(horizontal = 6.dp, vertical = 2.dp), color = Color.White, fontSize = 12.sp) }
            if (snapshot.phase == JhalakLiveSession.Phase.Reconnecting) { Spacer(Modifier.width(6.dp)); Text("Reconnecting", color = Color(0xFFFFD27F), fontSize = 12.sp) }
        }

        // host controls
        if (isHost) {
            Column(Modifier.align(Alignment.CenterEnd).padding(end = 10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                RoundIcon(Icons.Filled.Cameraswitch, "Flip camera") { session.flipCamera() }
                RoundIcon(if (snapshot.micOn) Icons.Filled.Mic else Icons.Filled.MicOff, if (snapshot.micOn) "Mute microphone" else "Unmute microphone", on = !snapshot.micOn) { session.toggleMic() }
                // Any backdrop kind other than Off highlights the button.
                val bdOn = bd.kind != Backdrop.Kind.Off
                RoundIcon(Icons.Filled.BlurOn, "Backdrop", on = bdOn) { showBackdrop = true }
            }
        }

        if (isHost) BackdropNotice(Modifier.align(Alignment.Center))
        if (showBackdrop) BackdropSheet(onDismiss = { showBackdrop = false })

        // bottom: chat + input + hide-chat
        Column(Modifier.align(Alignment.BottomStart).fillMaxWidth().navigationBarsPadding().imePadding().padding(12.dp)) {
            // The hidden-count notice sits inside this block, so it disappears along with the
            // list. Tapping it clears every mute at once.
            if (!chatHidden && shown.isNotEmpty()) {
                // Keys are message ids, so two lines in shown must never share an id. A duplicate
                // key makes the lazy list throw.
                LazyColumn(Modifier.fillMaxWidth(0.82f).heightIn(max = 220.dp), state = listState, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(shown, key = { it.id }) { m ->
                        val menuOpen = messageMenu == m
                        // Tap and long-press both open the same menu, and never on your own lines,
                        // so you can't report or hide yourself.
                        Row(verticalAlignment = Alignment.Top, modifier = Modifier.combinedClickable(onClick = { if (!m.mine) messageMenu = m }, onLongClick = { if (!m.mine) messageMenu = m })) {
                            Text("${m.name}: ", color = Jx.onDark2, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                            Text(m.text, color = Color.White, fontSize = 13.sp, softWrap = true, maxLines = 5, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
                            if (menuOpen) DropdownMenu(true, onDismissRequest = { messageMenu = null }) {
                                DropdownMenuItem(text = { Text("Report message") }, onClick = { messageMenu = null; reportLine = m })
                                // Block needs a signed-in user; report and hide are offered to
                                // everyone.
                                if (signedIn) DropdownMenuItem(text = { Text("Block sender") }, onClick = { messageMenu = null; blockLine = m })
                                DropdownMenuItem(text = { Text("Hide messages") }, onClick = {
                                    messageMenu = null
                                    muted = muted + m.identity
                                })
                            }
                        }
                    }
                }
                // small hidden-messages indicator
                if (muted.isNotEmpty()) Text("${muted.size} hidden · tap to show", color = Jx.onDark2, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp).clickable { muted = emptySet() })
                Spacer(Modifier.height(8.dp))
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                // Branch order matters. A host-disabled chat wins over canChat, and chatHidden
                // only swaps out the input when chat could otherwise be used. So the off and
                // unavailable notices show even while the list is hidden.
                when {
                    // If the host disabled chat, surface a clear
                    // "Chat is off" placeholder instead of an input
                    // that will never deliver anything.
                    live != null && !live.chat_enabled -> {
                        Text("Chat is off for this stream.", modifier = Modifier.weight(1f), color = Jx.onDark2, fontSize = 13.sp)
                    }
                    !snapshot.canChat -> {
                        Text(if (signedIn) "Chat isn't available." else "Sign in to chat.", modifier = Modifier.weight(1f), color = Jx.onDark2, fontSize = 13.sp)
                    }
                    chatHidden -> {
                        Spacer(Modifier.weight(1f))
                    }
                    else -> {
                        // Input is capped at 300 characters; longer pasted text is cut, not
                        // rejected.
                        OutlinedTextField(
                            value = draft, onValueChange = { draft = it.take(300) }, modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(999.dp),
                            colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White, cursorColor = Color.White, focusedBorderColor = Color.White, unfocusedBorderColor = Color.White.copy(alpha = 0.45f)),
                            placeholder = { Text("Say something…", color = Color.White.copy(alpha = 0.7f)) }, singleLine = true,
                        )
                        // Blank drafts can't be sent. A non-blank draft is sent untrimmed, then
                        // cleared.
                        IconButton(onClick = { session.sendChat(draft); draft = "" }, enabled = draft.isNotBlank()) {
                            Icon(Icons.AutoMirrored.Filled.ArrowRight, "Send", tint = Color.White)
                        }
                    }
                }
                // hide-chat toggle
                IconButton(onClick = { chatHidden = !chatHidden }) {
                    Icon(
                        imageVector = if (chatHidden) Icons.Filled.ChatBubbleOutline else Icons.Filled.SpeakerNotesOff,
                        contentDescription = if (chatHidden) "Show chat" else "Hide chat",
                        tint = Color.White,
                    )
                }
            }
            // The hint only shows while chat is visible and nothing has been hidden yet.
            if (!chatHidden && shown.isNotEmpty() && muted.isEmpty()) Text("Long-press a message to hide or report it.", color = Color.White.copy(alpha = 0.45f), fontSize = 11.sp)
        }
    }

    // After a stream report, the trailing callback leaves the stream through onBack.
    if (reportStream && live != null) ReportDialog(live.id, { reportStream = false }, live.owner, "live") { onBack() }
    // Blocking the streamer likewise ends viewing through onBack.
    if (blockHost && live != null) BlockOwnerDialog(live.owner, { blockHost = false }) { onBack() }

    // The message id is prefixed with the stream id, e.g. stream "s1" and message "m9" give
    // "s1:m9". With no live stream the prefix is empty, giving ":m9". Choosing hide in the sheet
    // mutes the sender the same way "Hide messages" does.
    reportLine?.let { m ->
        ReportContentSheet(
            ReportTarget(
                subjectType = "message",
                subjectId = "${live?.id ?: ""}:${m.id}",
                ownerId = m.identity,
                targetName = m.name,
                sourceStreamId = live?.id,
                senderIdentity = m.identity,
                messageText = m.text,
                canHideAfterReport = true,
            ),
            { reportLine = null },
        ) { hide ->
            if (hide) muted = muted + m.identity
        }
    }
    // Once a block goes through, the sender is also muted locally, so their lines leave the list
    // at once.
    blockLine?.let { m ->
        BlockUserSheet(
            ReportTarget(
                subjectType = "user",
                subjectId = m.identity,
                ownerId = m.identity,
                targetName = m.name,
            ),
            { blockLine = null },
        ) { muted = muted + m.identity }
    }
}
