package com.telriRen.gov.np.ui.screens

import kotlin.jvm.internal.Lambda

// Content-type function for `items(list, contentType = …)`: maps an index to the
// content type of the item at that index.
private class ChatItemContentType(
    private val contentType: kotlin.jvm.functions.Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Lambda<Any?>(1), kotlin.jvm.functions.Function1<Int, Any?> {
    /**
     * Uses the same index-to-item lookup as ChatItemKey, so an out-of-range i throws
     * IndexOutOfBoundsException.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
