/*
 * Wraps the onRemoveMine callback as a no-argument function object that only forwards the call.
 */
package com.telriRen.gov.np.ui.chat

internal class RemoveMineAction(
    private val onRemoveMine: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onRemoveMine()
    }
}
