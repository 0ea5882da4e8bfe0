package com.telriRen.gov.np.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.ChatRowModel
import com.telriRen.gov.np.core.Realtime
import com.telriRen.gov.np.core.nc2app.Nc2
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID

/**
 * Re-encodes a captured picture as JPEG and sends it using the current SendMode:
 * Secure → NC2 media message; Legacy → vault-upload, then post a vault link
 * in the conversation; Blocked → no-op.
 */
private suspend fun sendPicture(
    ctx: Context,
    uri: Uri,
    target: ChatRowModel,
    optimisticIds: MutableSet<String>,
    bubbles: SnapshotStateList<UiBubble>,
    me: String,
) {
    // Any failure, including a failed upload or send, is swallowed here, and the file delete below
    // still runs.
    try {
        val raw = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return
        val bmp = BitmapFactory.decodeByteArray(raw, 0, raw.size) ?: return
        val out = ByteArrayOutputStream()
        // Re-encoding turns any decodable input into JPEG at quality 85 (0–100), so the
        // "image/jpeg" type sent below always holds.
        bmp.compress(Bitmap.CompressFormat.JPEG, 85, out)
        val jpeg = out.toByteArray()
        when (sendMode()) {
            SendMode.Secure -> Nc2.sendMedia(target.peerId, jpeg, "image/jpeg", "photo.jpg", bmp.width.toLong(), bmp.height.toLong())
            SendMode.Legacy -> {
                // Seconds since epoch, so two photos taken within one second get the same name.
                val name = "photo-${System.currentTimeMillis() / 1000}.jpg"
                val up = Api.vaultUpload(jpeg, name, "image/jpeg")
                val text = "📎 Photo: diginpl://vault/${up.id}"
                val id = UUID.randomUUID().toString()
                // One id is shared by optimisticIds, the send and the local bubble, tying the
                // three together.
                optimisticIds.add(id)
                Realtime.send(target.peerId, text, emptyList(), false, id)
                bubbles.add(UiBubble(id, text, false, false, "✓ sent", authorPeerId = me))
            }
            // Nothing is sent, but the capture file is still deleted.
            SendMode.Blocked -> { /* locked */ }
        }
    } catch (e: Throwable) {}
    // Delete the captured picture file once it has been handled.
    try { (uri.path?.let { File(it) })?.delete() } catch (e: Throwable) {}
}
