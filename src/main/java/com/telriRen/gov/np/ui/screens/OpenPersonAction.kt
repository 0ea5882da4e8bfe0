/*
 * Click callback that asks the router to open the person with this hit's user_id.
 */
package com.telriRen.gov.np.ui.screens

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.Api.PersonHit

internal class OpenPersonAction(private val router: Router, private val p: PersonHit) : () -> Unit {
    override fun invoke() { router.openPerson(p.user_id) }
}
