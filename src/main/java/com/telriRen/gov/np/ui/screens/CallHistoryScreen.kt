package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallMade
import androidx.compose.material.icons.filled.CallMissed
import androidx.compose.material.icons.filled.CallReceived
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telriRen.gov.np.CallKind
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.components.GlobalTopBar
import com.telriRen.gov.np.ui.theme.Tokens
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Call history: the signed-in user's recent calls (GET /v1/calls/history), each with a call-back button. */
@Composable
fun CallHistoryScreen(router: Router) {
    var rows by remember { mutableStateOf<List<Api.CallHistoryRow>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        runCatching { Api.callHistory() }
            .onSuccess { rows = it.sortedByDescending { r -> r.started_at_ms } }
            .onFailure { error = it.message ?: "Could not load call history" }
    }
    Column(Modifier.fillMaxSize().background(Tokens.bgScreen)) {
        GlobalTopBar(title = nl("Call history", "कल इतिहास", "कॉल इतिहास"), onBack = { router.go(Screen.Home) })
        val list = rows
        when {
            error != null -> Text(error!!, color = Tokens.danger, modifier = Modifier.padding(24.dp))
            list == null -> Text(nl("Loading…", "लोड हुँदैछ…", "लोड हो रहा है…"), color = Tokens.text2, modifier = Modifier.padding(24.dp))
            list.isEmpty() -> Text(nl("No calls yet", "अहिलेसम्म कुनै कल छैन", "अभी कोई कॉल नहीं"), color = Tokens.text2, modifier = Modifier.padding(24.dp))
            else -> LazyColumn(Modifier.weight(1f)) {
                items(list, key = { it.call_id }) { r -> CallHistoryItem(r) { kind, name -> router.openCall(r.peer_id, kind, name) } }
            }
        }
    }
}

@Composable
private fun CallHistoryItem(r: Api.CallHistoryRow, onCall: (CallKind, String) -> Unit) {
    val name = r.peer_name?.takeIf { it.isNotBlank() } ?: r.peer_id
    val video = r.kind.equals("video", ignoreCase = true)
    val missed = r.status == "missed" || r.status == "declined"
    val outgoing = r.direction == "outgoing"
    Column {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(
                when { missed && !outgoing -> Icons.Filled.CallMissed; outgoing -> Icons.Filled.CallMade; else -> Icons.Filled.CallReceived },
                contentDescription = null,
                tint = if (missed) Tokens.danger else Tokens.success,
                modifier = Modifier.size(20.dp),
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(name, color = if (missed) Tokens.danger else Tokens.text, fontSize = Tokens.tTitle, fontWeight = FontWeight.Medium)
                val what = (if (video) nl("Video", "भिडियो", "वीडियो") else nl("Voice", "आवाज", "वॉइस")) + " · " + statusLabel(r)
                Text("$what · " + SimpleDateFormat("d MMM, HH:mm", Locale.getDefault()).format(Date(r.started_at_ms)),
                    color = Tokens.text2, fontSize = Tokens.tSub)
            }
            IconButton(onClick = { onCall(if (video) CallKind.Video else CallKind.Voice, name) }) {
                Icon(if (video) Icons.Filled.Videocam else Icons.Filled.Call, contentDescription = "Call $name", tint = Tokens.primary)
            }
        }
        HorizontalDivider(thickness = 0.5.dp, color = Tokens.border)
    }
}

// "Missed", "Declined", or the talk time (m:ss) of an answered call.
private fun statusLabel(r: Api.CallHistoryRow): String = when (r.status) {
    "missed" -> nl("Missed", "छुटेको", "मिस्ड")
    "declined" -> nl("Declined", "अस्वीकार", "अस्वीकृत")
    else -> {
        val s = r.duration_ms / 1000
        "%d:%02d".format(s / 60, s % 60)
    }
}
