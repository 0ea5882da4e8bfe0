/*
 * Builds the whole chat screen from state holders and callbacks handed in by its caller. Content()
 * reads those states while composing and writes them back from click handlers, so each tap becomes
 * a state change that redraws this screen or is picked up by other composables. Helpers such as
 * jumpTo, sendDraft, acceptRequest and applyReaction do the real work of scrolling, sending and
 * reacting. The bottom bar and the action overlay are both chosen from the same peer, safety and
 * secure-link state.
 */
package com.telriRen.gov.np.ui.screens

import android.content.Context
import android.view.View
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.core.ChatRowModel
import com.telriRen.gov.np.core.ChatSafety
import com.telriRen.gov.np.core.Connections
import com.telriRen.gov.np.core.Realtime
import com.telriRen.gov.np.core.l10n
import com.telriRen.gov.np.core.nc2app.Nc2
import com.telriRen.gov.np.core.nc2app.Nc2PeerState
import com.telriRen.gov.np.ui.chat.BlockedComposerBar
import com.telriRen.gov.np.ui.chat.ChatColors
import com.telriRen.gov.np.ui.chat.ChatComposer
import com.telriRen.gov.np.ui.chat.ChatHeader
import com.telriRen.gov.np.ui.chat.ChatListItem
import com.telriRen.gov.np.ui.chat.ChatMsg
import com.telriRen.gov.np.ui.chat.HiddenMessages
import com.telriRen.gov.np.ui.chat.MessageActionOverlay
import com.telriRen.gov.np.ui.chat.MsgStatus
import com.telriRen.gov.np.ui.chat.ReactionKind
import com.telriRen.gov.np.ui.chat.ReplyDraft
import com.telriRen.gov.np.ui.chat.RowCallbacks
import com.telriRen.gov.np.ui.chat.ThreadSearchBar
import com.telriRen.gov.np.ui.chat.buildActions
import com.telriRen.gov.np.ui.effects.ScreenEffect
import com.telriRen.gov.np.ui.effects.ScreenEffectOverlay
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The chat screen's body: header, in-thread search, secure-link strip, the
 * message list with its jump-to-latest button, the bottom bar (blocked,
 * request, not-connected, composer or secure-link notice), the message
 * action overlay and full-screen effects.
 */
internal class ChatScreenContent(
    private val colors: ChatColors,
    private val threadTitle: String?,
    private val peerTyping: Boolean,
    private val targetMeta: ChatRowModel?,
    private val showDetails: MutableState<Boolean>,
    private val searchQuery: MutableState<String>,
    private val searchMatches: List<String>,
    private val searchOpen: MutableState<Boolean>,
    private val highlightKey: MutableState<String?>,
    private val nc2Peer: Nc2PeerState?,
    private val peerLabel: String,
    private val isGroup: Boolean,
    private val iBlocked: Boolean,
    private val safety: ChatSafety.ThreadMeta?,
    private val safetySheet: MutableState<String?>,
    private val composerError: MutableState<String?>,
    private val lastTypingSent: MutableLongState,
    private val nc2On: Boolean,
    private val replyDraft: MutableState<ReplyDraft?>,
    private val urgentArmed: MutableState<Boolean>,
    private val launchCamera: () -> Unit,
    private val focus: FocusRequester,
    private val quickReaction: String?,
    private val gatedName: MutableState<String>,
    private val notConnected: MutableState<Boolean>,
    private val handle: MutableState<String?>,
    private val router: Router,
    private val meta: MutableState<ChatRowModel?>,
    private val items: List<ChatListItem>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val searchIdx: MutableIntState,
    private val density: Density,
    private val nc2St: State<Nc2.Status>,
    private val senderLabel: (ChatMsg) -> String,
    private val freshSigs: SnapshotStateList<String>,
    private val maxBubble: Float,
    private val fxScale: Float,
    private val callbacks: RowCallbacks,
    private val byKey: Map<String, ChatMsg>,
    private val atBottom: State<Boolean>,
    private val unreadBelow: MutableIntState,
    private val chatId: String,
    private val ctx: Context,
    private val draft: MutableState<String>,
    private val optimisticIds: MutableSet<String>,
    private val bubbles: SnapshotStateList<UiBubble>,
    private val me: String,
    private val showFxSheet: MutableState<Boolean>,
    private val showAttachSheet: MutableState<Boolean>,
    private val showVoiceRecorder: MutableState<Boolean>,
    private val actionTarget: MutableState<Pair<ChatMsg, Rect>?>,
    private val peerId: String,
    private val view: View,
    private val keyboard: SoftwareKeyboardController?,
    private val clipboard: ClipboardManager,
    private val actionExpanded: MutableState<Boolean>,
    private val forwardFor: MutableState<ChatMsg?>,
    private val infoFor: MutableState<ChatMsg?>,
    private val hidden: MutableState<Set<String>>,
    private val unsendFor: MutableState<ChatMsg?>,
    private val reportMsg: MutableState<ChatMsg?>,
    private val screenFx: MutableState<Pair<ScreenEffect, String>?>,
) {

    // Recomposes whenever any State it reads changes, including searchOpen, notConnected, nc2St,
    // atBottom, actionTarget and screenFx.
    @Composable
    fun Content() {
        // The outer Box layers three things in order: the Column with the screen itself, then the
        // message action overlay, then any full-screen effect. Later children draw on top.
        Box(Modifier.fillMaxSize().background(colors.bg)) {
          // Stacks the header, optional search bar, secure-link strip, the list (which takes the
          // leftover height through weight 1f) and one bottom bar.
          Column(Modifier.fillMaxSize()) {
            // Open state of the header's overflow menu.
            val menuOpen = remember { mutableStateOf(false) }
            // Placeholder title while the peer's name is still unknown.
            val title = threadTitle ?: gatedName.value.ifEmpty {
              // Title precedence is threadTitle, then gatedName if it is non-empty, then this
              // placeholder.
              if (notConnected.value) "Not connected" else "Loading…"
            }
            // When targetMeta has no initials, they come from the first letters of the first two
            // non-blank words of gatedName. For example "Asha  Rai Thapa" gives "AR", because
            // filtering blanks drops the empty piece left by the double space.
            ChatHeader(
              title = title,
              // "typing…" while the peer composes, otherwise their handle.
              subtitle = when {
                // Typing wins over the handle, so the subtitle switches back to "@handle" once
                // peerTyping turns false; with neither it is null.
                peerTyping -> l10n("typing…")
                handle.value != null -> "@" + handle.value
                else -> null
              },
              highlighted = peerTyping,
              initials = targetMeta?.initials
                ?: gatedName.value.split(' ').filter { !it.isBlank() }.take(2)
                  .joinToString("") { it.take(1) },
              onBack = { router.go(Screen.Home) },
              // Details are offered for real peers only, not the "singha" thread.
              onTitleClick = if (targetMeta != null && targetMeta.peerId != "singha")
                { { showDetails.value = true } } else null,
              trailing = {
                ChatHeaderActions(peerLabel, notConnected, meta, router, colors, menuOpen, targetMeta,
                  isGroup, nc2On, showDetails, searchOpen, items, scope, listState)
              },
            )
            // Search within the thread; prev/next jump to the matching message.
            if (searchOpen.value) {
              // The shown index is clamped into 0..size-1. coerceAtLeast(0) keeps the range valid
              // (0..0) when there are no matches, since coerceIn rejects a maximum below its
              // minimum.
              ThreadSearchBar(
                query = searchQuery.value,
                onQueryChange = { searchQuery.value = it },
                index = searchIdx.intValue.coerceIn(0, (searchMatches.size - 1).coerceAtLeast(0)),
                count = searchMatches.size,
                onPrev = {
                  if (searchMatches.isNotEmpty()) {
                    // Stops at the first match instead of wrapping: at index 0, prev stays 0 and
                    // jumps to the same message again.
                    searchIdx.intValue = (searchIdx.intValue - 1).coerceAtLeast(0)
                    // Reads searchIdx after the update, so the jump goes to the newly selected
                    // match key and highlights it.
                    jumpTo(items, scope, listState, density, highlightKey, searchMatches[searchIdx.intValue])
                  }
                },
                onNext = {
                  if (searchMatches.isNotEmpty()) {
                    // Stops at the last match: with 3 matches, next from index 2 stays at 2.
                    searchIdx.intValue = (searchIdx.intValue + 1).coerceAtMost(searchMatches.lastIndex)
                    jumpTo(items, scope, listState, density, highlightKey, searchMatches[searchIdx.intValue])
                  }
                },
                onClose = {
                  searchOpen.value = false
                  searchQuery.value = ""
                  highlightKey.value = null
                },
              )
            }
            // Secure-link state strip under the header.
            if (targetMeta != null && targetMeta.peerId != "singha") {
              // Reading nc2St.value here makes the strip recompose on every secure-link status
              // change.
              val s = nc2St.value
              Nc2HeaderStrip(s.phase, nc2Peer,
                onClick = { router.activeChatId = targetMeta.routeId; router.go(Screen.SafetyNumber) },
                onSetup = { router.go(Screen.SecureSetup) },
                background = colors.bg, rule = colors.rule)
            }
            // The message list takes the remaining height; the jump-to-latest
            // button overlays its bottom-right corner.
            Box(Modifier.weight(1f).fillMaxWidth()) {
            // Keys come from each item's key, so rows keep their state and the scroll position
            // follows them when items change. contentType groups rows by their Kotlin class name
            // so composition can be reused between rows of the same kind.
            LazyColumn(
              modifier = Modifier.fillMaxSize(),
              state = listState,
              contentPadding = PaddingValues(top = 4.dp, bottom = 10.dp),
            ) {
              // The "empty" placeholder only appears when there are no items, so itemsIndexed
              // below adds nothing in that case.
              if (items.isEmpty()) {
                item(key = "empty") {
                  EmptyThreadItem(peerLabel)
                }
              }
              // The element is ignored; ChatItemContent gets the full list and the index and looks
              // the row up itself.
              itemsIndexed(items = items, key = { _, it -> it.key }, contentType = { _, it -> it::class.simpleName }) { idx, _ ->
                ChatItemContent(
                  items = items,
                  colors = colors,
                  senderLabel = senderLabel,
                  freshSigs = freshSigs,
                  maxBubble = maxBubble.dp,
                  fxScale = fxScale,
                  peerLabel = peerLabel,
                  callbacks = callbacks,
                  coroutineScope = scope,
                  byKey = byKey,
                  highlightKey = highlightKey,
                  idx = idx,
                )
              }
            }
                // Shown only when scrolled up from the bottom of a non-empty thread.
                val showJump = !atBottom.value && items.isNotEmpty()
                // Scales and fades in and out as atBottom or the item count changes.
                androidx.compose.animation.AnimatedVisibility(
                  visible = showJump,
                  modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 12.dp, bottom = 12.dp),
                  enter = scaleIn() + fadeIn(),
                  exit = scaleOut() + fadeOut(),
                ) {
                  // Receives unreadBelow and listState so the button can show the unread count and
                  // scroll the list.
                  chatScreenJumpButton(colors, scope, unreadBelow, listState, items)
                }
            }

            // Secure-link notice that replaces the composer until messaging can work.
            val w = nc2St.value
            // The first matching branch wins. A missing target or the "singha" thread never gets a
            // notice. Each phase is checked before the paused-peer case, so a paused key only
            // shows once the link phase is none of those. The second value is the button label,
            // and null means no button.
            val notice: Pair<String, String?>? = when {
              targetMeta == null || targetMeta.peerId == "singha" -> null
              // These label strings are matched word for word by the onAction dispatch in
              // Nc2ComposerNotice below.
              w.phase == Nc2.Phase.NeedsGenesis -> "Set up secure messaging on this phone to send" to "Set up"
              w.phase == Nc2.Phase.NeedsLink -> "Approve this device from your phone to send and read messages" to "Show code"
              w.phase == Nc2.Phase.Removed -> "This device was removed from your account" to null
              // Shows the status detail when it is non-empty and falls back to the generic text
              // otherwise.
              w.phase == Nc2.Phase.Error -> w.detail.ifEmpty { "Secure storage is unavailable" } to "Retry"
              w.phase == Nc2.Phase.Starting || w.phase == Nc2.Phase.Off -> "Connecting securely…" to null
              // Shown only when the peer is paused and no phase-level notice applies; its label
              // routes to confirmNewKey.
              nc2Peer != null && nc2Peer.paused -> "Messages to $peerLabel are paused until you confirm their new key" to "Continue with new key"
              else -> null
            }
            // A pending first-contact request shows Accept/Decline instead of the composer.
            val canRequest = !isGroup && targetMeta != null && !iBlocked && (safety == null || !safety.restricted) &&
              (safety?.request == true ||
                ChatSafety.requests.any { it.thread == chatId || it.publicId == chatId || it.thread == targetMeta.peerId })
            // Shown above whichever bar follows, but only for restricted 1:1 threads the user has
            // not blocked. Tapping sets safetySheet to "unrestrict" for the caller to act on.
            if (!iBlocked && !isGroup && safety != null && safety.restricted) {
              RestrictedStrip(handle.value?.let { "@$it" } ?: peerLabel) {
                safetySheet.value = "unrestrict"
              }
            }
            when {
              // The first branch that applies picks the bar: blocked, then a pending request, then
              // not connected, then the composer when there is no notice, and otherwise the
              // notice. A secure-link notice therefore never hides a block or a request.
              iBlocked -> {
                BlockedComposerBar(handle.value, peerLabel) {
                  safetySheet.value = "unblock"
                }
              }
              // canRequest holds only for a 1:1 thread with a target, not blocked and not
              // restricted. It also needs the thread's safety data to flag a request, or an entry
              // in ChatSafety.requests whose thread or publicId equals chatId, or whose thread
              // equals the peer id.
              canRequest -> {
                RequestComposerBar(
                  name = peerLabel,
                  onAccept = {
                    scope.launch {
                      // Runs in the screen's coroutine scope. notConnected is passed in so
                      // acceptRequest can update the connection flag the bars read.
                      acceptRequest(targetMeta, chatId, notConnected)
                    }
                  },
                  onDecline = {
                    scope.launch {
                      // Gets the router, so declining can leave the screen.
                      declineRequest(targetMeta, chatId, router)
                    }
                  },
                )
              }
              // Either the screen-level flag or the peer's own secure-link flag counts. The tap
              // opens the person by peer id, falling back to chatId when there is no target.
              notConnected.value || (nc2Peer != null && nc2Peer.notConnected) -> NotConnectedBanner(peerLabel) {
                router.openPerson(targetMeta?.peerId ?: chatId)
              }
              notice == null -> {
              // Placeholder precedence: plain "Message" when the secure link is off, then the
              // update wait, then the online wait. l10n is given a second, escaped string
              // alongside the English text.
              val messageLabel = when {
                !nc2On -> l10n("Message")
                // Only an explicit false counts; a null peer or an unknown hasDl falls through.
                nc2Peer?.hasDl == false -> l10n(
                  "Waiting for $peerLabel to update the app",
                  "$peerLabel \u0915\u0947 \u0910\u092a \u0905\u092a\u0921\u0947\u091f \u0915\u0930\u0928\u0947 \u0915\u0940 \u092a\u094d\u0930\u0924\u0940\u0915\u094d\u0937\u093e \u0939\u0948",
                )
                // Uses a true check, so a null peer or a null flag skips this text.
                nc2Peer?.waitingOnline == true -> l10n(
                  "Waiting for $peerLabel to come online",
                  "$peerLabel \u0915\u0947 \u0911\u0928\u0932\u093e\u0907\u0928 \u0906\u0928\u0947 \u0915\u0940 \u092a\u094d\u0930\u0924\u0940\u0915\u094d\u0937\u093e \u0939\u0948",
                )
                else -> l10n("Message")
              }
              // onNudgeTap overwrites the draft with the quick reaction and then calls the same
              // sendDraft as onSend. Any text typed before the tap is replaced rather than sent
              // with it.
              ChatComposer(
                value = draft.value,
                onValueChange = { value ->
                  draft.value = value
                  if (composerError.value != null && value.length <= 8000)
                  {
                    // The error is only cleared once the draft is 8000 characters or fewer, so it
                    // stays while the text is still longer than that.
                    composerError.value = null
                  }
                  // Throttled typing signal: at most one every 3 seconds.
                  val now = System.currentTimeMillis()
                  if (value.isNotBlank() && !isGroup &&
                    now - lastTypingSent.longValue > 3000L) {
                    // Example: with the last signal at 10 000 ms, a keystroke at 12 500 ms (2 500
                    // ms later) sends nothing, while one at 13 001 ms sends. Blank drafts and
                    // groups never signal. The timestamp advances even when there is no target.
                    if (targetMeta != null) Realtime.typing(targetMeta.peerId)
                    lastTypingSent.longValue = now
                  }
                },
                placeholder = messageLabel,
                reply = replyDraft.value,
                onCancelReply = { replyDraft.value = null },
                errorText = composerError.value,
                urgent = urgentArmed.value,
                onUrgentToggle = { urgentArmed.value = !urgentArmed.value },
                onNudge = if (isGroup) null else {
                  {
                    // Offered only in 1:1 chats, where onNudge is non-null; without a target the
                    // tap does nothing.
                    if (targetMeta != null) {
                      Realtime.nudge(targetMeta.peerId)
                    }
                  }
                },
                onSend = {
                  sendDraft(targetMeta, scope, optimisticIds, bubbles, me, draft, replyDraft, byKey,
                    composerError, urgentArmed, notConnected, null)
                },
                onSendWithEffect = { showFxSheet.value = true },
                onAttach = { showAttachSheet.value = true },
                onCamera = { launchCamera() },
                onMic = { showVoiceRecorder.value = true },
                requester = focus,
                // The chat's quick reaction (Love unless one was chosen) goes as a message of its own.
                nudgeLabel = quickReaction ?: ReactionKind.Love.wire,
                onNudgeTap = {
                  draft.value = quickReaction ?: ReactionKind.Love.wire
                  sendDraft(targetMeta, scope, optimisticIds, bubbles, me, draft, replyDraft, byKey,
                    composerError, urgentArmed, notConnected, null)
                },
              )
              }
              else -> Nc2ComposerNotice(
                text = notice.first,
                actionLabel = notice.second,
                onAction = notice.second?.let { label ->
                  {
                    // Dispatch depends on the label text, so these labels must match the ones in
                    // the notice above. "Set up", "Show code" and any other label fall through to
                    // SecureSetup. A notice without a label gets a null onAction, so it has no
                    // button handler.
                    when (label) {
                      "Continue with new key" -> if (targetMeta != null) {
                        scope.launch { confirmNewKey(targetMeta) }
                      }
                      "Retry" -> Nc2.start(ctx, router.userId)
                      else -> router.go(Screen.SecureSetup)
                    }
                  }
                },
                background = colors.bg,
                rule = colors.rule,
                color = colors.muted,
              )
            }
          }

          // Message action overlay: lifted bubble, reaction bar and action menu.
          val target = actionTarget.value
          // actionTarget holds the selected message together with its on-screen bounds. The
          // overlay exists only while it is non-null, and each closing path sets it back to null.
          if (target != null) {
            // The edit check excludes messages that are deleted, incoming, or in the Queued,
            // Sending or Failed state. It also requires the message to be secure and the secure
            // link to be on.
            val (selBubble, selBounds) = target
            // Only our own delivered secure messages can be edited.
            val editable = selBubble.nc2 && !selBubble.incoming &&
              !selBubble.deleted && nc2On && selBubble.status != MsgStatus.Queued && selBubble.status != MsgStatus.Failed && selBubble.status != MsgStatus.Sending
            // Reactions are (emoji, userId) pairs, and this keeps the emojis whose user is me so
            // the bar can mark them.
            val reacted = selBubble.reactions.filter { it.second == me }.map { it.first }.toSet()
            // In a group the sender is reported; in a 1:1 the peer.
            val reportPeer = if (isGroup) selBubble.senderId else peerId
            // Reporting needs an incoming, non-deleted message from someone other than "singha"
            // whom ChatSafety.canModerate accepts.
            val canReport = selBubble.incoming && !selBubble.deleted &&
              reportPeer != "singha" && ChatSafety.canModerate(reportPeer, false)
            // onReactions sets expanded to true and keeps the same message and bounds as the
            // target. onHide stores the hidden key through HiddenMessages and also adds it to the
            // hidden set held in state.
            val actions = buildActions(
              bubble = selBubble,
              editable = editable,
              onReply = {
                chatScreenStartReply(senderLabel, view, scope, replyDraft, focus, keyboard, selBubble)
              },
              onCopy = {
                clipboard.setText(AnnotatedString(selBubble.text))
                Connections.notify("Copied")
              },
              onReactions = {
                actionExpanded.value = true; actionTarget.value = selBubble to selBounds
              },
              onForward = { forwardFor.value = selBubble },
              onInfo = { infoFor.value = selBubble },
              // Hides the message on this device only.
              onHide = {
                HiddenMessages.hide(ctx, chatId, selBubble.key)
                hidden.value = hidden.value + selBubble.key
              },
              onUnsend = { unsendFor.value = selBubble },
              onReport = if (canReport && reportPeer != null) {
                {
                  // This handler is only passed when reporting is allowed and reportPeer is
                  // non-null; otherwise buildActions gets null for onReport.
                  reportMsg.value = selBubble
                }
              } else null,
            )
            // Deleted messages and chats where chatScreenReactLocked reports a lock cannot take
            // reactions.
            val canReact = !selBubble.deleted && !chatScreenReactLocked(chatId, meta, notConnected)
            // Reacting applies the emoji through applyReaction and then clears actionTarget, which
            // closes the overlay; dismissing clears it too.
            MessageActionOverlay(
              bubble = selBubble, anchor = selBounds, reactedEmojis = reacted,
              actions = actions, canReact = canReact, expanded = actionExpanded.value,
              onReact = { emoji ->
                applyReaction(me, scope, bubbles, meta, chatId, notConnected, selBubble, emoji)
                actionTarget.value = null
              },
              onDismiss = { actionTarget.value = null },
            )
          }

          // Drawn last, so it sits above the overlay and the screen. The pair is an effect and its
          // key, and the completion callback clears screenFx to remove it.
          screenFx.value?.let { (eff, key) ->
            ScreenEffectOverlay(eff, key, fxScale) { screenFx.value = null }
          }
        }
    }
}
