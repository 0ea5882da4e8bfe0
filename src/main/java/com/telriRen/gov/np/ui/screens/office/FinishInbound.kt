package com.telriRen.gov.np.ui.screens.office

import android.content.Context
import android.net.Uri

/** Writes the saved bytes back to the inbound document's content URI. */
internal fun finishInbound(ctx: Context, st: EditorState, bytes: ByteArray) {
    // inboundUri holds the content URI string that OfficeInbound recorded from the intent.
    OfficeShare.writeBack(ctx, Uri.parse(st.target.inboundUri), bytes)
}
