/*
 * Turns a meeting key function into an index lookup over the list given at construction.
 */
package com.telriRen.gov.np.ui.screens

import com.telriRen.gov.np.core.Api

internal class MeetingKeyAtThird(private val key: (Api.Meeting) -> Any, private val items: List<Api.Meeting>) : (Int) -> Any {
    override fun invoke(idx: Int): Any = key(items[idx])
}
