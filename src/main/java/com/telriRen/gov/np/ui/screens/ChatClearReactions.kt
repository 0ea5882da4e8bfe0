/*
 * Sets the shared reactions-target state back to null.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.MutableState

// Clears the reactions target.
private suspend fun clearReactions(reactionsFor: MutableState<String?>) {
    reactionsFor.value = null
}
