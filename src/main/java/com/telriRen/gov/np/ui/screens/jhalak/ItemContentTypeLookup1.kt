/*
 * Adapts a per-video content-type function to take a list index instead; an out-of-range index
 * throws.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import com.telriRen.gov.np.core.jhalak.JhalakApi.Video

private class ItemContentTypeLookup1(
    private val contentType: (Video) -> Any?,
    private val items: List<Video>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
