/*
 * For idx it returns contentType(items[idx]), so the list must cover every index requested.
 */
package com.telriRen.gov.np.ui.screens

import com.telriRen.gov.np.core.Api

internal class MeetingTypeAtSecond(private val contentType: (Api.Meeting) -> Any?, private val items: List<Api.Meeting>) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}
