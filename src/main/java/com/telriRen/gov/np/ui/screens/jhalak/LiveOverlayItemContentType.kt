package com.telriRen.gov.np.ui.screens.jhalak

// Maps a list index to the content type of the item at that index.
class LiveOverlayItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
  /**
   * An index outside items throws before contentType is called.
   */
  override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
