package com.telriRen.gov.np.ui.screens.jhalak

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Imports the picked file off the main thread and reports failure to the user. */
internal suspend fun pickAndImport(ctx: Context, uri: Uri, mode: CreateMode, busy: MutableState<String?>, onPicked: (Picked) -> Unit, err: MutableState<String?>) {
    // Import exceptions become a Result here rather than propagating out of the coroutine.
    val result = withContext(Dispatchers.IO) { runCatching { importPicked(ctx, uri, mode) } }
    // Busy is cleared on both paths, before the callback or error runs.
    busy.value = null
    if (result.isSuccess) onPicked(result.getOrThrow())
    else err.value = result.exceptionOrNull()?.message ?: "Couldn't use that file."
}
