/*
 * Turns a per-meeting key function into an index lookup that applies it to items[idx].
 */
package com.telriRen.gov.np.ui.screens

import com.telriRen.gov.np.core.Api

internal class MeetingKeyAt(private val key: (Api.Meeting) -> Any, private val items: List<Api.Meeting>) : (Int) -> Any {
    override fun invoke(idx: Int): Any = key(items[idx])
}
