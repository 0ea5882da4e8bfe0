/*
 * Runs readAudio on the IO dispatcher, passing maxBytes through, so the suspended caller's thread
 * does not do the reading.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadPickedAudio(
    context: Context,
    picked: Uri,
    maxBytes: Long
): PickedAudio = withContext(Dispatchers.IO) {
    readAudio(context, picked, maxBytes)
}
