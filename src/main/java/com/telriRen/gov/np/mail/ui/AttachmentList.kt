/*
 * Draws one bordered chip per pending attachment inside the caller's flow row. Each chip reads its
 * entry's error and att to show one of three states: failed, uploading, or done with its size. A
 * failed chip that still has a uri becomes clickable and hands its key and uri to
 * uploadAttachment. The close button removes the entry from that same list and then calls
 * markTouched.
 */
package com.telriRen.gov.np.mail.ui

import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.mail.MailFiles
import com.telriRen.gov.np.ui.theme.PaperColors

import kotlinx.coroutines.CoroutineScope

// The attachment chip row; a failed chip retries its upload when tapped.
@ExperimentalLayoutApi
internal class AttachmentList(
  private val atts: SnapshotStateList<PendingAtt>,
  private val p: PaperColors,
  private val scope: CoroutineScope,
  private val ctx: Context,
  private val dirty: MutableIntState,
  private val status: MutableState<String>
) {
  /**
   * Declared on FlowRowScope, so it can only be invoked inside a FlowRow, which lays the chips out
   * as its children.
   */
  @Composable
  operator fun FlowRowScope.invoke() {
    atts.forEach { c ->
      Row(
        Modifier.clip(RoundedCornerShape(10.dp))
          .border(1.dp, if (c.error != null) p.danger else p.border, RoundedCornerShape(10.dp))
          .background(p.surface)
          .clickable(enabled = c.error != null && c.uri != null) {
            // The clickable guard already requires a uri, so this let only narrows the nullable
            // value. The key tells uploadAttachment which entry to retry.
            c.uri?.let {
              uploadAttachment(scope, ctx, atts, dirty, status, c.key, it, true)
            }
          }
          .padding(start = 10.dp, top = 4.dp, end = 2.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically
      ) {
        // Error is checked first, so an entry that has both an error and an att still shows as
        // failed. A null att means uploading only when there is no error.
        when {
          c.error != null -> Icon(Icons.Filled.ErrorOutline, null, modifier = Modifier.size(16.dp), tint = p.danger)
          c.att == null -> CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp, color = p.green)
          else -> Icon(Icons.Filled.AttachFile, null, modifier = Modifier.size(16.dp), tint = p.green)
        }
        Spacer(Modifier.width(6.dp))
        // Caps the text at 180dp so a long file name ellipsizes on one line instead of widening
        // the chip.
        Column(Modifier.widthIn(max = 180.dp)) {
          Text(c.name, color = p.ink, fontSize = 13.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
          Text(
            when {
              // Uses the same check order as the icon above, so the icon and caption always agree.
              c.error != null -> "Upload failed. Tap to retry"
              c.att == null -> "Uploading"
              else -> MailFiles.humanSize(c.size)
            },
            color = if (c.error != null) p.danger else p.ink3,
            fontSize = 11.sp
          )
        }
        IconButton({
          // Removes this entry object at any state, even mid-upload, then passes the same dirty
          // and status states to markTouched.
          atts.remove(c)
          markTouched(dirty, status)
        }, Modifier.size(32.dp)) {
          Icon(Icons.Filled.Close, "Remove ${c.name}", modifier = Modifier.size(16.dp), tint = p.ink3)
        }
      }
    }
  }
}
