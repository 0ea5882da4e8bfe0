/*
 * Renders the comments sheet for one video from state owned elsewhere: the count, the comment list
 * and every MutableState come in through the constructor and are handed on to the row, paging,
 * empty-state and posting helpers, which read and write the same objects. Top to bottom, the sheet
 * shows a count header, a lazy list of filtered comments followed by either a paging footer or an
 * empty placeholder, an optional error line, and a composer whose form depends on disabled and
 * signedIn. Posting trims the draft, sets sending, then launches postComment on the supplied
 * scope. Content is a ColumnScope extension, so it must be called from inside a Column.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.core.ChatSafety
import com.telriRen.gov.np.core.jhalak.JhalakApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Panel body: header, comment list, and the sticky composer at the bottom.
// Content of the comments ModalBottomSheet.

internal class CommentsSheetContent(
    private val listState: LazyListState,
    private val signedIn: Boolean,
    private val count: MutableLongState,
    private val items: SnapshotStateList<JhalakApi.Comment>,
    private val isOwner: Boolean,
    private val video: JhalakApi.Video,
    private val confirmDelete: MutableState<JhalakApi.Comment?>,
    private val modMenu: MutableState<String>,
    private val reportC: MutableState<JhalakApi.Comment?>,
    private val blockC: MutableState<JhalakApi.Comment?>,
    private val end: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val cursor: MutableState<String?>,
    private val err: MutableState<String?>,
    private val disabled: MutableState<Boolean>,
    private val draft: MutableState<String>,
    private val sending: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val onCountChange: ((Long) -> Unit),
) {
    /**
     * The inner Column fills 92% of the available height, and imePadding lifts the composer above
     * the soft keyboard. The header reads count rather than the list size, so comments that are
     * hidden or blocked still count toward the number shown.
     */
    @Composable
    fun ColumnScope.Content() {
        // --- Body ---
        Column(
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.92f)
                .imePadding(),
        ) {
            // Header
            Text(
                text = if (count.longValue == 1L) "1 comment" else "${fmtCount(count.longValue)} comments",
                color = Jx.ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(bottom = 8.dp),
            )
            // This divider separates the header from the scrolling list.
            HorizontalDivider(color = Jx.line)

            // Comment list
            LazyColumn(
                state = listState,
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(vertical = 8.dp),
            ) {
                // Skip comments the user hid or whose authors they blocked
                val visible = items.filter {
                    // The filter reruns over the whole items list on every recomposition of the
                    // list content. A comment is dropped if the viewer hid it under the
                    // "jhalak_comment" scope or if its author is blocked, checked by both user_id
                    // and handle.
                    !ChatSafety.isHiddenItem("jhalak_comment", it.id) &&
                        !ChatSafety.isAuthorBlocked(it.author.user_id, it.author.handle)
                }
                // Keys are comment ids, which keeps each row's state tied to its comment when
                // items are inserted or removed. Compose rejects duplicate keys, so ids must be
                // unique within visible.
                items(visible, key = { it.id }) { comment ->
                    CommentRow(
                        comment = comment,
                        signedIn = signedIn,
                        isOwner = isOwner,
                        video = video,
                        confirmDelete = confirmDelete,
                        modMenu = modMenu,
                        reportC = reportC,
                        blockC = blockC,
                    )
                }
                // Paging footer while more comments may follow
                if (!end.value) {
                    // The footer item sits after every row and is emitted only while end is false,
                    // so it drops out on the next recomposition after end turns true.
                    item {
                        // LoadMoreComments receives the shared paging state (items, loading, end,
                        // cursor, err) for this video.
                        LoadMoreComments(
                            items = items,
                            loading = loading,
                            end = end,
                            video = video,
                            cursor = cursor,
                            err = err,
                        )
                    }
                }
                // The placeholder checks the unfiltered items, not visible. If end is true and
                // items holds three comments that are all from blocked authors, no rows are shown
                // and no placeholder appears either. The placeholder is also suppressed while err
                // holds a message.
                if (end.value && items.isEmpty() && err.value == null) {
                    item {
                        EmptyComments(disabled = disabled)
                    }
                }
            }

            // Error state
            err.value?.let {
                // The error line is drawn outside the LazyColumn, so it stays in view however far
                // the list is scrolled. It shows whatever string err currently holds.
                Text(
                    text = it,
                    color = Jx.live,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                )
            }

            // This divider separates the list and the error line from the composer.
            HorizontalDivider(color = Jx.line)

            // Composer — sticky at bottom
            when {
                // Branches are tried in order, so disabled wins: signed-in and signed-out viewers
                // alike see this message while comments are off.
                disabled.value -> Text(
                    text = "Comments are turned off",
                    color = Jx.ink3,
                    fontSize = 13.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp)
                        .navigationBarsPadding(),
                )
                // This branch is reached only when comments are enabled and the viewer is signed
                // out.
                !signedIn -> Text(
                    text = "Sign in to join the conversation.",
                    color = Jx.ink2,
                    fontSize = 14.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp)
                        .navigationBarsPadding(),
                )
                else -> Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                        .navigationBarsPadding(),
                ) {
                    // The row pairs the weighted text field with the fixed-size send button.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // take(1000) caps the draft at 1000 characters, so longer typed or pasted
                        // text is cut and draft never exceeds the limit. The field grows to five
                        // lines and then scrolls. The keyboard action is Default, so only the
                        // button posts.
                        OutlinedTextField(
                            value = draft.value,
                            onValueChange = { draft.value = it.take(1000) },
                            placeholder = {
                                Text("Write a comment…",
                                    color = Jx.ink3,
                                    fontSize = 15.sp)
                            },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(20.dp),
                            maxLines = 5,
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Default),
                        )
                        // The 6 dp spacer and the 42 dp button together take up 48 dp of the row
                        // beside the field.
                        Spacer(Modifier.width(6.dp))
                        // Send button
                        val canSend = draft.value.isNotBlank() && !sending.value
                        // canSend controls both the fill colour and whether the click is enabled.
                        // A draft of "   " is blank, so the button stays grey and inert, as it
                        // does while a send is in flight.
                        Box(
                            Modifier
                                .size(42.dp)
                                .clip(CircleShape)
                                .background(
                                    if (canSend) Jx.green else Jx.line
                                )
                                .clickable(enabled = canSend) {
                                    // The trimmed body is captured before launching, so "  hi " is
                                    // posted as "hi" and later edits to the draft do not change
                                    // what is sent.
                                    val body = draft.value.trim()
                                    // Setting sending before the launch turns canSend false, so
                                    // the button disables on the next recomposition. Nothing in
                                    // this class sets sending back; it is handed to postComment.
                                    sending.value = true
                                    // The coroutine runs in the scope passed to the constructor,
                                    // so it lives only as long as that scope.
                                    scope.launch {
                                        // postComment receives the shared list, count, callback,
                                        // sending, draft, err, disabled and listState, so its
                                        // results reach this sheet through those objects.
                                        postComment(
                                            video = video,
                                            body = body,
                                            items = items,
                                            count = count,
                                            onCountChange = onCountChange,
                                            sending = sending,
                                            draft = draft,
                                            err = err,
                                            disabled = disabled,
                                            listState = listState,
                                        )
                                    }
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            // While sending is true, a small white spinner replaces the send icon.
                            if (sending.value) {
                                @Suppress("DEPRECATION")
                                CircularProgressIndicator(
                                    Modifier.size(16.dp),
                                    color = Color.White,
                                    strokeWidth = 2.dp,
                                )
                            } else {
                                // The icon is white on the active fill and muted on the grey fill,
                                // following canSend.
                                Icon(
                                    Icons.AutoMirrored.Filled.Send,
                                    contentDescription = "Post comment",
                                    tint = if (canSend) Color.White else Jx.ink3,
                                    modifier = Modifier.size(18.dp),
                                )
                            }
                        }
                    }
                    // Char counter when near limit
                    if (draft.value.length > 900) {
                        // The counter appears from 901 characters: 950 shows "950 / 1000" in a
                        // muted colour, and 1000, the cap set by take, switches to the alert
                        // colour. The 52 dp end padding keeps the counter clear of the 48 dp taken
                        // by the button and spacer.
                        Text(
                            text = "${draft.value.length} / 1000",
                            color = if (draft.value.length >= 1000) Jx.live else Jx.ink3,
                            fontSize = 11.sp,
                            modifier = Modifier
                                .align(Alignment.End)
                                .padding(top = 2.dp, end = 52.dp),
                        )
                    }
                }
            }
        }
    }
}
