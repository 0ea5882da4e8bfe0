package com.telriRen.gov.np.ui.notes

// Maps an item index to the content type of the item at that index.
class ReviewStepItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
  /**
   * The index must be within items. Items of equal type can reuse each other's compositions.
   */
  public override operator fun invoke(index: Int): Any? = contentType(items.get(index))
}
