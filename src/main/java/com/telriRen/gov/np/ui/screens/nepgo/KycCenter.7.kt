/*
 * Draws one tappable row for a KYC document target. It looks up the stored document by the
 * target's kind and ref and derives its state. It then shows a thumbnail or placeholder, the
 * title, an optional subtitle, a detail line and a state chip. The state sets the border colour,
 * the detail wording and whether the text turns red. Tapping calls onOpen, and the click label
 * begins with "Add" when no document exists and with "Open" otherwise.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ---- one document row -------------------------------------------------
@Composable
internal fun DocRow(
    session: NepGoSession, target: DocTarget, extra: String? = null, onOpen: () -> Unit,
) {
    // d is null when the session holds no document for this kind and ref, and the thumbnail, click
    // label and detail branches all test for that.
    val d = session.docFor(target.kind, target.ref)
    val state = docState(d)
    // Rejected and expired are grouped as bad, which tints both the border and the detail text
    // red.
    val bad = state == KycState.Rejected || state == KycState.Expired
    Row(
        Modifier
            .fillMaxWidth().padding(bottom = 8.dp)
            .clip(Ng.shape)
            .background(Ng.card)
            .border(
                1.dp,
                if (bad) Ng.red.copy(alpha = 0.45f) else Ng.line,
                Ng.shape,
            )
            .clickable(onClickLabel = (if (d == null) "Add " else "Open ") + target.title) { onOpen() }
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 64 by 48 slot keeps rows aligned whether a photo or the placeholder is shown.
        Box(Modifier.size(width = 64.dp, height = 48.dp).clip(Ng.shapeSm)) {
            if (d != null) {
                KycThumb(
                    session, d.id, "${target.title} photo", Modifier.matchParentSize(),
                )
            } else {
                // The placeholder appears only when no document exists, with a selfie or camera
                // icon chosen by target.selfie.
                Box(
                    Modifier.matchParentSize().background(Ng.paper)
                        .border(1.dp, Ng.lineStrong, Ng.shapeSm),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        if (target.selfie) NgIcons.selfie else NgIcons.camera, null,
                        Modifier.size(20.dp), tint = Ng.muted,
                    )
                }
            }
        }
        Spacer(Modifier.width(12.dp))
        // The weight lets the text take the leftover width, so the chip stays at the row's right
        // edge.
        Column(Modifier.weight(1f)) {
            Text(
                target.title, color = Ng.ink, fontSize = 14.5.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2, overflow = TextOverflow.Ellipsis, lineHeight = 19.sp,
            )
            // Only car blue books show the car line under the title.
            val subtitle = if (target.kind == "bluebook" && target.carId != null) target.subtitle else null
            if (subtitle != null) {
                Text(
                    subtitle, color = Ng.ink, fontSize = 12.5.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, lineHeight = 17.sp,
                )
            }
            // A rejected document falls back to "Upload a new photo" when reject_reason is null or
            // blank. In other states not named here, the non-null parts are joined with a dot. For
            // example, last4 "1234" with no expiry and no extra gives "No. ending 1234".
            val detail =
                if (state == KycState.Rejected) (d?.reject_reason ?: "").ifBlank { "Upload a new photo" }
                else if (state == KycState.Expired) "Expired ${prettyIso(d?.expires_on)}. Upload the renewed one"
                else if (state == KycState.Missing) {
                    if (target.selfie) "Take it with your front camera" else "Add a clear photo"
                }
                else {
                    listOf(
                        d?.number_last4?.let { "No. ending $it" },
                        d?.expires_on?.let { "Expires ${prettyIso(it)}" },
                        extra,
                    ).filterNotNull().joinToString("  ·  ")
                        .ifBlank {
                            // This fallback applies only when the parts are all null. It shows the
                            // upload day when uploaded_at_ms is positive, and otherwise leaves the
                            // string empty.
                            d?.uploaded_at_ms?.takeIf { it > 0 }?.let { "Uploaded ${dayLabel(it)}" } ?: ""
                        }
                }
            // An empty detail is skipped, so no blank text line is laid out.
            if (detail.isNotBlank()) {
                Text(
                    detail, color = if (bad) Ng.red else Ng.muted,
                    fontSize = 12.5.sp, maxLines = 2, overflow = TextOverflow.Ellipsis, lineHeight = 17.sp,
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        KycChip(state)
    }
}
