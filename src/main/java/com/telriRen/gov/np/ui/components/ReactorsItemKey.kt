/*
 * Turns a per-reactor key function into an index-based key lookup over items.
 */
package com.telriRen.gov.np.ui.components

import com.telriRen.gov.np.core.Api

private class ReactorsItemKey(
    private val key: (Api.StatusReactor) -> Any,
    private val items: List<Api.StatusReactor>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
