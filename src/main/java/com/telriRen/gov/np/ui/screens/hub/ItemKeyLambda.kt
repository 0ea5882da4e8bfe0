package com.telriRen.gov.np.ui.screens.hub

/** Maps a lazy-list index to the key of the item at that index. */
class ItemKeyLambda<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {
  /**
   * Index must lie within items, and lazy lists require the returned keys to be unique.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
