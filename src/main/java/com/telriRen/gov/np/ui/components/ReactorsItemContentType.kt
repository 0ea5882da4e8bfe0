/*
 * Turns a per-reactor content-type function into an index-based one by looking up items[index], so
 * an out-of-range index throws.
 */
package com.telriRen.gov.np.ui.components

import com.telriRen.gov.np.core.Api

private class ReactorsItemContentType(
    private val contentType: (Api.StatusReactor) -> Any?,
    private val items: List<Api.StatusReactor>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
