/*
 * Follows a video's owner through Connections by their user_id, from a coroutine.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import com.telriRen.gov.np.core.Connections
import com.telriRen.gov.np.core.jhalak.JhalakApi

internal suspend fun followAuthor(owner: JhalakApi.Person) { Connections.follow(owner.user_id) }
