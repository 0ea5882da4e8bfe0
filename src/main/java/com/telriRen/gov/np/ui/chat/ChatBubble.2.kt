package com.telriRen.gov.np.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telriRen.gov.np.ui.components.AudioBubble
import com.telriRen.gov.np.ui.components.VoiceAttachment

private val TailWidth = 7.dp

//region voice
@Composable
private fun VoiceRow(msg: ChatMsg, callbacks: RowCallbacks) {
    val colors = LocalChatColors.current
    // Incoming messages align to the start, outgoing ones to the end.
    val horizontal = if (msg.incoming) Alignment.Start else Alignment.End
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = horizontal) {
        // Only call this for messages that carry voice; a null msg.voice throws here.
        AudioBubble(
            fileId = msg.voice!!.fileId,
            durationMs = msg.voice.durationMs,
            out = !msg.incoming,
            encrypted = msg.encrypted,
        )
        // Indents by the tail width plus 6dp, so 13dp on each side.
        Row(
            modifier = Modifier.padding(horizontal = TailWidth + 6.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            MetaRow(msg, colors.inMeta, colors.readTick)
        }
    }
}
//endregion
