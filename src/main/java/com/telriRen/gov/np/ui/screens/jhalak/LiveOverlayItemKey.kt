package com.telriRen.gov.np.ui.screens.jhalak

// Maps a list index to the key of the item at that index.
class LiveOverlayItemKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
  /**
   * An index outside items throws before key is called.
   */
  override fun invoke(index: Int): Any? = key.invoke(items[index])
}
