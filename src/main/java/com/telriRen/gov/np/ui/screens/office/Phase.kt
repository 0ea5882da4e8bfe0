package com.telriRen.gov.np.ui.screens.office

/** Where an editor session stands: importing an inbound file, opening a session, loading the host page, ready, or failed with a message. */
internal sealed class Phase {
    object Importing : Phase()
    object Opening : Phase()
    object Loading : Phase()
    object Ready : Phase()
    data class Failed(val message: String) : Phase()
}
