/*
 * Updates the follow status of one person in the shared results list.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.Api.PersonHit

internal class ResultStatusUpdater(private val results: MutableState<List<PersonHit>>, private val p: PersonHit) : (String) -> Unit {
    /**
     * A new list is assigned rather than the old one changed, so state readers see the update.
     */
    override fun invoke(status: String) { results.value = results.value.map { if (it.user_id == p.user_id) it.copy(status = status) else it } }
}
