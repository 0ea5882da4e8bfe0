package com.telriRen.gov.np.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.Api
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Uploads scanned page images to the Vault (POST /v1/vault), then refreshes the recent scans from the server. */
internal suspend fun autoUploadPagesToVault(
    context: Context,
    error: MutableState<String>,
    autoSaveMsg: MutableState<String>,
    router: Router,
    recentScans: MutableState<List<Api.VaultFile>>,
    pages: List<Uri>,
) {
    if (pages.isEmpty()) return
    val stamp = System.currentTimeMillis()
    try {
        val saved = pages.mapIndexed { i, uri ->
            val bytes = withContext(Dispatchers.IO) {
                context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            } ?: throw IllegalStateException("Couldn't read page ${i + 1}")
            Api.vaultUpload(bytes, "scan-$stamp-${i + 1}.jpg", "image/jpeg")
        }
        autoSaveMsg.value = if (saved.size == 1) "Saved to Vault · ${saved[0].name}" else "Saved ${saved.size} pages to Vault"
        // The newest first; the list from the server also carries earlier scans.
        recentScans.value = runCatching { Api.vaultList(router.userId) }.getOrNull()
            ?.filter { it.mime.startsWith("image/") }?.sortedByDescending { it.created_at_ms }
            ?: (saved.reversed() + recentScans.value)
    } catch (e: Exception) {
        error.value = "Vault upload failed: ${e.message ?: "unknown error"}"
    }
}
