package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.chat.LocalChatColors

/** Chat thread notes and bars: the empty-thread note, restricted strip, request bar and not-connected banner. */
@Composable
internal fun ChatEmptyState(peerLabel: String) {
    val c = LocalChatColors.current
    Column(Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 48.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(peerLabel, color = c.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(6.dp))
        Text(nl("No messages yet. Say hello!", "अहिलेसम्म कुनै सन्देश छैन। नमस्ते भन्नुहोस्!"),
            color = c.faint, fontSize = 13.5.sp, textAlign = TextAlign.Center)
    }
}

/** Strip above the composer in a restricted chat; tapping it offers to unrestrict. */
@Composable
internal fun RestrictedStrip(who: String, onUnrestrict: () -> Unit) {
    val c = LocalChatColors.current
    Row(
        Modifier.fillMaxWidth().background(c.surface).clickable(onClick = onUnrestrict).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(nl("You restricted $who", "तपाईंले $who लाई सीमित गर्नुभयो"), color = c.muted, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Text(nl("Unrestrict", "सीमा हटाउनुहोस्"), color = c.accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Replaces the composer while a first-contact request is pending: Accept or Decline. */
@Composable
internal fun RequestComposerBar(name: String, onAccept: () -> Unit, onDecline: () -> Unit) {
    val c = LocalChatColors.current
    Column(Modifier.fillMaxWidth().background(c.bg).navigationBarsPadding()) {
        HorizontalDivider(thickness = 0.5.dp, color = c.rule)
        Text(
            nl("$name wants to message you. They won't know you've seen this until you accept.",
                "$name तपाईंलाई सन्देश पठाउन चाहनुहुन्छ। तपाईंले स्वीकार नगरेसम्म उहाँलाई थाहा हुँदैन।"),
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp), color = c.muted, fontSize = 13.sp,
        )
        Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, bottom = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(nl("Accept", "स्वीकार"),
                modifier = Modifier.weight(1f).clip(RoundedCornerShape(10.dp)).background(c.accent).clickable(onClick = onAccept).padding(vertical = 10.dp),
                color = c.onAccent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
            Spacer(Modifier.width(0.dp))
            Text(nl("Decline", "अस्वीकार"),
                modifier = Modifier.weight(1f).clip(RoundedCornerShape(10.dp)).background(c.surface).clickable(onClick = onDecline).padding(vertical = 10.dp),
                color = c.danger, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        }
    }
}

/** Replaces the composer when the peer is not a connection yet; tapping opens their profile. */
@Composable
internal fun NotConnectedBanner(peerLabel: String, onOpenProfile: () -> Unit) {
    val c = LocalChatColors.current
    Column(Modifier.fillMaxWidth().background(c.bg).navigationBarsPadding()) {
        HorizontalDivider(thickness = 0.5.dp, color = c.rule)
        Column(Modifier.fillMaxWidth().clickable(onClick = onOpenProfile).padding(horizontal = 20.dp, vertical = 12.dp)) {
            Text(nl("You're not connected with $peerLabel", "तपाईं $peerLabel सँग जोडिनुभएको छैन"), color = c.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Text(nl("Open their profile to connect.", "जोडिन उहाँको प्रोफाइल खोल्नुहोस्।"), color = c.faint, fontSize = 12.5.sp)
        }
    }
}
