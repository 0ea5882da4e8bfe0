/*
 * Builds the rider Account tab from KycCenter in Rider mode, given an extra dark card whose tap
 * calls onSwitchToDriver.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Rider account view, used as the rider "Account" tab. */
@Composable
fun RiderAccountTab(session: NepGoSession, onSwitchToDriver: () -> Unit) {
    KycCenter(session, mode = KycMode.Rider) {
        Spacer(Modifier.height(18.dp))
        // The whole card is the tap target, so a tap anywhere on it calls onSwitchToDriver;
        // matching fill and stroke give a dark card for the white text.
        NgCard(fill = Ng.ink, stroke = Ng.ink, onClick = onSwitchToDriver) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Clipping before the background makes the green fill follow Ng.shapeSm.
                Box(Modifier.size(46.dp).clip(Ng.shapeSm).background(Ng.green), contentAlignment = Alignment.Center) {
                    // A null content description marks the icon as decorative for accessibility
                    // services.
                    Icon(NgIcons.wheel, null, Modifier.size(24.dp), tint = Color.White)
                }
                Spacer(Modifier.width(12.dp))
                // Weight 1f gives the text column all width left in the Row, pushing the chevron
                // to the end.
                Column(Modifier.weight(1f)) {
                    Text("Become an NepGo driver", style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.ExtraBold, color = Color.White)
                    // 80% opacity sets the subtitle below the title.
                    Text("Earn GP besides fares when you verify as a driver.", style = MaterialTheme.typography.bodySmall,
                        color = Color.White.copy(alpha = 0.8f))
                }
                Icon(NgIcons.chevron, null, Modifier.size(16.dp), tint = Color.White)
            }
        }
    }
}
