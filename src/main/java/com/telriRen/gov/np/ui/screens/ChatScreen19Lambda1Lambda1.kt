/*
 * Suspend callable that clears the safety sheet state by passing null to setSafetySheet.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.MutableState

internal class ChatScreen19Lambda1Lambda1(
    private val safetySheet: MutableState<String?>
) {
    suspend operator fun invoke() {
        setSafetySheet(safetySheet, null)
    }
}
