package com.telriRen.gov.np.core.nc2app

import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.nc2.Attachment
import com.telriRen.gov.np.core.nc2.Body
import com.telriRen.gov.np.core.nc2.DLStore
import com.telriRen.gov.np.core.nc2.DeviceKeys
import com.telriRen.gov.np.core.nc2.Envelope
import com.telriRen.gov.np.core.nc2.Head
import com.telriRen.gov.np.core.nc2.Header
import com.telriRen.gov.np.core.nc2.Nc2Exception
import com.telriRen.gov.np.core.nc2.Nc2File
import com.telriRen.gov.np.core.nc2.Payload
import com.telriRen.gov.np.core.nc2.Payloads
import com.telriRen.gov.np.core.nc2.Prim
import com.telriRen.gov.np.core.nc2.Statements
import com.telriRen.gov.np.core.nc2.hex
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

object Nc2 {
    // --- own key state --------------------------------------------------------------------

    private var dk: DeviceKeys? = null

    private var me = ""                          // user id of the account on this phone

    private val mutex = Mutex()
    private val dls = HashMap<String, DLStore>()
    private val keyViews = HashMap<String, PeerKeys>()

    /** Sends an HK request to this account's other devices, holding the global mutex.
     *  Best-effort: a failure while sending is ignored. */
    private suspend fun askOtherDevicesInner() {
        mutex.withLock {
            val k = dk ?: return
            refreshUsersLocked(listOf(me))
            val mine = keyViews[me] ?: return
            val (targets, excluded) = Nc2Plan.targets(k.id, listOf(mine), serverNow(), System.currentTimeMillis())
            // With no other eligible devices nothing is sent.
            if (targets.isEmpty()) return
            val cmid = reserveDseq(Nc2Plan.cidKey(4, listOf(me)))
            val cid = Prim.random(16)
            // The request carries the DL head this device is at.
            val head = mine.store.head ?: return
            val header = Header(
                type = 4, to = listOf(me), fromU = me, fromD = k.id,
                t = listOf(me), cid = cid, ts = serverNow(), cmid = cmid,
                hd = listOf(Head(me, head.dl.ver, head.hash)), diff = targets.map { it.dev }, excl = excluded,
                v = 3,
            )
            val boxed = Envelope.seal(k, header, Payloads.encode(Payload(33, Body.HkReq(emptyList()))), targets, null)
            // Wraps are emitted in sorted key order so the keys array has a stable order.
            val keysArr = JSONArray(); boxed.wraps.toSortedMap().forEach { keysArr.put(b64(it.value)) }
            try {
                val body = JSONObject().put("to", me).put("cmid", b64(cid))
                    .put("env", b64(boxed.env)).put("keys", keysArr)
                    .put("hw", JSONObject.NULL).put("files", JSONArray()).put("prio", false)
                http("POST", "/v2/messages", body)
            } catch (e: Throwable) {
                // best-effort: a failed send is ignored
            }
        }
    }

    /** Encrypts media, uploads it to the vault and sends it to [peer] as an attachment. */
    suspend fun sendMedia(
        peer: String, data: ByteArray, mime: String, name: String,
        w: Long = 0, h: Long = 0, durMs: Long = 0, caption: String = ""
    ): SendResult {
        if (!isActive()) return SendResult.Failed("Set up secure messaging on this phone first")
        // The limit is checked before any encryption or upload work is done.
        if (data.size > 50_000_000) return SendResult.Failed("That file is too large")
        // Each send gets a fresh 32-byte file key, carried inside the attachment.
        val fk = Prim.random(32)
        val (ciphertext, sha) = Nc2File.encrypt(fk, data)
        val file = try { Api.vaultUploadEncrypted(ciphertext) } catch (e: Throwable) {
            return SendResult.Failed("Couldn't upload the file")
        }
        // Drops control characters and DEL, keeps at most 120 characters, and falls back to "file"
        // when nothing printable remains.
        val safeName = name.filter { it >= ' ' && it != '\u007f' }.take(120).ifBlank { "file" }
        val att = Attachment(file.id, fk, sha, mime, safeName, data.size.toLong(), w, h, durMs)
        return sendText(peer, caption, listOf(att), listOf(file.id))
    }

    /** Downloads an attachment into the on-device cache, checks its hash and decrypts it
     *  through a temp file that is then renamed into place. A cached copy of the right
     *  size is returned as is. */
    suspend fun fetchAttachment(att: Attachment): File {
        val dir = File(getApp().cacheDir, "nc2media").apply { mkdirs() }
        val out = File(dir, att.sha.hex())
        // The cache file is named by the content hash, so identical attachments share one entry; a
        // file of the wrong length is treated as absent and fetched again.
        if (out.exists() && out.length() == att.size) return out
        val part = File(dir, att.sha.hex() + ".enc")
        val ok = Api.vaultDownloadStream(att.fid) { sink ->
            Nc2File.downloadToDisk(sink, part, att.sha)
        }
        // A false result means the downloaded bytes did not match att.sha; the ciphertext is
        // discarded so it is never decrypted.
        if (!ok) {
            part.delete()
            throw Nc2Exception("FILE_HASH")
        }
        val tmp = File(dir, att.sha.hex() + ".tmp")
        try {
            // Plaintext is written to a .tmp file and renamed only after decryption finishes, so a
            // failure never leaves a partial file under the final name that the size check could
            // accept.
            FileOutputStream(tmp).use { fos -> Nc2File.decryptFile(att.fk, part, att.size, fos) }
            tmp.renameTo(out)
        } catch (e: Throwable) {
            part.delete()
            throw e
        }
        // The encrypted copy is removed on both success and failure; only the decrypted file stays
        // cached.
        part.delete()
        return out
    }

    /**
     * Null until the DL heads of both this account and the peer are known.
     */
    fun safetyNumber(peer: String): String? {
        val mine = dls[me]?.head?.dl ?: return null
        val theirs = dls[peer]?.head?.dl ?: return null
        return Statements.safetyNumber(me, mine.akPub, peer, theirs.akPub)
    }

    fun safetyQr(peer: String): String? {
        val mine = dls[me]?.head?.dl ?: return null
        val theirs = dls[peer]?.head?.dl ?: return null
        return Statements.safetyQr(me, mine.akPub, peer, theirs.akPub)
    }
}
