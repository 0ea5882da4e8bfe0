package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.ui.theme.Tokens
import kotlinx.coroutines.launch

/** A stored document thumbnail. Shows a spinner until the bitmap lands,
 *  then swaps to the real image; a failed load shows an error mark. */
@Composable
fun KycThumb(
    session: NepGoSession,
    docId: String,
    desc: String,
    modifier: Modifier,
    scale: ContentScale = ContentScale.Crop,
    /** Show the in-tile retry button when this photo fails to load.
     *  When `false`, a failed thumb just shows the alert icon. */
    showRetry: Boolean = false,
) {
    val img      = session.thumbs[docId]
    val err      = session.thumbErr[docId]
    // Scope for the Retry tap.
    val callbackScope = rememberCoroutineScope()
    // Kicks off the fetch unless the image is already loaded.
    LaunchedEffect(docId) {
        // Keyed on docId only, so this runs once per document id; a failed load is not refetched
        // here, only through the Retry button.
        if (img == null) session.loadThumb(docId)
    }
    // Spoken label; appends the load error when the photo failed.
    val screenReader = if (img == null && err != null) "$desc. Couldn't load the photo: $err" else desc
    Box(
        // semantics on the Box so the label covers every state of the tile.
        modifier = modifier
            .background(Tokens.bgTile)   // theme-dynamic tile fill
            .semantics { contentDescription = screenReader },
        contentAlignment = Alignment.Center,
    ) {
        // Branch order matters: an image wins over an error, and the retry card must come before
        // the bare error mark or it would never show.
        when {
            // No description on the image or icons: the Box semantics already carry the label, so
            // a second one would be read twice.
            img != null -> Image(img, null, Modifier.matchParentSize(), contentScale = scale)
            err != null && showRetry -> {
                // Compact in-tile error card: icon, headline, the
                // underlying error and a Retry button.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(
                        NgIcons.alert,
                        null,
                        Modifier.size(26.dp),
                        tint = Ng.muted,
                    )
                    Spacer(Modifier.height(8.dp))
                    // Headline; the underlying error goes into the
                    // caption Text below.
                    Text(
                        "Couldn't show this photo",
                        color = Ng.ink,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.height(2.dp))
                    Text(
                        err,
                        color = Ng.muted,
                        fontSize = 12.5.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 17.sp,
                        maxLines = 4,
                    )
                    Spacer(Modifier.height(10.dp))
                    GhostButton(
                        "Retry",
                        onClick = {
                            callbackScope.launch {
                                session.loadThumb(docId)
                            }
                        },
                        icon      = NgIcons.refresh,
                        fullWidth = true,
                    )
                }
            }
            // Reached only when the load failed and showRetry is false.
            err != null -> {
                // Small failure mark without a retry affordance.
                Icon(
                    NgIcons.alert,
                    null,
                    Modifier.size(20.dp),
                    tint = Ng.faint,
                )
            }
            else -> CircularProgressIndicator(
                Modifier.size(18.dp), color = Ng.green, strokeWidth = 2.dp,
            )
        }
    }
}
