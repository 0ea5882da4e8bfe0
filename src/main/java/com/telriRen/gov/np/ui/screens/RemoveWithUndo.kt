/*
 * Runs the stored undo action, catching and discarding any exception it throws.
 */
package com.telriRen.gov.np.ui.screens

import kotlinx.coroutines.CoroutineScope

private class RemoveWithUndo(
    private val undo: suspend () -> Unit,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        runCatching { undo() }
    }
}
