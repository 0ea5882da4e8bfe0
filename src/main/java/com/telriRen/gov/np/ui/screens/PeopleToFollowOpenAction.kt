/*
 * Opening a recommended person logs a profile visit for the surface when a handle exists, then
 * routes to that person.
 */
package com.telriRen.gov.np.ui.screens

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.RecsApi
import com.telriRen.gov.np.core.RecsEvents

internal class PeopleToFollowOpenAction(
    private val person: RecsApi.Person,
    private val router: Router,
    private val surface: String,
) : () -> Unit {
    override fun invoke() {
        person.handleText?.let { RecsEvents.profileVisit(it, surface) }
        router.openPerson(person.user_id)
    }
}
