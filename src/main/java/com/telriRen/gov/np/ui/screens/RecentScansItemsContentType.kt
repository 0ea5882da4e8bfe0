package com.telriRen.gov.np.ui.screens

import com.telriRen.gov.np.core.Api

/** Lazy list: content type for the item at an index. */
class RecentScansItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Api.VaultFile>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        val f = items[index]
        // The index is mapped to its file first, so contentType receives the file, never the
        // index.
        return contentType(f)
    }
}
