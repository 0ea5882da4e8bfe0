/*
 * Adds a lazy-list row that lets the user download the signals kept for recommendations as a JSON
 * file. Tapping the row hands the shared exporting, exported, snack and undo states to
 * fetchExport, along with a callback that opens the save launcher. This means the file-save step
 * is started from inside fetchExport, not here.
 */
package com.telriRen.gov.np.ui.screens

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.chat.ChatColors

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.ExportItem(
    colors: ChatColors,
    exporting: MutableState<Boolean>,
    saveLauncher: ManagedActivityResultLauncher<String, Uri?>,
    scope: CoroutineScope,
    exported: MutableState<String?>,
    snack: MutableState<String?>,
    undo: MutableState<(suspend () -> Unit)?>,
) {
    Action(
        colors,
        Icons.Outlined.Download,
        nl("Download my signals", "मेरो संकेत डाउनलोड गर्नुहोस्"),
        nl(
            "Everything we keep for recommendations, as a JSON file.",
            "सिफारिसका लागि राखिएको सबै, JSON फाइलमा।",
        ),
        exporting.value, false,
        {
            fetchExport(scope, exporting, exported, snack, undo) {
                // This string is the launcher's input. The Uri the user picks comes back through
                // the launcher's own result callback, not through this lambda.
                saveLauncher.launch("diginepal-signals.json")
            }
        })
}
