/** Stand-in for the meeting-recordings endpoints: chunked upload with a byte watermark, and speaker separation worked out from the uploaded PCM audio. */
package backend

import java.io.ByteArrayOutputStream
import java.util.Collections
import java.util.UUID
import java.util.WeakHashMap
import kotlin.math.abs
import kotlin.math.sqrt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.MockResponse

/** One uploaded recording: the bytes received so far and, once complete, its analysis. */
private class Recording(val id: String, val size: Long, val durationMs: Long) {
    val bytes = ByteArrayOutputStream()
    var status = "uploading"
    var error: String? = null
    var result: JsonObject? = null
    var retranscribesLeft = 2
    var maxSpeakers = 10
}

private val recordingsState: MutableMap<Backend, HashMap<String, HashMap<String, Recording>>> =
    Collections.synchronizedMap(WeakHashMap())

/** Servers whose recordings service is switched off: their config answers available=false. */
internal val recordingsOff: MutableSet<Backend> = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))

private fun Backend.recordings(me: String): HashMap<String, Recording> =
    synchronized(recordingsState) { recordingsState.getOrPut(this) { HashMap() }.getOrPut(me) { HashMap() } }

private fun recErr(code: Int, msg: String) = Backend.json(code, buildJsonObject { put("error", msg); put("message", msg) })

/** The 16-bit PCM samples (first channel) and sample rate of a RIFF/WAVE file, or null for any other audio. */
private fun pcm(b: ByteArray): Pair<ShortArray, Int>? {
    fun u16(i: Int) = (b[i].toInt() and 0xff) or ((b[i + 1].toInt() and 0xff) shl 8)
    fun u32(i: Int) = u16(i).toLong() or (u16(i + 2).toLong() shl 16)
    if (b.size < 44 || String(b, 0, 4) != "RIFF" || String(b, 8, 4) != "WAVE") return null
    var i = 12; var channels = 0; var rate = 0; var bits = 0
    while (i + 8 <= b.size) {
        val id = String(b, i, 4); val len = u32(i + 4).toInt()
        val from = i + 8
        if (id == "fmt ") { if (u16(from) != 1) return null; channels = u16(from + 2); rate = u32(from + 4).toInt(); bits = u16(from + 14) }
        if (id == "data") {
            if (bits != 16 || channels < 1 || rate <= 0) return null
            val end = minOf(b.size, from + len); val step = 2 * channels
            val out = ShortArray((end - from) / step) { k -> u16(from + k * step).toShort() }
            return out to rate
        }
        i = from + len + (len and 1)
    }
    return null
}

/**
 * Separates voices in [audio]: 20 ms frames above a tenth of the loudest frame's energy are speech;
 * runs of speech split by 300 ms of quiet are turns; each turn's pitch (zero crossings) puts it with
 * the voice within 15 % of its pitch, or starts a new voice (at most [maxSpeakers]).
 */
private fun analyse(audio: ByteArray, primary: String, languages: List<String>, maxSpeakers: Int): JsonObject? {
    val (s, rate) = pcm(audio) ?: return null
    val frame = rate / 50
    val n = s.size / frame
    val rms = DoubleArray(n) { f -> sqrt((0 until frame).sumOf { val v = s[f * frame + it].toDouble(); v * v } / frame) }
    val loud = rms.maxOrNull() ?: 0.0
    val voiced = BooleanArray(n) { loud > 0 && rms[it] > loud / 10 }
    val turns = mutableListOf<IntRange>()
    var f = 0
    while (f < n) {
        if (!voiced[f]) { f++; continue }
        var end = f
        var g = f
        while (g < n && (voiced[g] || (g - end) < 15)) { if (voiced[g]) end = g; g++ }
        if (end - f + 1 >= 10) turns += f..end   // 200 ms or more
        f = end + 1
    }
    val pitches = mutableListOf<Double>()      // each voice's mean pitch
    val counts = mutableListOf<Int>()
    val segments = turns.map { t ->
        val from = t.first * frame; val to = (t.last + 1) * frame
        var crossings = 0
        for (k in from + 1 until to) if ((s[k - 1] < 0) != (s[k] < 0)) crossings++
        val hz = crossings * rate / (2.0 * (to - from))
        var v = pitches.indices.minByOrNull { abs(pitches[it] - hz) }
        if (v == null || (abs(pitches[v] - hz) > 0.15 * pitches[v] && pitches.size < maxSpeakers)) {
            pitches += hz; counts += 0; v = pitches.size - 1
        }
        pitches[v] = (pitches[v] * counts[v] + hz) / (counts[v] + 1); counts[v]++
        val startMs = from * 1000L / rate; val endMs = to * 1000L / rate
        Triple(startMs, endMs, v) to hz
    }
    return buildJsonObject {
        put("language", primary)
        put("segments", JsonArray(segments.map { (seg, hz) ->
            val (a, z, v) = seg
            buildJsonObject {
                put("start_ms", a); put("end_ms", z); put("speaker", "S${v + 1}")
                // No speech engine here: the line says what was heard.
                put("text", "Voice ${v + 1} for %.1f s at about %d Hz".format((z - a) / 1000.0, hz.toInt()))
                put("voice_cluster", "v${v + 1}")
                put("confidence", (1 - abs(pitches[v] - hz) / pitches[v]).coerceIn(0.0, 1.0))
                put("lang", languages.firstOrNull() ?: primary)
            }
        }))
        put("speakers", JsonArray(pitches.indices.map { JsonPrimitive("S${it + 1}") }))
    }
}

private fun JsonObject.langs(): List<String> =
    (this["languages"] as? JsonArray)?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList()

/** Runs the analysis on a fully uploaded recording; its status becomes ready or failed. */
private fun Recording.process(body: JsonObject) {
    val primary = body["primary"]?.jsonPrimitive?.contentOrNull ?: "ne"
    val r = analyse(bytes.toByteArray(), primary, body.langs().ifEmpty { listOf(primary) }, maxSpeakers)
    if (r == null) { status = "failed"; error = "Only PCM WAV audio can be read here"; result = null }
    else { status = "ready"; error = null; result = r }
}

/**
 * Minutes worked out from the turns sent: the named speakers attend, lines that settle something are
 * decisions, lines that ask for something to be done are action items owned by their speaker, and
 * each speaker's first sentence sums up their part of the discussion.
 */
private fun minutes(b: JsonObject): MockResponse {
    if (b["consent"]?.jsonPrimitive?.booleanOrNull != true) return recErr(400, "consent_required")
    val turns = (b["transcript_segments"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }.map {
        (it["speaker"]?.jsonPrimitive?.contentOrNull ?: "Speaker") to (it["text"]?.jsonPrimitive?.contentOrNull ?: "").trim()
    }.filter { it.second.isNotEmpty() }
    if (turns.isEmpty()) return recErr(400, "transcript_required")
    fun named(s: String) = s != "Speaker" && !Regex("^S\\d+$").matches(s)
    val decided = Regex("\\b(agreed|agree|decided|approved|will be)\\b", RegexOption.IGNORE_CASE)
    val todo = Regex("\\b(will|must|need to|needs to|should|send|call|prepare|finish)\\b", RegexOption.IGNORE_CASE)
    val next = Regex("\\b(next|again|follow up)\\b", RegexOption.IGNORE_CASE)
    val given = (b["attendees"] as? JsonArray).orEmpty().mapNotNull { it.jsonPrimitive.contentOrNull }
    return Backend.json(200, buildJsonObject {
        b["title"]?.jsonPrimitive?.contentOrNull?.let { put("title", it) }
        b["date"]?.jsonPrimitive?.contentOrNull?.let { put("date", it) }
        put("attendees", JsonArray((given + turns.map { it.first }.filter(::named)).distinct().map { JsonPrimitive(it) }))
        put("agenda_topics", JsonArray(listOf(JsonPrimitive(turns.first().second.split(Regex("(?<=[.!?])\\s")).first()))))
        put("discussion", JsonArray(turns.groupBy { it.first }.map { (who, said) -> buildJsonObject {
            put("topic", who); put("summary", said.first().second.split(Regex("(?<=[.!?])\\s")).first())
        } }))
        put("decisions", JsonArray(turns.filter { decided.containsMatchIn(it.second) }.map { JsonPrimitive(it.second) }))
        put("action_items", JsonArray(turns.filter { todo.containsMatchIn(it.second) && !decided.containsMatchIn(it.second) }.map { (who, text) ->
            buildJsonObject { put("text", text); put("owner", if (named(who)) who else null); put("due_date", null as String?) }
        }))
        put("next_steps", JsonArray(turns.filter { next.containsMatchIn(it.second) }.map { JsonPrimitive(it.second) }))
        put("method", "ai")   // drafted by the service, so the app marks it machine-generated
    })
}

internal fun Backend.recordingsRoutes(c: Backend.Call, me: String): MockResponse? {
    val p = c.path
    if (!p.startsWith("/v1/recordings")) return null
    val mine = recordings(me)
    val seg = p.trim('/').split('/')
    synchronized(mine) {
        return when {
            c.method == "GET" && p == "/v1/recordings/config" -> Backend.json(200, buildJsonObject {
                put("available", this@recordingsRoutes !in recordingsOff); put("languages", JsonArray(listOf("ne", "en", "hi").map { JsonPrimitive(it) }))
            })
            c.method == "POST" && p == "/v1/recordings" -> {
                val size = c.body["size_bytes"]?.jsonPrimitive?.longOrNull ?: 0L
                if (c.body["consent_all_present"]?.jsonPrimitive?.booleanOrNull != true) return recErr(400, "consent_required")
                if (size <= 0) return recErr(400, "size_required")
                val rec = Recording(UUID.randomUUID().toString(), size, c.body["duration_ms"]?.jsonPrimitive?.longOrNull ?: 0L)
                mine[rec.id] = rec
                Backend.json(200, buildJsonObject {
                    put("recording", buildJsonObject { put("id", rec.id); put("status", rec.status) })
                    put("upload", buildJsonObject { put("id", rec.id); put("chunk_size", 256 * 1024) })
                })
            }
            c.method == "POST" && p == "/v1/recordings/minutes" -> minutes(c.body)
            seg.size >= 3 && seg[1] == "recordings" -> {
                val rec = mine[seg[2]] ?: return recErr(404, "not_found")
                val verb = seg.getOrNull(3)
                when {
                    // A chunk: it must start at the watermark, or the answer names the watermark.
                    c.method == "PUT" && verb == null -> {
                        val range = Regex("bytes (\\d+)-(\\d+)/(\\d+)").find(c.req.getHeader("Content-Range").orEmpty())
                            ?: return recErr(400, "content_range_required")
                        val from = range.groupValues[1].toLong()
                        val received = rec.bytes.size().toLong()
                        if (rec.status != "uploading" || from != received)
                            return Backend.json(409, buildJsonObject { put("error", "offset_mismatch"); put("received", received) })
                        val chunk = c.req.body.readByteArray()
                        if (received + chunk.size > rec.size) return recErr(413, "larger_than_declared")
                        rec.bytes.write(chunk)
                        Backend.json(200, buildJsonObject { put("received", rec.bytes.size().toLong()) })
                    }
                    c.method == "POST" && verb == "complete" -> {
                        if (rec.bytes.size().toLong() != rec.size)
                            return Backend.json(409, buildJsonObject { put("error", "upload_incomplete"); put("received", rec.bytes.size().toLong()) })
                        c.body["max_speakers"]?.jsonPrimitive?.intOrNull?.let { rec.maxSpeakers = it.coerceIn(2, 10) }
                        rec.status = "processing"
                        rec.process(c.body)
                        Backend.json(200, buildJsonObject { put("ok", true) })
                    }
                    c.method == "POST" && verb == "retranscribe" -> {
                        if (rec.status == "uploading") return recErr(409, "upload_incomplete")
                        if (rec.retranscribesLeft <= 0) return recErr(429, "no_retranscribes_left")
                        rec.retranscribesLeft--
                        rec.process(c.body)
                        Backend.json(200, buildJsonObject { put("ok", true) })
                    }
                    c.method == "GET" && verb == null -> Backend.json(200, buildJsonObject {
                        put("recording", buildJsonObject {
                            put("id", rec.id); put("status", rec.status)
                            put("stage", if (rec.status == "uploading") "upload" else null)
                            put("progress", if (rec.status == "uploading") (rec.bytes.size() * 100L / rec.size).toInt() else 100)
                            put("queue_position", 0)
                            put("error", rec.error)
                            put("retranscribes_left", rec.retranscribesLeft)
                            put("audio_retained", true)
                        })
                    })
                    c.method == "GET" && verb == "result" ->
                        rec.result?.let { Backend.json(200, it) } ?: recErr(409, "not_ready")
                    (c.method == "DELETE" && verb == null) || (c.method == "POST" && verb == "delete") -> {
                        mine.remove(rec.id)
                        Backend.json(200, buildJsonObject { put("ok", true) })
                    }
                    else -> null
                }
            }
            else -> null
        }
    }
}
