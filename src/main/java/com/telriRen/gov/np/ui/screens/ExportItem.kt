package com.telriRen.gov.np.ui.screens

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.chat.ChatColors

import kotlinx.coroutines.CoroutineScope

/**
 * Row that fetches the user's recommendation signals and then hands them to the save launcher.
 */
internal class ExportItem(
    private val colors: ChatColors,
    private val exporting: MutableState<Boolean>,
    private val saveLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val scope: CoroutineScope,
    private val exported: MutableState<String?>,
    private val snack: MutableState<String?>,
    private val undo: MutableState<(suspend () -> Unit)?>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    public override operator fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int) {
        if (changed and 0x51 xor 0x10 != 0 || !composer.skipping) {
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
                    // The save launcher is started only from fetchExport's callback, with
                    // "diginepal-signals.json" as its input, so nothing is launched unless that
                    // callback runs.
                    fetchExport(scope, exporting, exported, snack, undo) {
                        saveLauncher.launch("diginepal-signals.json")
                    }
                },
                composer, 0, 32)
        } else {
            composer.skipToGroupEnd()
        }
    }
}
