/*
 * Runs a suspending undo step and swallows any exception, cancellation included.
 */
package com.telriRen.gov.np.ui.screens.jhalak

private suspend fun runUndo(undo: suspend () -> Unit) {
    runCatching { undo() }
}
