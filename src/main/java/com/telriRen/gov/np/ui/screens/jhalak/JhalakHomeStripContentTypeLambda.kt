package com.telriRen.gov.np.ui.screens.jhalak

import com.telriRen.gov.np.core.jhalak.JhalakApi

/** Every Home tray row shares the same (null) content type. */
internal class JhalakHomeStripContentTypeLambda(
    private val items: List<JhalakApi.TrayEntry>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // Reading items[i] keeps an out-of-range index an error rather than a silent null.
        items[i]
        return null
    }
}
