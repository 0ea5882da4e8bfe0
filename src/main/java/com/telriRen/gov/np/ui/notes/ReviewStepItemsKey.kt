package com.telriRen.gov.np.ui.notes

// Maps an item index to the key of the item at that index.
class ReviewStepItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any? {
  /**
   * The index must be within items. Keys must be unique, or the lazy list throws.
   */
  public override operator fun invoke(index: Int): Any = key(items.get(index))
}
