/*
 * Shows a toggle for lang_strict with English and Nepali title and help text, disabled while
 * prefs.languages is empty. Flipping it sends the new boolean to feedPreferencesDialogPut,
 * together with the shared snackbar and undo state.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Translate
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.core.RecsApi
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.chat.ChatColors

import kotlinx.coroutines.CoroutineScope

// "Only these languages" toggle; only enabled once at least one language is chosen.
@Composable
internal fun LanguageStrictToggleItem(
    colors: ChatColors, prefs: RecsApi.Prefs, scope: CoroutineScope,
    prefsState: MutableState<RecsApi.Prefs?>, onChanged: (RecsApi.Prefs) -> Unit,
    failMsg: String, snackState: MutableState<String?>,
    undoState: MutableState<(suspend () -> Unit)?>,
) {
    // The stored lang_strict is passed whatever enabled is, so removing every language does not
    // reset it here. The new value v goes into both the map entry and the copy.
    Toggle(colors, Icons.Outlined.Translate,
        nl("Only these languages", "यी भाषा मात्र"),
        nl("Off: your languages get a gentle boost. On: posts in other languages are left out.",
           "बन्द: तपाईंका भाषालाई अलि प्राथमिकता। खुला: अरू भाषाका पोस्ट देखाइँदैन।"),
        prefs.lang_strict, enabled = prefs.languages.isNotEmpty()) { v ->
        feedPreferencesDialogPut(scope, prefsState, onChanged, failMsg, snackState, undoState,
            mapOf("lang_strict" to v)) { it.copy(lang_strict = v) }
    }
}
