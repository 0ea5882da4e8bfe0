package com.telriRen.gov.np.ui.chat

import com.telriRen.gov.np.core.nc2app.Nc2Msg
import com.telriRen.gov.np.ui.components.VoiceAttachment
import com.telriRen.gov.np.ui.effects.EffectKind
import com.telriRen.gov.np.ui.effects.ScreenEffect
import com.telriRen.gov.np.ui.effects.SendFx

/**
 * View-model message for a chat row, optionally backed by its raw [Nc2Msg].
 */
data class ChatMsg(
    val key: String,
    val id: String,
    val nc2: Boolean,
    val incoming: Boolean,
    val senderId: String,
    val text: String,
    val ts: Long,
    val status: MsgStatus = MsgStatus.None,
    val reactions: List<Pair<String, String>> = emptyList(),
    val replyKey: String? = null,       // target message key
    val replyMissing: Boolean = false,
    val edited: Boolean = false,
    val deleted: Boolean = false,
    val encrypted: Boolean = false,
    val olderFormat: Boolean = false,
    val urgent: Boolean = false,
    val sendFx: SendFx? = null,
    val screenFx: ScreenEffect? = null,
    val bgEffect: EffectKind? = null,
    val failNote: String? = null,
    val retryable: Boolean = false,
    val note: String? = null,
    val voice: VoiceAttachment? = null,
    val unsupported: Boolean = false,
    /** Raw NC-2 message behind this row, if any. */
    val nc2Raw: Nc2Msg? = null,
) {
    /** True when the message carries an attachment with a file id, a location, or a voice note. */
    val hasMedia: Boolean
        get() {
            // Read nc2Raw into a local once so the smart cast to non-null holds for the checks
            // below.
            val raw = nc2Raw
            if (raw != null) {
                // An attachment with an empty fid does not count as media, so a message whose
                // attachments all lack ids falls through to the location and voice checks.
                if (raw.atts.any { it.fid.isNotEmpty() }) return true
                if (raw.loc != null) return true
            }
            // Without nc2Raw, only a voice note can make this true.
            return voice != null
        }

    /** True when the message isn't deleted and has non-blank [text] worth copying. */
    val canCopy: Boolean
        get() = !deleted && text.isNotBlank()
}
