package com.telriRen.gov.np.ui.screens.jhalak

// Default per-item value: none for every item.
internal object JhalakHomeItemsDefaultKey: Function1<Any?, Nothing?> {
  /**
   * The item is ignored, so every index gets the same null result.
   */
  override fun invoke(item: Any?): Nothing? = null
}
