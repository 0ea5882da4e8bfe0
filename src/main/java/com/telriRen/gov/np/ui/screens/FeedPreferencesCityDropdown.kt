/*
 * Renders one dropdown menu item for each entry in prefs.cities. Choosing an item first closes the
 * menu by setting isOpen to false. It then calls feedPreferencesDialogPut with a one-key "city"
 * patch and a matching prefs copy that carries the chosen city. The constructor values are passed
 * through unchanged, so the caller owns the shared state holders.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.core.RecsApi

import kotlinx.coroutines.CoroutineScope

internal class FeedPreferencesCityDropdown(
    private val prefs: RecsApi.Prefs,
    private val isOpen: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val prefsState: MutableState<RecsApi.Prefs?>,
    private val onChanged: (RecsApi.Prefs) -> Unit,
    private val failMsg: String,
    private val snackState: MutableState<String?>,
    private val undoState: MutableState<(suspend () -> Unit)?>,
) {
    @Composable
    fun ColumnScope.Content() {
        // An empty cities list gives no items. The item order, and any duplicates, follow the list
        // as given. The ColumnScope receiver means this must be called from column-style content
        // such as a menu body.
        prefs.cities.forEach { city ->
            DropdownMenuItem(
                text = { Text(city) },
                onClick = {
                    isOpen.value = false
                    feedPreferencesDialogPut(
                        scope = scope,
                        prefsState = prefsState,
                        onChanged = onChanged,
                        failMsg = failMsg,
                        snackState = snackState,
                        undoState = undoState,
                        patch = mapOf("city" to city),
                        optimistic = { it.copy(city = city) },
                    )
                },
            )
        }
    }
}
