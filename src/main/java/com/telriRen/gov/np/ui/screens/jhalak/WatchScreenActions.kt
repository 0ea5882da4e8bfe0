/*
 * Renders a horizontally scrolling row of action chips for one video: like, comments, share,
 * pop-out and, when allowed, report and block. The like chip updates videoState at once, then
 * calls the API in scope2, adopting the server's liked flag and count on success or restoring the
 * earlier video on failure. The other chips only set caller-owned MutableState flags or call
 * platform helpers, so the caller observes those states to open its sheets and dialogs.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.OutlinedFlag
import androidx.compose.material.icons.filled.PictureInPictureAlt
import androidx.compose.material.icons.filled.Share
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telriRen.gov.np.core.jhalak.JhalakApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * All state holders belong to the caller; this composable only writes to them from click handlers.
 */
@Composable
internal fun ActionRail(
    scope: LazyItemScope,
    video: JhalakApi.Video,
    signedIn: Boolean,
    scope2: CoroutineScope,
    snackState: MutableState<String?>,
    videoState: MutableState<JhalakApi.Video?>,
    id: String,
    showCommentsState: MutableState<Boolean>,
    ctx: Context,
    showReportState: MutableState<Boolean>,
    showBlockState: MutableState<Boolean>,
) {
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Read from the video passed in, so the chip shows the value from the last composition,
        // not from videoState.
        val liked = video.viewer.liked
        ActionChip(
            if (liked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
            fmtCount(video.counts.likes),
            color = if (liked) Jx.live else Jx.onDark,
        ) {
            // A signed-out tap only sets a snack message and leaves the video and network
            // untouched.
            if (!signedIn) {
                snackState.value = "Sign in to like."
                return@ActionChip
            }
            // Optimistic toggle: 5 likes while unliked becomes 6 and liked; a liked video at 0
            // would give -1, which coerceAtLeast clamps to 0.
            val nowLiked = !liked
            videoState.value = video.copy(
                viewer = video.viewer.copy(liked = nowLiked),
                counts = video.counts.copy(
                    likes = (video.counts.likes + (if (nowLiked) 1 else -1)).coerceAtLeast(0),
                ),
            )
            // Snapshot of the pre-tap video, used to undo the optimistic change if the request
            // throws.
            val before = video
            scope2.launch {
                runCatching { if (nowLiked) JhalakApi.like(id) else JhalakApi.unlike(id) }
                    .onSuccess { r ->
                        videoState.value = videoState.value?.let {
                            // Server values replace the optimistic ones on whatever video is
                            // current; if videoState became null meanwhile, it stays null.
                            it.copy(
                                viewer = it.viewer.copy(liked = r.liked),
                                counts = it.counts.copy(likes = r.likes),
                            )
                        }
                    }
                    .onFailure {
                        videoState.value = before
                        snackState.value = it.message
                    }
            }
        }
        ActionChip(Icons.Filled.ChatBubbleOutline, fmtCount(video.counts.comments)) {
            showCommentsState.value = true
        }
        ActionChip(Icons.Filled.Share, "Share") { shareVideo(ctx, video) }
        ActionChip(Icons.Filled.PictureInPictureAlt, "Pop out") {
            // Without an Activity context the tap does nothing.
            val activity = ctx as? Activity ?: return@ActionChip
            // Any exception from entering picture-in-picture is caught and dropped, so failure is
            // silent.
            runCatching {
                activity.enterPictureInPictureMode(
                    PictureInPictureParams.Builder()
                        .setAspectRatio(JhalakPip.aspect)
                        .build(),
                )
            }
        }
        // Report and Block appear only when canModerateOwner accepts the sign-in state, ownership
        // flag and owner.
        if (canModerateOwner(signedIn, video.viewer.is_owner, video.owner)) {
            ActionChip(Icons.Filled.OutlinedFlag, "Report") { showReportState.value = true }
            ActionChip(Icons.Filled.Block, "Block") { showBlockState.value = true }
        }
    }
}
