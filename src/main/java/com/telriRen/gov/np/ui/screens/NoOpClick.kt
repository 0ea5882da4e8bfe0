/*
 * Click callback with no effect; MeetingItem passes it to each row it renders.
 */
package com.telriRen.gov.np.ui.screens

internal object NoOpClick : () -> Unit {
    override fun invoke() {
        Unit
    }
}
