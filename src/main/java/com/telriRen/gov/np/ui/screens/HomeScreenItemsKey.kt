package com.telriRen.gov.np.ui.screens

/**
 * Turns a list index into the key computed from the item at that index.
 */
internal class HomeScreenItemsKey(
  private val key: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = key(items[index])
}
