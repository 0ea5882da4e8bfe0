package com.telriRen.gov.np.ui.screens

import com.telriRen.gov.np.core.Api

/** Lazy list: key for the item at an index. */
class RecentScansItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Api.VaultFile>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        // index must be below items.size, or the list lookup throws.
        val f = items[index]
        return key(f)
    }
}
