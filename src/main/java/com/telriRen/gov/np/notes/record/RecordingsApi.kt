package com.telriRen.gov.np.notes.record

import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.notes.NotesHttp
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cloud meeting-recording client. Audio chunks are PUT over the pinned HTTPS client.
 *
 * Upload is CHUNKED with a server byte watermark so it can resume:
 *   POST /v1/recordings        → {recording, upload{id, chunk_size}}
 *   PUT  /v1/recordings/{id}   (Content-Range: bytes a-b/total) → 200{received} | 409{received}
 *   POST /v1/recordings/{id}/complete {primary, languages, max_speakers?}
 * On a 409 we ADOPT the server's `received` and continue; 5xx/network retries re-PUT the SAME chunk.
 * Status: GET /v1/recordings/{id} → {recording{status,stage,progress,queue_position,error}}.
 * Verify: GET /v1/recordings/{id}/result → {segments[], speakers[], language}.
 * Delete: DELETE /v1/recordings/{id}.
 */
object RecordingsApi {

    class Fail(msg: String) : Exception(msg)

    class Status(
        val status: String,
        val stage: String?,
        val progress: Int,
        val queuePosition: Int,
        val error: String?,
        val retranscribesLeft: Int = 0,
        val audioRetained: Boolean = false,
    )
    class Segment(
        val startMs: Long, val endMs: Long, val speaker: String, val text: String, val voiceCluster: String?,
        // similar_to = other cluster ids, confidence (or null).
        val similarTo: List<String> = emptyList(), val confidence: Double? = null,
        // Per-segment language; null when the server omitted it.
        val lang: String? = null,
    )
    class Result(val segments: List<Segment>, val speakers: List<String>, val language: String)

    /**
     * Falls back to the default text for the status code when "message" is blank.
     */
    private fun msgOf(r: NotesHttp.Resp): String = r.json().optString("message").ifBlank { NotesHttp.defaultMessage(r.code) }

    /** True when the server reports the recordings app as available. */
    suspend fun available(): Boolean {
        val r = NotesHttp.call("GET", "/v1/recordings/config")
        // False when the call fails or the flag is absent.
        return r.ok && r.json().optBoolean("available")
    }

    // ── Resumable upload ────────────────────────────────────────────────────

    /**
     * Chunked, resumable upload. Server tracks a byte watermark; on a 409 we ADOPT its `received` and
     * keep going. Network/5xx failures re-PUT the SAME chunk, up to 5 times in a row with a growing
     * delay. Returns the recording id.
     */
    suspend fun upload(
        file: File,
        durationMs: Long,
        onProgress: (Float) -> Unit,
    ): String {
        val total = file.length()
        val init = JSONObject()
            .put("size_bytes", total)
            .put("mime", "audio/mp4")
            .put("duration_ms", durationMs)
            .put("consent_all_present", true)
        val r = NotesHttp.call("POST", "/v1/recordings", init.toString())
        // No chunk is sent unless the session was created.
        if (!r.ok) throw Fail(msgOf(r))
        val j = r.json()
        // Resumable upload-session id, falling back to the recording id.
        val rec = j.optJSONObject("upload")?.optString("id")?.takeIf { it.isNotBlank() }
            ?: j.optJSONObject("recording")?.optString("id")
            ?: throw Fail("Upload didn't start")
        // Honour the server's chunk_size, clamped to practical bounds so a malformed response can't send
        // 0-byte (spin) or oversized chunks. Default 8 MB.
        val chunk = (j.optJSONObject("upload")?.takeIf { it.has("chunk_size") }?.optLong("chunk_size") ?: (8L * 1024 * 1024))
            .coerceIn(256L * 1024, 8L * 1024 * 1024)

        var offset = 0L
        var retries = 0
        RandomAccessFile(file, "r").use { raf ->
            while (offset < total) {
                // Chunk is clamped to at most 8 MB, so toInt cannot overflow. For example, a 20 MB
                // file with 8 MB chunks is sent as 8, 8 and 4 MB.
                val len = minOf(chunk, total - offset).toInt()
                val bytes = ByteArray(len)
                raf.seek(offset); raf.readFully(bytes)
                // The offset changes only in the ok and 409 branches, so a retry reads and PUTs
                // the same bytes again.
                val res = putChunk(rec, bytes, offset, total)
                when {
                    // The offset comes from the server's `received`, falling back to offset + len
                    // when it is absent. Only a success resets the retry count; a 409 leaves it
                    // unchanged.
                    res.ok -> { offset = res.json().optLong("received", offset + len); retries = 0 }
                    // 409 → server says it has a different watermark: adopt it, resume from there.
                    res.code == 409 && res.json().has("received") -> offset = res.json().optLong("received")
                    (res.code == 0 || res.code >= 500) && retries < 5 -> { retries++; delay(2_000L * retries) }
                    else -> throw Fail(msgOf(res))
                }
                // This sits inside the loop, which never runs when total is 0, so there is no
                // division by zero. An empty file produces no progress calls.
                onProgress(offset.toFloat() / total)
            }
        }
        return rec
    }

    /** One chunk PUT → raw Resp (ok / 409{received} / 5xx). Caller owns ok/409/retry decisions. */
    private suspend fun putChunk(id: String, bytes: ByteArray, from: Long, total: Long): NotesHttp.Resp =
        withContext(Dispatchers.IO) {
            // A missing token becomes a synthetic 401. upload does not retry that code, so it
            // throws Fail.
            val token = Api.sessionToken ?: return@withContext NotesHttp.Resp(401, "")
            val req = Request.Builder()
                .url(Api.baseUrl() + "/v1/recordings/" + id)
                .header("Authorization", "Bearer $token")
                .header("Content-Range", "bytes $from-${from + bytes.size - 1}/$total")
                .put(bytes.toRequestBody("application/octet-stream".toMediaType()))
                .build()
            // Pinned, long write timeout per chunk; a 409 arrives as its JSON body, not an exception.
            return@withContext try {
                // Only this request gets the 5-minute write timeout; the shared pinned client is
                // not changed. An IOException becomes code 0, which upload treats as retryable.
                Api.pinnedClient().newBuilder().writeTimeout(5, TimeUnit.MINUTES).build()
                    .newCall(req).execute().use { NotesHttp.Resp(it.code, it.body?.string().orEmpty()) }
            } catch (_: IOException) { NotesHttp.Resp(0, "") }
        }

    /** Starts processing with the chosen languages. `maxSpeakers` is clamped to 2–10; null omits it. */
    suspend fun complete(id: String, primary: String, languages: Set<String>, maxSpeakers: Int?) {
        // Only "ne", "en" and "hi" survive the filter. The stable sort puts primary first, e.g.
        // primary "en" with {"hi", "fr"} gives ["en", "hi"]. An unsupported primary is left out of
        // the list but is still sent as "primary".
        val langs = (languages + primary).filter { it in setOf("ne", "en", "hi") }.sortedBy { it != primary }
        val body = JSONObject()
            .put("primary", primary)
            .put("languages", JSONArray(langs))
        // A value of 1 is sent as 2 and 15 is sent as 10.
        if (maxSpeakers != null) body.put("max_speakers", maxSpeakers.coerceIn(2, 10))
        val r = NotesHttp.call("POST", "/v1/recordings/$id/complete", body.toString())
        if (!r.ok) throw Fail(msgOf(r))
    }

    // ── Status + verify + delete ────────────────────────────────────────────
    /** Asks the server to transcribe the recording again with the given languages. */
    suspend fun retranscribe(id: String, primary: String, languages: Set<String>) {
        // Same filtering and ordering as complete, but max_speakers is never sent.
        val langs = (languages + primary).filter { it in setOf("ne", "en", "hi") }.sortedBy { it != primary }
        val body = JSONObject().put("primary", primary).put("languages", JSONArray(langs)).toString()
        val r = NotesHttp.call("POST", "/v1/recordings/$id/retranscribe", body)
        if (!r.ok) throw Fail(msgOf(r))
    }

    suspend fun status(id: String): Status {
        val r = NotesHttp.call("GET", "/v1/recordings/$id")
        if (!r.ok) throw Fail(msgOf(r))
        // A missing "recording" object yields status "", progress 0 and queuePosition 0 rather
        // than an error.
        val rec = r.json().optJSONObject("recording") ?: JSONObject()
        return Status(
            status = rec.optString("status"),
            stage = rec.optString("stage").ifBlank { null }.takeIf { it != "null" },
            progress = rec.optInt("progress"),
            queuePosition = rec.optInt("queue_position"),
            error = rec.optString("error").ifBlank { null }.takeIf { it != "null" },
            // 0 when absent.
            retranscribesLeft = rec.optInt("retranscribes_left"),
            audioRetained = rec.optBoolean("audio_retained"),
        )
    }

    /** Fetch the transcript (the verify stage). */
    suspend fun result(id: String): Result {
        val r = NotesHttp.call("GET", "/v1/recordings/$id/result")
        if (!r.ok) throw Fail(msgOf(r))
        return parseResult(r.json())
    }

    fun parseResult(o: JSONObject): Result {
        val arr = o.optJSONArray("segments") ?: JSONArray()
        val segs = mutableListOf<Segment>()
        for (i in 0 until arr.length()) {
            // Entries that are not objects, and segments whose text is blank after trimming, are
            // skipped. A missing speaker becomes "S1".
            val s = arr.optJSONObject(i) ?: continue
            val t = s.optString("text").trim(); if (t.isEmpty()) continue
            val simArr = s.optJSONArray("similar_to")
            // Confidence is null when the key is absent or JSON null, never 0.0. The literal
            // string "null" also counts as absent for voice_cluster and lang.
            segs += Segment(
                s.optLong("start_ms"), s.optLong("end_ms"), s.optString("speaker", "S1"), t,
                s.opt("voice_cluster")?.toString()?.takeIf { it.isNotBlank() && it != "null" },
                similarTo = if (simArr != null) (0 until simArr.length()).map { simArr.optString(it) } else emptyList(),
                confidence = if (s.isNull("confidence") || !s.has("confidence")) null else s.optDouble("confidence"),
                lang = s.optString("lang").takeIf { it.isNotBlank() && it != "null" },
            )
        }
        // Prefer the server's top-level speaker list; fall back to speakers distinct from the segments.
        val spArr = o.optJSONArray("speakers")
        // A present but empty "speakers" array is kept as empty. The segment fallback applies only
        // when the key is missing or not an array.
        val speakers = if (spArr != null) (0 until spArr.length()).map { spArr.optString(it) } else segs.map { it.speaker }.distinct()
        return Result(segs, speakers, o.optString("language"))
    }

    suspend fun delete(id: String): Boolean {
        val r = NotesHttp.call("DELETE", "/v1/recordings/$id")
        // A 404 counts as already deleted. Any other failure retries once through the POST delete
        // route.
        if (r.ok || r.code == 404) return true
        val r2 = NotesHttp.call("POST", "/v1/recordings/$id/delete")
        return r2.ok || r2.code == 404
    }

    /**
     * Server-side meeting minutes. Sends at most 3000 turns and 72k characters of text in total.
     * Returns null when the server call fails.
     */
    suspend fun minutes(
        turns: List<Triple<Long, String, String>>,
        attendees: List<String>,
        title: String,
        date: String,
        consent: Boolean,
    ): JSONObject? {
        val arr = JSONArray(); var total = 0
        // At most 3000 turns are considered. The running total includes the current turn, so the
        // first turn that pushes past 72,000 characters and everything after it are dropped. For
        // example, 71,990 characters so far plus a 20-character turn stops the loop.
        for ((ms, speaker, text) in turns.take(3_000)) {
            total += text.length
            if (total > 72_000) break
            arr.put(JSONObject().put("speaker", speaker).put("text", text).put("start_ms", ms))
        }
        val body = JSONObject()
            .put("transcript_segments", arr)
            .put("title", title)
            .put("date", date)
            .put("attendees", JSONArray(attendees))
            .put("consent", consent)
            .toString()
        val r = NotesHttp.call("POST", "/v1/recordings/minutes", body)
        if (!r.ok) return null
        return r.json()
    }

    /** Email the note to up to 10 recipients, with the PDF inlined as base64 when it is at most 10 MB.
     *  Returns null on success, or a user-facing reason the caller surfaces. */
    suspend fun shareEmail(
        to: List<String>,
        subject: String,
        text: String,
        pdf: ByteArray?,
        pdfName: String?,
    ): String? {
        val body = JSONObject()
            .put("to", JSONArray(to.take(10)))
            .put("subject", subject.take(200))
            .put("body_text", text.take(100_000))
        // A PDF over 10 MB is left off without an error, and the email still goes out with the
        // truncated subject and body.
        if (pdf != null && pdf.size <= 10 * 1024 * 1024) {
            body.put("attachment_pdf_b64", NotesHttp.b64(pdf))
                .put("attachment_name", pdfName ?: "note.pdf")
        }
        val r = NotesHttp.call("POST", "/v1/notes/share-email", body.toString())
        return if (r.ok) null else msgOf(r)
    }
}
