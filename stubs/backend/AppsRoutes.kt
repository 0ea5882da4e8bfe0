/** Stand-in for the Documents and Vault endpoints: Office documents and vault files kept in memory, with their bytes. */
package backend

import java.security.MessageDigest
import java.util.Collections
import java.util.UUID
import java.util.WeakHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

/** One Office document: its metadata as GET /v1/office/files answers it, and its bytes. */
private class OfficeDoc(
    val id: String, var name: String, val createdMs: Long, var modifiedMs: Long,
    var version: Long, val local: Boolean, var bytes: ByteArray,
) {
    fun json() = buildJsonObject {
        put("id", id); put("name", name); put("ext", name.substringAfterLast('.', "").lowercase())
        put("size", bytes.size.toLong()); put("created_ms", createdMs); put("modified_ms", modifiedMs)
        put("version", version); put("local", local); put("protected", false)
    }
}

/** One vault file (Api.VaultFile's fields) and its bytes. */
private class VaultBlob(
    val id: String, val ownerId: String, val name: String, val mime: String, val createdMs: Long,
    val bytes: ByteArray,
) {
    fun json() = buildJsonObject {
        put("id", id); put("owner_id", ownerId); put("name", name); put("mime", mime)
        put("size_bytes", bytes.size.toLong()); put("created_at_ms", createdMs)
    }
}

private class AppsState {
    /** Office documents by owner, then id. */
    val office = HashMap<String, LinkedHashMap<String, OfficeDoc>>()
    /** Vault files by id (any owner). */
    val vault = LinkedHashMap<String, VaultBlob>()
    /** Editor access tokens issued by the open endpoints: token → document or vault id. */
    val editorTokens = HashMap<String, String>()
}

private val appsState: MutableMap<Backend, AppsState> = Collections.synchronizedMap(WeakHashMap())

private fun Backend.apps(): AppsState = synchronized(appsState) { appsState.getOrPut(this) { AppsState() } }

private fun appsErr(code: Int, error: String) = Backend.json(code, buildJsonObject { put("error", error) })

private fun bytesResponse(bytes: ByteArray, mime: String) =
    MockResponse().setResponseCode(200).setHeader("Content-Type", mime).setBody(Buffer().write(bytes))

private fun sha256Hex(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/** One part of a multipart/form-data body. */
private class Part(val fileName: String?, val mime: String?, val bytes: ByteArray)

/** The parts of a multipart/form-data body by field name. */
private fun multipart(contentType: String?, body: ByteArray): Map<String, Part> {
    val boundary = contentType?.substringAfter("boundary=", "")?.trim('"')?.takeIf { it.isNotEmpty() } ?: return emptyMap()
    // ISO-8859-1 maps each byte to one char, so part bodies can be cut out and turned back into bytes unchanged.
    val text = String(body, Charsets.ISO_8859_1)
    val out = HashMap<String, Part>()
    for (part in text.split("--$boundary").drop(1)) {
        if (part.startsWith("--")) break
        val headEnd = part.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: continue
        val head = part.substring(0, headEnd)
        val data = part.substring(headEnd + 4).removeSuffix("\r\n")
        val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
        val file = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
        val mime = Regex("Content-Type: *([^\r\n]+)", RegexOption.IGNORE_CASE).find(head)?.groupValues?.get(1)?.trim()
        out[name] = Part(file, mime, data.toByteArray(Charsets.ISO_8859_1))
    }
    return out
}

internal fun Backend.appsRoutes(c: Backend.Call, me: String): MockResponse? {
    val p = c.path
    return when {
        p == "/v1/office/files" || p.startsWith("/v1/office/files/") -> synchronized(apps()) { officeRoute(c, me, p) }
        p.startsWith("/v1/office/vault/") || p == "/v1/vault" || p.startsWith("/v1/vault/") -> synchronized(apps()) { vaultRoute(c, me, p) }
        else -> null
    }
}

private fun Backend.officeRoute(c: Backend.Call, me: String, p: String): MockResponse {
    val docs = apps().office.getOrPut(me) { LinkedHashMap() }
    val now = System.currentTimeMillis()
    fun add(name: String, bytes: ByteArray, local: Boolean): OfficeDoc =
        OfficeDoc(UUID.randomUUID().toString(), name, now, now, 1, local, bytes).also { docs[it.id] = it }
    if (p == "/v1/office/files") return when (c.method) {
        "GET" -> Backend.json(200, buildJsonObject { put("files", JsonArray(docs.values.map { it.json() })) })
        "POST" -> {
            val kind = c.str("kind")?.lowercase()
            if (kind !in setOf("docx", "xlsx", "pptx")) return appsErr(400, "unsupported")
            val name = c.str("name")?.takeIf { it.isNotBlank() } ?: "Untitled.$kind"
            Backend.json(200, add(name, ByteArray(0), local = false).json())
        }
        "PUT" -> {
            val name = c.query("name")?.takeIf { it.isNotBlank() } ?: return appsErr(400, "bad_name")
            Backend.json(200, add(name, c.req.body.readByteArray(), local = false).json())
        }
        else -> appsErr(405, "method_not_allowed")
    }
    val rest = p.removePrefix("/v1/office/files/").split('/')
    if (rest[0] == "local-link" && c.method == "PUT") {
        val name = c.query("name")?.takeIf { it.isNotBlank() } ?: return appsErr(400, "bad_name")
        val bytes = c.req.body.readByteArray()
        if (c.query("sha256") != sha256Hex(bytes)) return appsErr(400, "hash_mismatch")
        return Backend.json(200, add(name, bytes, local = true).json())
    }
    val doc = docs[rest[0]] ?: return appsErr(404, "not_found")
    return when {
        rest.size == 1 && c.method == "GET" -> Backend.json(200, doc.json())
        rest.size == 1 && c.method == "DELETE" -> { docs.remove(doc.id); Backend.json(200, buildJsonObject { put("ok", true) }) }
        rest.getOrNull(1) == "download" && c.method == "GET" -> bytesResponse(doc.bytes, "application/octet-stream")
        rest.getOrNull(1) == "open" && c.method == "POST" -> openSession(doc.id, doc.name, canWrite = true)
        // No converter runs here, so the app falls back to the editor's own PDF export.
        rest.getOrNull(1) == "convert" && c.method == "POST" -> appsErr(422, "convert_failed")
        else -> appsErr(404, "not_found")
    }
}

/** An editor session for a document: a fresh access token, remembered, and the editor page it opens. */
private fun Backend.openSession(id: String, name: String, canWrite: Boolean): MockResponse {
    val token = UUID.randomUUID().toString()
    apps().editorTokens[token] = id
    return Backend.json(200, buildJsonObject {
        put("action_url", "https://officehub.example/browser/dist/cool.html?WOPISrc=$id")
        put("access_token", token)
        put("access_token_ttl", System.currentTimeMillis() + 10 * 60 * 1000L)
        put("can_write", canWrite)
        put("file", buildJsonObject { put("name", name); put("protected", false) })
    })
}

private fun Backend.vaultRoute(c: Backend.Call, me: String, p: String): MockResponse {
    val vault = apps().vault
    if (p == "/v1/vault") return when (c.method) {
        // A user sees the vault files they own.
        "GET" -> {
            val uid = c.query("user_id") ?: me
            if (uid != me) return appsErr(403, "forbidden")
            Backend.json(200, JsonArray(vault.values.filter { it.ownerId == me }.map { it.json() }))
        }
        "POST" -> {
            val parts = multipart(c.req.getHeader("Content-Type"), c.req.body.readByteArray())
            val file = parts["file"] ?: return appsErr(400, "missing_file")
            // Plain uploads carry the sha256 of their bytes; encrypted blobs carry none.
            val sha = parts["sha256"]?.bytes?.toString(Charsets.UTF_8)
            if (sha != null && sha != sha256Hex(file.bytes)) return appsErr(400, "hash_mismatch")
            val blob = VaultBlob(UUID.randomUUID().toString(), me, file.fileName ?: "file",
                file.mime ?: "application/octet-stream", System.currentTimeMillis(), file.bytes)
            vault[blob.id] = blob
            Backend.json(200, blob.json())
        }
        else -> appsErr(405, "method_not_allowed")
    }
    if (p.startsWith("/v1/office/vault/")) {
        val rest = p.removePrefix("/v1/office/vault/").split('/')
        val blob = vault[rest[0]]?.takeIf { it.ownerId == me } ?: return appsErr(404, "not_found")
        return when {
            rest.getOrNull(1) == "open" && c.method == "POST" -> openSession(blob.id, blob.name, canWrite = false)
            rest.getOrNull(1) == "convert" && c.method == "POST" -> appsErr(422, "convert_failed")
            else -> appsErr(404, "not_found")
        }
    }
    val rest = p.removePrefix("/v1/vault/").split('/')
    // Vault files are shared by id (chat attachments), so any signed-in user holding the id may download.
    val blob = vault[rest[0]] ?: return appsErr(404, "not_found")
    return if (rest.getOrNull(1) == "download" && c.method == "GET") bytesResponse(blob.bytes, blob.mime) else appsErr(404, "not_found")
}
