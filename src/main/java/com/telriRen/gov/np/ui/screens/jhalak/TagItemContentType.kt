/*
 * Turns a per-video content-type function into a lookup by index into the given list, so an index
 * past its end throws.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import com.telriRen.gov.np.core.jhalak.JhalakApi

class TagItemContentType(
    private val contentType: (JhalakApi.Video) -> Any?,
    private val items: List<JhalakApi.Video>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
