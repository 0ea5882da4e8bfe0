/*
 * Index-based key adapter: for idx it returns key(items[idx]); idx outside the list throws.
 */
package com.telriRen.gov.np.ui.screens

import com.telriRen.gov.np.core.Api

internal class MeetingKeyAtSecond(private val key: (Api.Meeting) -> Any, private val items: List<Api.Meeting>) : (Int) -> Any {
    override fun invoke(idx: Int): Any = key(items[idx])
}
