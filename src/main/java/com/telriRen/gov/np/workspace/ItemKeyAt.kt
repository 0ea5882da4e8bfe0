/*
 * Maps a list index to the key function's result for that item.
 */
package com.telriRen.gov.np.workspace

private class ItemKeyAt<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
