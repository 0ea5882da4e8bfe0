package com.telriRen.gov.np.ui.screens

import com.telriRen.gov.np.core.RecsApi
import com.telriRen.gov.np.core.RecsEvents

/**
 * Records a single user-recommendation impression, keyed `"user:"` plus the
 * handle without its first character, on the given surface. People without a
 * handle record nothing.
 */
internal suspend fun recordPersonImpression(
    person: RecsApi.Person,
    surface: String,
) {
    // A handle "@abc" is keyed "user:abc". A one-character handle leaves just "user:".
    person.handleText?.let { RecsEvents.impression("user:${it.drop(1)}", surface) }
}
