/*
 * Renders one chip for each language code in a fixed list (ne and en), lit when prefs.languages
 * contains that code. Tapping a chip adds or removes that code and passes the new collection to
 * feedPreferencesDialogPut, together with the shared snackbar and undo state.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telriRen.gov.np.core.RecsApi
import com.telriRen.gov.np.ui.chat.ChatColors

import kotlinx.coroutines.CoroutineScope

// ── Section: content languages ──────────────────────────────
// Tapping a chip adds the language to, or removes it from, the preferred languages.
@Composable
internal fun LanguageChipsItem(
    prefs: RecsApi.Prefs, colors: ChatColors, scope: CoroutineScope,
    prefsState: MutableState<RecsApi.Prefs?>, onChanged: (RecsApi.Prefs) -> Unit,
    failMsg: String, snackState: MutableState<String?>,
    undoState: MutableState<(suspend () -> Unit)?>,
) {
    Row(Modifier.padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top) {
        // Taps only add or remove this chip's own code, so any other code already in
        // prefs.languages stays.
        listOf("ne" to "नेपाली", "en" to "English").forEach { (code, label) ->
            val on = prefs.languages.contains(code)
            Chip(colors, label, on) {
                // Uses the prefs from the current composition. If languages holds only ne, tapping
                // ne gives an empty collection and tapping en adds en.
                val next = if (on) prefs.languages - code else prefs.languages + code
                // The new value is passed twice: as the "languages" map entry and inside the copy
                // lambda.
                feedPreferencesDialogPut(scope, prefsState, onChanged, failMsg, snackState, undoState,
                    mapOf("languages" to next)) { it.copy(languages = next) }
            }
        }
    }
}
