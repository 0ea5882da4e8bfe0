package com.telriRen.gov.np.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.l10n

// Width of the wedge on a bubble's bottom corner.
private val TAIL_WIDTH = 7.dp

// Note/failure line and the in-list waiting placeholder, under a bubble.
@Composable
private fun Footer(msg: ChatMsg, who: String, onRetry: () -> Unit) {
    val c = LocalChatColors.current
    // Inset by the tail wedge plus 6dp (7 + 6 = 13dp), so footer text starts past the tail instead
    // of under it.
    val modifier = Modifier.padding(horizontal = TAIL_WIDTH + 6.dp, vertical = 2.dp)

    // The note is shown in addition to any failure or waiting line below it.
    msg.note?.let {
        Text(it, modifier, color = c.amber, fontSize = 11.5.sp)
    }

    // A failure takes the place of the waiting line. With no failure, a queued message shows the
    // waiting line only when `who` is non-empty.
    val fail = msg.failNote
    if (fail != null) {
        // A failure is specific to one message: plain wording, with Retry where it
        // can actually be retried.
        Row(
            modifier = modifier,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // "Not delivered" is matched both raw and localized and shown as is. Any other reason
            // gets the "Not sent:" prefix. Weight without fill lets a long reason shrink so Retry
            // stays on the row.
            Text(
                text = if (fail != "Not delivered" && fail != l10n("Not delivered"))
                    l10n(
                        "Not sent: $fail",
                        "\u092d\u0947\u091c\u093e \u0928\u0939\u0940\u0902 \u0917\u092f\u093e: $fail"
                    )
                else fail,
                color = c.danger,
                fontSize = 12.sp,
                modifier = Modifier.weight(1f, fill = false),
            )
            if (msg.retryable) {
                Spacer(Modifier.width(8.dp))
                Text(
                    text = l10n("Retry"),
                    color = c.accent,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .clickable(onClick = onRetry)
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                )
            }
        }
    } else if (msg.status == MsgStatus.Queued && who.isNotEmpty()) {
        // Queued until the peer updates the app.
        Text(
            text = l10n(
                "Waiting for $who to update the app",
                "$who \u0915\u0947 \u0910\u092a \u0905\u092a\u0921\u0947\u091f \u0915\u0930\u0928\u0947 \u0915\u0940 \u092a\u094d\u0930\u0924\u0940\u0915\u094d\u0937\u093e \u0939\u0948"
            ),
            color = c.faint,
            fontSize = 11.5.sp,
            modifier = modifier,
        )
    }
}

// Reaction pills under a bubble, grouped per emoji. The row is aligned to the start
// when `right` is set and to the end otherwise.
@Composable
fun ReactionPills(
    reactions: List<Pair<String, String>>,
    me: String,
    right: Boolean,
    nameOf: (String) -> String,
    modifier: Modifier = Modifier,
    onOpen: (String) -> Unit,
) {
    // Pills are rebuilt only when the reactions or `me` change.
    val pills = remember(reactions, me) {
        ReactionLogic.pills(reactions.map { ReactionLogic.Entry(it.first, it.second) }, me)
    }
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(
            4.dp, if (right) Alignment.Start else Alignment.End
        ),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Keying on the pill id keeps each chip's state with its emoji when pills are added,
        // removed or reordered.
        pills.forEach { pill ->
            key(pill.id) {
                ReactionPillChip(pill, nameOf) { onOpen(pill.id) }
            }
        }
    }
}
