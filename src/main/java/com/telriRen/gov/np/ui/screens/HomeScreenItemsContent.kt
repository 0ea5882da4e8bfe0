/*
 * Draws the chat row at index i of the home list, joining the row model with per-peer safety
 * metadata and live presence. Metadata supplies the mute flag, a group name or nickname, and a
 * group photo. A tap opens the AI screen for the AI row and the matching chat for any other row.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.core.ChatRowModel
import com.telriRen.gov.np.core.ChatSafety
import com.telriRen.gov.np.core.Presence
import com.telriRen.gov.np.ui.components.AvatarCircle
import com.telriRen.gov.np.ui.components.PresenceRing
import com.telriRen.gov.np.ui.components.PresenceState

@Composable
internal fun LazyItemScope.HomeScreenItemsContent(
    items: List<Any?>,
    safetyVersion: Int,
    now: Long,
    router: Router,
    i: Int,
) {
    run {
      // The cast throws if the item at i is not a ChatRowModel, so callers must pass only indexes
      // of chat rows.
      val row = items[i] as ChatRowModel
      // A negative safetyVersion skips the lookup and leaves meta null, so no mute, nickname or
      // group photo applies to the row.
      val meta = if (safetyVersion >= 0) ChatSafety.metaFor(row.peerId) else null
      val muted = meta?.mute?.activeAt(now) == true
      // Ids starting with "group." use a non-blank group name, and other peers use a nickname; a
      // null result falls back to row.name.
      val groupNick =
          if (row.peerId.startsWith("group."))
              meta?.group?.name?.takeIf { it.isNotBlank() }
          else meta?.nicknameFor(row.peerId, row.handle)
      ChatRow(
          // A contact the socket reports online gets the green presence ring (its avatar fits inside).
          avatar = {
              when {
                  row.isAi -> AiAvatar()
                  Presence.observe(row.peerId) -> PresenceRing(PresenceState.Online) { AvatarCircle(row.initials, size = 34.dp) }
                  meta?.group?.photoUrl != null -> AsyncImage(model = meta.group.photoUrl, contentDescription = null,
                      contentScale = ContentScale.Crop, modifier = Modifier.size(38.dp).clip(CircleShape))
                  else -> AvatarCircle(row.initials)
              }
          },
          name = groupNick ?: row.name,
          handle = row.suffix,
          ts = row.timestamp,
          preview = row.preview,
          encrypted = row.showLock,
          attachment = row.showAttach,
          unread = row.unread,
          sovereign = row.sovereign,
          muted = muted,
      ) {
        if (row.isAi) router.go(Screen.Ai) else router.openChat(row.routeId)
      }
    }
}
