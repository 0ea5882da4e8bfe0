package com.telriRen.gov.np.ui.screens

/** Key lambda for a lazy list: maps an index to the key of the element at that index. */
class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index must lie within items, or the list lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(it: Int): Any? = key.invoke(items[it])
}
