/*
 * Turns a per-meeting content type function into an index lookup; a null type is returned
 * unchanged.
 */
package com.telriRen.gov.np.ui.screens

import com.telriRen.gov.np.core.Api

internal class MeetingTypeAt(private val contentType: (Api.Meeting) -> Any?, private val items: List<Api.Meeting>) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}
