package com.telriRen.gov.np.ui.screens

import kotlin.jvm.internal.Lambda

// Key function for `items(list, key = …)`: maps an index to the key of the
// item at that index.
private class ChatItemKey(
    private val key: kotlin.jvm.functions.Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Lambda<Any?>(1), kotlin.jvm.functions.Function1<Int, Any?> {
    /**
     * The key is computed from the item, not the index; an out-of-range i throws
     * IndexOutOfBoundsException.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
