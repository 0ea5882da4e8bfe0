/*
 * Builds a dark verification card for a driver from the checks that driverChecks derives from the
 * profile. Counts of done, rejected-or-expired, missing and pending checks set the status line,
 * its tint, the corner icon, the animated progress bar and the button label. Each callback is
 * optional: a null onOpen hides the tappable list of unfinished checks, and a null onOpenDocs
 * hides the documents button.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.core.NepGoApi

@Composable
internal fun DriverProgressCard(me: NepGoApi.Me, onOpen: ((DriverCheck) -> Unit)?, onOpenDocs: (() -> Unit)?) {
    val checks = driverChecks(me)
    val done = checks.count { it.done }
    // Rejected and Expired both count as needing attention, and any non-zero count turns the
    // status text and icon red.
    val attention = checks.count { it.state == KycState.Rejected || it.state == KycState.Expired }
    val todo = checks.count { it.state == KycState.Missing }
    val pending = checks.count { it.state == KycState.Pending }
    val app = me.driver
    // Branch order sets precedence: a ready application wins over everything, then attention,
    // missing and pending. For example, one rejected and two missing checks show "1 needs
    // attention", not "2 still to add".
    val status = when {
        app?.ready == true -> "ready to drive"
        // Pluralises by count: 1 gives "1 needs attention", 3 gives "3 need attention".
        attention > 0 -> "$attention need${if (attention == 1) "s" else ""} attention"
        todo > 0 -> "$todo still to add"
        pending > 0 -> "under review"
        app?.status == "manual_review" -> "final check in progress"
        app?.status == "suspended" -> "driving paused"
        // Reached only when no check is rejected, expired, missing or pending. A status starting
        // with "rejected" reads as not approved, and any other status, or no application, reads as
        // "all set".
        app != null -> if (app.status?.startsWith("rejected") == true) "application not approved" else "all set"
        else -> "all set"
    }
    // coerceAtLeast(1) keeps an empty list from dividing by zero, which gives 0/1 = 0. Three done
    // of four targets 0.75, animated over 700 ms.
    val pct by animateFloatAsState(
        targetValue = done / checks.size.coerceAtLeast(1).toFloat(),
        animationSpec = tween(700, easing = FastOutSlowInEasing), label = "kyc-progress",
    )
    NgCard(bg = Ng.ink, fg = Ng.ink) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Eyebrow("Verification", color = Color.White.copy(alpha = 0.7f))
                SerifTitle("$done of ${checks.size} approved", size = 22.sp, color = Color.White)
                Text(
                    cap(status),
                    color = if (attention > 0) Color(0xFFFFB4B4) else Color.White.copy(alpha = 0.85f),
                    fontSize = 13.sp, lineHeight = 18.sp,
                )
            }
            Box(
                Modifier.size(46.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    if (attention > 0) NgIcons.alert else NgIcons.shield, null,
                    Modifier.size(22.dp), tint = if (attention > 0) Color(0xFFFFB4B4) else Color(0xFF9FD5B7),
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        // Overall progress bar.
        Box(
            Modifier.fillMaxWidth().height(6.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.15f)),
        ) {
            // The inner bar fills the fraction pct of the track's width, so 0.75 covers three
            // quarters of it.
            Box(Modifier.fillMaxWidth(pct).fillMaxHeight().clip(CircleShape).background(Color(0xFF3FB67A)))
        }
        // Steps not yet done — tappable to open them.
        if (onOpen != null) {
            // Rows keep the order driverChecks returns, and the spacer appears only if at least
            // one row follows.
            val remaining = checks.filter { !it.done }
            if (remaining.isNotEmpty()) Spacer(Modifier.height(8.dp))
            for (c in remaining) {
                Row(
                    Modifier.fillMaxWidth()
                        .clip(Ng.shapeSm)
                        .clickable(onClickLabel = "Open ${c.title}") { onOpen(c) }
                        .padding(vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(NgIcons.forDocKind(c.kind), null, Modifier.size(17.dp), tint = Color.White.copy(alpha = 0.8f))
                    Spacer(Modifier.width(10.dp))
                    Text(
                        c.title, color = Color.White, fontSize = 13.5.sp, lineHeight = 18.sp,
                        modifier = Modifier.weight(1f),
                        maxLines = 2, overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.width(8.dp))
                    // The chip shows each unfinished check's own state, so pending and rejected
                    // rows stay distinguishable.
                    KycChip(c.state)
                }
            }
        }
        if (onOpenDocs != null) {
            Spacer(Modifier.height(14.dp))
            InkButton(
                if (todo + attention > 0) "Upload documents" else "View documents",
                bg = Ng.green, icon = NgIcons.doc, onClick = onOpenDocs,
            )
        }
    }
}
