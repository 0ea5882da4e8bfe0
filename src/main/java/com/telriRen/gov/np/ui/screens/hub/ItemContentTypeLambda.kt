package com.telriRen.gov.np.ui.screens.hub

/** Maps a lazy-list index to the content type of the item at that index. */
class ItemContentTypeLambda<T>(private val contentType: (T?) -> Any?, private val items: List<T?>) : (Int) -> Any? {
  /**
   * Index must lie within items; null entries reach contentType as null.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
