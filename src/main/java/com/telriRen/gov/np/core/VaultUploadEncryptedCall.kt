/*
 * Posts an already-encrypted blob as the raw body to the vault upload endpoint, flagged by headers
 * instead of multipart fields, and returns the decoded file record.
 */
package com.telriRen.gov.np.core

import kotlinx.serialization.decodeFromString
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

    /** Encrypted variant — sends the ciphertext blob as raw octet-stream. */
    suspend fun vaultUploadEncryptedCall(blob: ByteArray): Api.VaultFile {
        val req = Api.maybeAuth(Request.Builder().url(Api.BASE + "/v1/vault/upload"))
            .header("X-Filename", "blob")
            .header("X-NC2-Enc", "1")
            .post(blob.toRequestBody("application/octet-stream".toMediaType()))
            .build()
        Api.client.newCall(req).execute().use { resp ->
            if (resp.code == 401) Api.reportSessionExpired()
            if (!resp.isSuccessful) throw Api.httpErrorOf(resp, "/v1/vault/upload")
            val s = resp.body?.string().orEmpty()
            // No 204 or blank-body check runs before this, so an empty body goes straight to the
            // JSON decoder.
            return Api.json.decodeFromString<Api.VaultFileEnvelope>(s).file
        }
    }
