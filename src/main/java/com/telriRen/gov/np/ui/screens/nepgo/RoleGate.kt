/*
 * Shows a full-screen choice between riding and driving, revealed in steps after the screen opens.
 * A counter advanced by a one-shot coroutine controls the order: first a hero illustration, then
 * the rider card, then the driver card. `busy` holds the role whose request is pending. While it
 * is non-null, both cards are disabled and only the matching card shows a spinner. A tap calls
 * `onChoose` with "rider" or "driver", `onBack` leaves the screen, and `error` is passed to
 * `ErrorNote` below the cards.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.ui.components.StatusBar
import kotlinx.coroutines.delay

@Composable
fun RoleGate(busy: String?, error: String?, onBack: () -> Unit, onChoose: (String) -> Unit) {
    // Staggered reveal — two bold role cards building up.
    var shown by remember { mutableIntStateOf(0) }
    // Keyed on Unit, so it runs once when the screen enters composition and is not restarted when
    // `busy` or `error` change. Delays of 60, 110 and 110 ms move `shown` to 1 at about 60 ms, 2
    // at about 170 ms and 3 at about 280 ms. It stops at 3, the highest threshold checked below.
    LaunchedEffect(Unit) { repeat(3) { delay(if (it == 0) 60L else 110L); shown++ } }

    Column(Modifier.fillMaxSize().background(Ng.paper)) {
        StatusBar()
        Row(Modifier.fillMaxWidth().padding(start = 12.dp, end = 16.dp, top = 6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // The 40dp circle is the tap target and is larger than the 22dp icon. Clipping before
            // clickable keeps the press area round.
            Box(Modifier.size(40.dp).clip(CircleShape)
                .clickable(onClickLabel = "Leave NepGo") { onBack() },
                contentAlignment = Alignment.Center) {
                Icon(NgIcons.back, "Back", Modifier.size(22.dp), tint = Ng.ink)
            }
        }

        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(bottom = 32.dp)) {
            // The slide lambda receives the content's full height. `it / 6` makes the hero start a
            // sixth of its height lower, so a 120px hero rises 20px while fading in.
            AnimatedVisibility(shown >= 1,
                enter = fadeIn(tween(320)) + slideInVertically(tween(320)) { it / 6 }) {
                HeroIllo(Modifier.padding(top = 8.dp))
            }
            AnimatedVisibility(shown >= 2,
                enter = fadeIn(tween(320)) + slideInVertically(tween(320)) { it / 5 }) {
                // `enabled = busy == null` blocks a second choice while one is pending. The
                // remembered lambda keeps the same instance across recompositions until `onChoose`
                // itself changes.
                RoleCard(false, NgIcons.car, "Continue as Rider",
                    "Book rides, hire a driver for your own car, or rent a car from owners near you.",
                    features = listOf(
                        NgIcons.car to "Rides",
                        NgIcons.wheel to "Hire a driver",
                        NgIcons.key to "Rent a car",
                    ),
                    loading = busy == "rider", enabled = busy == null,
                    onClick = remember(onChoose) { { onChoose("rider") } })
            }
            // This spacer sits outside the animated blocks, so the gap is already reserved before
            // the driver card appears.
            Spacer(Modifier.height(14.dp))
            AnimatedVisibility(shown >= 3,
                enter = fadeIn(tween(320)) + slideInVertically(tween(320)) { it / 5 }) {
                RoleCard(true, NgIcons.wallet, "Continue as Driver",
                    "Earn by driving on your own schedule. Verified drivers only.",
                    features = listOf(
                        NgIcons.power to "Go online",
                        NgIcons.trend to "Earnings",
                        NgIcons.doc to "Documents",
                    ),
                    loading = busy == "driver", enabled = busy == null,
                    onClick = remember(onChoose) { { onChoose("driver") } })
            }

            // Placed after both cards so the note appears under the choice that produced it.
            ErrorNote(error)
            Spacer(Modifier.height(18.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(NgIcons.swap, null, Modifier.size(16.dp), tint = Ng.muted)
                Spacer(Modifier.width(8.dp))
                Text("You can switch between Rider and Driver any time from the top of the screen.",
                    fontSize = 12.5.sp, color = Ng.muted, lineHeight = 17.sp)
            }
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(NgIcons.shield, null, Modifier.size(16.dp), tint = Ng.muted)
                Spacer(Modifier.width(8.dp))
                Text("Riders and drivers are verified. Your documents are encrypted and only reviewed by the NepGo verification team.",
                    fontSize = 12.5.sp, color = Ng.muted, lineHeight = 17.sp)
            }
        }
    }
}

/**
 * `dark` swaps the whole palette: background, text colour, icon tile, chip background and chip
 * icon tint.
 */
@Composable
private fun RoleCard(
    dark: Boolean, icon: ImageVector, title: String, body: String,
    features: List<Pair<ImageVector, String>>,
    loading: Boolean, enabled: Boolean, onClick: () -> Unit,
) {
    // The same source is given to `pressScale` and to `clickable`, so the scale reacts to the
    // presses the card receives. With `indication = null`, the only press feedback left comes from
    // `pressScale`.
    val src = remember { MutableInteractionSource() }
    val fg = if (dark) Color.White else Ng.ink
    val subBg = if (dark) Color.White.copy(0.1f) else Ng.paper
    // Modifier order matters here. Clip comes before background so the fill follows `Ng.shape`.
    // Clickable comes before padding, so the whole card, padding included, is the press area.
    Column(
        Modifier.fillMaxWidth()
            .pressScale(src, 0.98f)
            .clip(Ng.shape)
            .background(if (dark) Ng.ink else Ng.card)
            .border(1.5.dp, Ng.ink, Ng.shape)
            .clickable(interactionSource = src, indication = null, enabled = enabled, onClickLabel = title, role = Role.Button, onClick = onClick)
            .padding(18.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(52.dp).clip(Ng.shapeSm)
                .background(if (dark) Ng.green else Ng.ink),
                contentAlignment = Alignment.Center) {
                Icon(icon, null, Modifier.size(28.dp), tint = Color.White)
            }
            // The weighted spacer takes all leftover width, pushing the spinner or chevron to the
            // far end whatever the icon size.
            Spacer(Modifier.weight(1f))
            // The spinner replaces the chevron in the same slot, so the header row keeps its
            // layout while loading.
            if (loading) {
                CircularProgressIndicator(Modifier.size(22.dp), color = fg, strokeWidth = 2.dp)
            } else {
                Box(Modifier.size(36.dp).clip(CircleShape)
                    .border(1.2.dp, fg.copy(alpha = 0.5f), CircleShape), contentAlignment = Alignment.Center) {
                    Icon(NgIcons.chevron, null, Modifier.size(18.dp), tint = fg)
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        SerifTitle(title, 24.sp, fg)
        Spacer(Modifier.height(4.dp))
        Text(body, fontSize = 14.sp, color = if (dark) Color.White.copy(0.78f) else Ng.muted, lineHeight = 20.sp)
        Spacer(Modifier.height(14.dp))
        // Chips wrap onto extra lines when the card is too narrow, with 6dp gaps in both
        // directions.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            features.forEach { (ic, label) ->
                Row(Modifier.clip(Ng.shapeSm).background(subBg)
                    .padding(horizontal = 8.dp, vertical = 5.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // On dark cards a fixed colour literal is used instead of `Ng.green`, so the
                    // chip icons stay visible against the translucent white background.
                    Icon(ic, null, Modifier.size(13.dp), tint = if (dark) Color(0xFF9FD5B7) else Ng.green)
                    Spacer(Modifier.width(5.dp))
                    // `maxLines = 1` keeps each chip one line high, so wrapping happens between
                    // chips rather than inside a label.
                    Text(label, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold, color = fg, maxLines = 1)
                }
            }
        }
    }
}
