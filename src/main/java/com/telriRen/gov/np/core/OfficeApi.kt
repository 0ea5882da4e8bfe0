/*
 * Wraps the server's office-file endpoints as suspend functions that return typed records or raw
 * bytes. Each request is built by req, which adds the base URL, a no-store header and the bearer
 * token when one is set, and is then run by call on the IO dispatcher. Non-success responses go
 * through errorOf, and IO failures become OfficeError with status 0, so callers catch a single
 * exception type. JSON bodies are mapped by fileOf and sessionOf, while uploads, downloads and PDF
 * conversion use the slow client.
 */
package com.telriRen.gov.np.core

import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Office file API: bearer-session requests (`Api.sessionToken`) over the
 * pinned client; a 401 triggers `Api.onUnauthorized()`.
 */
object OfficeApi {

    /**
     * Status 0 marks a transport failure with no HTTP response, and code is the server's "error"
     * string or null.
     */
    class OfficeError(val status: Int, val code: String?) : RuntimeException(OfficeFormats.errorMessage(status, code))

    data class OfficeFile(
        val id: String,
        val name: String,
        val ext: String,
        val size: Long,
        val createdMs: Long,
        val modifiedMs: Long,
        val version: Long,
        val local: Boolean,
        val `protected`: Boolean,
    )

    /** Editor session returned by the open endpoints. */
    data class EditorSession(
        val actionUrl: String,
        val accessToken: String,
        val accessTokenTtl: Long,
        val canWrite: Boolean,
        val name: String,
        val `protected`: Boolean,
    )

    private val OCTET = "application/octet-stream".toMediaType()
    private val JSON = "application/json".toMediaType()

    // Bulk transfers get longer write/read timeouts.
    private val slow: OkHttpClient by lazy {
        /**
         * newBuilder keeps the pinned client's settings and overrides only the two timeouts; the
         * lazy delegate builds it on the first bulk transfer.
         */
        Api.pinnedClient().newBuilder()
            .writeTimeout(180, TimeUnit.SECONDS)
            .readTimeout(180, TimeUnit.SECONDS)
            .build()
    }

    private fun req(path: String): Request.Builder {
        val b = Request.Builder().url(Api.baseUrl() + path).header("Cache-Control", "no-store")
        // When the token is null or empty, no Authorization header is sent at all.
        Api.sessionToken?.takeIf { it.isNotEmpty() }?.let { b.header("Authorization", "Bearer $it") }
        return b
    }

    private fun errorOf(res: Response): OfficeError {
        // The unauthorized callback runs before the body is read, whatever that body holds.
        if (res.code == 401) Api.onUnauthorized()
        // Parsing is wrapped so that an unreadable or malformed error body still yields an
        // OfficeError with a null code; a body of {"error":""} also gives null through ifEmpty.
        val code = kotlin.runCatching {
            val raw = res.body?.string().orEmpty().trim()
            if (raw.startsWith("{")) JSONObject(raw).optString("error").ifEmpty { null } else null
        }.getOrNull()
        return OfficeError(res.code, code)
    }

    private suspend fun <T> call(r: Request, client: OkHttpClient = Api.pinnedClient(), read: (Response) -> T): T =
        withContext(Dispatchers.IO) {
            try {
                // use closes the response once read returns, so read must consume the body inside
                // the lambda.
                client.newCall(r).execute().use { res ->
                    if (!res.isSuccessful) throw errorOf(res)
                    read(res)
                }
            } catch (e: IOException) {
                // This catches IOException from execute and from read alike; OfficeError is a
                // RuntimeException, so errors thrown above pass through untouched.
                throw OfficeError(0, null)
            }
        }

    private fun fileOf(o: JSONObject): OfficeFile = OfficeFile(
        id = o.optString("id"),
        name = o.optString("name"),
        ext = o.optString("ext").ifEmpty { OfficeFormats.extOf(o.optString("name")) },
        size = o.optLong("size"),
        createdMs = o.optLong("created_ms"),
        modifiedMs = o.optLong("modified_ms"),
        version = o.optLong("version"),
        local = o.optBoolean("local"),
        `protected` = o.optBoolean("protected"),
    )

    /**
     * A blank body parses as an empty object, so every field takes its opt default: an empty
     * string, 0 or false.
     */
    private fun body(res: Response): JSONObject = JSONObject(res.body?.string().orEmpty().ifBlank { "{}" })

    /**
     * Array entries that are not objects are dropped, local files are filtered out, and the newest
     * modification comes first.
     */
    suspend fun list(): List<OfficeFile> = call(req("/v1/office/files").get().build()) { res ->
        val arr = body(res).optJSONArray("files") ?: return@call emptyList()
        (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(::fileOf) }
            .filterNot { it.local }
            .sortedByDescending { it.modifiedMs }
    }

    suspend fun create(kind: String, name: String? = null): OfficeFile {
        val json = JSONObject().put("kind", kind)
        // A null or blank name is left out of the JSON entirely.
        if (!name.isNullOrBlank()) json.put("name", name)
        return call(
            req("/v1/office/files").post(json.toString().toRequestBody(JSON)).build(),
        ) { fileOf(body(it)) }
    }

    suspend fun upload(bytes: ByteArray, name: String): OfficeFile =
        call(req("/v1/office/files?name=${enc(name)}").put(bytes.toRequestBody(OCTET)).build(), slow) { fileOf(body(it)) }

    suspend fun localLink(bytes: ByteArray, name: String): OfficeFile =
        call(
            req("/v1/office/files/local-link?name=${enc(name)}&sha256=${OfficeFormats.sha256Hex(bytes)}")
                .put(bytes.toRequestBody(OCTET)).build(),
            slow,
        ) { fileOf(body(it)) }

    suspend fun delete(id: String) {
        // The empty reader means only the success status matters here.
        call(req("/v1/office/files/${enc(id)}").delete().build()) { }
    }

    suspend fun meta(id: String): OfficeFile =
        call(req("/v1/office/files/${enc(id)}").get().build()) { fileOf(body(it)) }

    suspend fun download(id: String): ByteArray =
        call(req("/v1/office/files/${enc(id)}/download").get().build(), slow) { it.body?.bytes() ?: ByteArray(0) }

    /** Reads a vault file fully via Api.vaultDownloadStream; HTTP and IO
     *  failures surface as [OfficeError]. */
    suspend fun downloadVault(id: String): ByteArray = try {
        // The whole stream is read into memory before it is returned.
        Api.vaultDownloadStream(id) { stream -> stream.readBytes() }
    } catch (e: Api.HttpError) {
        throw OfficeError(e.code, e.errorCode)
    } catch (e: IOException) {
        throw OfficeError(0, null)
    }

    suspend fun open(id: String, name: String): EditorSession =
        call(req("/v1/office/files/${enc(id)}/open?host=app").post(ByteArray(0).toRequestBody(JSON)).build()) {
            sessionOf(body(it), name)
        }

    /** Opens an editor session for a vault document. */
    suspend fun openVault(id: String, name: String): EditorSession =
        call(req("/v1/office/vault/${enc(id)}/open?host=app").post(ByteArray(0).toRequestBody(JSON)).build()) {
            sessionOf(body(it), name)
        }

    private fun sessionOf(o: JSONObject, fallbackName: String): EditorSession {
        val f = o.optJSONObject("file")
        return EditorSession(
            actionUrl = o.optString("action_url"),
            accessToken = o.optString("access_token"),
            accessTokenTtl = o.optLong("access_token_ttl"),
            canWrite = if (o.has("can_write")) o.optBoolean("can_write") else true,
            name = f?.optString("name")?.ifEmpty { fallbackName } ?: fallbackName,
            `protected` = f?.optBoolean("protected") ?: false,
        )
    }

    suspend fun convertPdf(id: String, vault: Boolean): ByteArray {
        // The vault flag chooses the vault path over the files path for the same convert endpoint.
        val path = "/v1/office/${if (vault) "vault" else "files"}/${enc(id)}/convert?to=pdf"
        return call(req(path).post(ByteArray(0).toRequestBody(JSON)).build(), slow) { it.body?.bytes() ?: ByteArray(0) }
    }

    /**
     * Office-format docs among the user's vault files, newest first.
     * HTTP and IO failures surface as [OfficeError].
     */
    suspend fun vaultDocs(userId: String): List<Api.VaultFile> = try {
        Api.vaultList(userId)
            .filter { OfficeFormats.isVaultDocName(it.name) }
            .sortedByDescending { it.created_at_ms }
    } catch (e: Api.HttpError) {
        throw OfficeError(e.code, e.errorCode)
    } catch (e: IOException) {
        throw OfficeError(0, null)
    }

    /** Rename by uploading the bytes under the new name, then deleting the old file. */
    suspend fun rename(file: OfficeFile, newName: String, progress: (String) -> Unit = {}): OfficeFile {
        // Steps run strictly in order, so if download or upload throws, the original file is never
        // deleted.
        progress("Downloading")
        val bytes = download(file.id)
        progress("Saving")
        val renamed = upload(bytes, newName)
        progress("Cleaning up")
        // A failed source delete leaves a duplicate (never data loss) — ignore.
        try {
            delete(file.id)
        } catch (e: OfficeError) {
        }
        return renamed
    }

    /**
     * URLEncoder turns spaces into "+", which are rewritten as %20, so "my doc.docx" becomes
     * "my%20doc.docx"; a literal "+" is already %2B at that point and stays unchanged.
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
}
