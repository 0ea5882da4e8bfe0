/*
 * Imports a gallery URI on the IO dispatcher, then clears altBusy and publishes either the picked
 * item or an error message.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun pickFromAlt(
    ctx: Context,
    uri: Uri,
    mode: MutableState<CreateMode>,
    altBusy: MutableState<Boolean>,
    picked: MutableState<Picked?>,
    altErr: MutableState<String?>,
) {
    val res = withContext(Dispatchers.IO) { resolveAltPick(ctx, uri, mode) }
    altBusy.value = false
    res.onSuccess { picked.value = it }
    res.onFailure {
        // A message-less exception falls back to generic text, so a failure always sets a non-null
        // error.
        altErr.value = it.message ?: "Couldn't use that file."
    }
}
