package com.telriRen.gov.np.ui.chat

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.browser.LinkRouter

/**
 * Link preview composable: draws a tappable card with the link's host, path and query.
 */
@Composable
private fun LinkPreview(url: String, isOutgoing: Boolean) {
    val c = LocalChatColors.current
    val context = LocalContext.current
    val normalized = if (url.startsWith("www.", ignoreCase = true)) "https://$url" else url
    val host = remember(normalized) {
        runCatching { (Uri.parse(normalized).host ?: "").removePrefix("www.") }.getOrDefault("")
    }
    // Path portion shown beneath the domain (e.g. "/abc123...")
    val path = remember(normalized) {
        runCatching {
            val u = Uri.parse(normalized)
            ((u.path ?: "") + (u.query?.let { "?$it" } ?: "")).let {
                if (it.length > 1) it else ""
            }
        }.getOrDefault("")
    }

    // Card colors follow message direction, reusing the quote palette.
    val bg = if (isOutgoing) c.outQuoteBg else c.inQuoteBg
    val leftBar = if (isOutgoing) c.outQuoteBar else c.inQuoteBar
    val domainColor = if (isOutgoing) c.outQuoteName else c.inQuoteName
    val pathColor = if (isOutgoing) c.outQuoteText else c.inQuoteText

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .widthIn(min = 160.dp)
            .height(IntrinsicSize.Min)
            .clip(RoundedCornerShape(9.dp))
            .background(bg)
            .clickable { runCatching { LinkRouter.open(context, normalized) } },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Colored left bar, stretches the full card height
        Box(
            Modifier
                .fillMaxHeight()
                .width(4.dp)
                .background(leftBar)
        )

        // Small globe icon with a faint tinted background square
        Box(
            modifier = Modifier
                .padding(start = 8.dp)
                .size(30.dp)
                .clip(RoundedCornerShape(7.dp))
                .background(leftBar.copy(alpha = 0.18f)),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Default.Language,
                contentDescription = null,
                modifier = Modifier.size(17.dp),
                tint = domainColor
            )
        }

        Column(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp)
        ) {
            // Domain (semi-bold)
            Text(
                text = host.ifEmpty { "Link" },
                color = domainColor,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Path / rest of URL (smaller, secondary)
            if (path.isNotEmpty()) {
                Text(
                    text = path,
                    color = pathColor,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
