/*
 * Index-based content type adapter over a fixed meeting list; null results pass straight through.
 */
package com.telriRen.gov.np.ui.screens

import com.telriRen.gov.np.core.Api

internal class MeetingTypeAtThird(private val contentType: (Api.Meeting) -> Any?, private val items: List<Api.Meeting>) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}
