/*
 * Shows chips for choosing interests from p.topics_catalog, editing a local selection seeded from
 * the saved prefs. After each chip change, the whole selection goes to feedPreferencesDialogPut
 * with a map naming the interests field and a copy that puts the same list into the prefs.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telriRen.gov.np.core.RecsApi
import com.telriRen.gov.np.ui.chat.ChatColors

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun InterestChipsItem(
    p: RecsApi.Prefs,
    c: ChatColors,
    scope: CoroutineScope,
    prefs: androidx.compose.runtime.MutableState<RecsApi.Prefs?>,
    onChanged: (RecsApi.Prefs) -> Unit,
    failMsg: String,
    snack: androidx.compose.runtime.MutableState<String?>,
    undo: androidx.compose.runtime.MutableState<(suspend () -> Unit)?>,
) {
                // Local copy of the chosen interests, rebuilt whenever the saved list changes
                val sel = remember(p.interests) { androidx.compose.runtime.mutableStateListOf<String>().also { it.addAll(p.interests) } }
                Box(Modifier.padding(horizontal = 20.dp), contentAlignment = Alignment.TopStart) {
                    // The chip callback ignores its argument and reads sel, so each change sends
                    // the full selection.
                    TopicChips(c, p.topics_catalog, sel) { _ ->
                        val n = sel.toList()
                        // toList takes a separate copy, so the map and new prefs do not hold the
                        // live state list.
                        feedPreferencesDialogPut(scope, prefs, onChanged, failMsg, snack, undo,
                            mapOf("interests" to n)) { it.copy(interests = n) }
                    }
                }
}
