package com.telriRen.gov.np.ui.screens.jhalak

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun onImageSaved(
    raw: File,
    onPicked: (Picked) -> Unit,
    ctx: Context,
    busy: MutableState<String?>,
    err: MutableState<String?>,
) {
    // A null result from saveOutput is treated as failure and shows the error text.
    val out = withContext(Dispatchers.IO) { saveOutput(ctx, raw) }
    // The raw capture is only a temporary file; drop it whatever the outcome.
    raw.delete()
    // Busy is cleared before either outcome, so the spinner stops on success and on failure.
    busy.value = null
    if (out == null) err.value = "Couldn't save the photo."
    else onPicked(out)
}
