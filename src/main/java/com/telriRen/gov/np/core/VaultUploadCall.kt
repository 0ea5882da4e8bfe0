/*
 * Sends file bytes to the vault upload endpoint as one multipart form part named "file" and
 * returns the decoded file record. A 401 reports session expiry and then throws with the other
 * failures, and a 204 or blank body also throws.
 */
package com.telriRen.gov.np.core

import kotlinx.serialization.decodeFromString
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

    suspend fun vaultUploadCall(mime: String, filename: String, bytes: ByteArray): Api.VaultFile {
        val mt = mime.toMediaType()
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", filename, bytes.toRequestBody(mt))
            .build()
        val req = Api.maybeAuth(Request.Builder().url(Api.BASE + "/v1/vault/upload")).post(multipart).build()
        Api.client.newCall(req).execute().use { resp ->
            if (resp.code == 401) Api.reportSessionExpired()
            if (!resp.isSuccessful) throw Api.httpErrorOf(resp, "/v1/vault/upload")
            val s = resp.body?.string().orEmpty()
            // A success with no content is still an error, since there is no envelope to decode.
            if (resp.code == 204 || s.isBlank()) throw Api.HttpError(resp.code, "/v1/vault/upload")
            return Api.json.decodeFromString<Api.VaultFileEnvelope>(s).file
        }
    }
