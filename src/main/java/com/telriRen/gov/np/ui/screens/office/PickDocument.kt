package com.telriRen.gov.np.ui.screens.office

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.OfficeApi
import com.telriRen.gov.np.core.OfficeFormats

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Handles a picked file: only Office documents are accepted. The bytes are read on the IO
// dispatcher and uploaded; the returned file is put first in the Office list, the first tab
// is selected and the file is opened. The busy state is cleared in every case.
private suspend fun pickDocument(
  ctx: Context,
  uri: Uri,
  tab: MutableIntState,
  router: Router,
  busy: MutableState<String?>,
) {
  try {
    val type = ctx.contentResolver.getType(uri)
    val name = OfficeFormats.inboundName(OfficeShare.displayName(ctx, uri), type)
    // A null name is rejected the same way as a non-Office one.
    if (name == null || !OfficeFormats.isOfficeName(name)) {
      toast(
        ctx,
        "Choose a Word, Excel or PowerPoint file (.docx, .xlsx, .pptx, .odt, .ods, .odp).",
      )
      // The finally block still runs on this return, so busy is cleared here too.
      return
    }
    val bytes = withContext(Dispatchers.IO) { OfficeShare.readBytes(ctx, uri) }

    val added = OfficeApi.upload(bytes, name)
    val current = DocumentsCache.office.orEmpty()
    // Drops any entry with the same id so the file appears once, e.g. [B, A] plus uploaded A gives
    // [A, B].
    DocumentsCache.office = listOf(added) + current.filter { it.id != added.id }
    tab.intValue = 0
    openOffice(router, tab, added)
  } catch (e: Exception) {
    toast(ctx, e.message ?: "Couldn't upload the file.")
  } finally {
    busy.value = null
  }
}
