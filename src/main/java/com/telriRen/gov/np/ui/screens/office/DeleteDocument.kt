package com.telriRen.gov.np.ui.screens.office

import android.content.Context

import com.telriRen.gov.np.core.OfficeApi

// Deletes the document on the server. On failure the previous list is put back into the
// cache and the error is shown.
private suspend fun deleteDocument(
  file: OfficeApi.OfficeFile,
  before: List<OfficeApi.OfficeFile>,
  ctx: Context,
) {
  try {
    OfficeApi.delete(file.id)
  } catch (e: Exception) {
    // Puts back the whole earlier list, so any cache change made since it was taken is lost too.
    DocumentsCache.office = before
    toast(ctx, e.message ?: "Couldn't delete the document.")
  }
}
