/*
 * Writes a feed-preferences text to a content Uri without blocking the caller's thread. It then
 * reports the outcome through the shared snackbar state and clears any pending undo action,
 * whether the save succeeded or failed.
 */
package com.telriRen.gov.np.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.nl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class FeedPreferencesSaveLauncher(
    private val failMsg: String,
    private val ctx: Context,
    private val uri: Uri,
    private val data: String,
    private val snack: MutableState<String?>,
    private val undo: MutableState<(suspend () -> Unit)?>,
) {

  suspend operator fun invoke(scope: CoroutineScope) {
    // The write runs on the IO dispatcher, and its Boolean result chooses between the saved
    // message and failMsg below.
    val ok = withContext(Dispatchers.IO) { writeFeedPreferences(ctx, uri, data) }
    snack.value = if (ok) nl("Saved.", "सुरक्षित भयो।") else failMsg
    undo.value = null
  }
}
