package com.telriRen.gov.np.ui.notes

// Default content type for list items: none.
class ReviewStepItemsDefaultKey : (Any?) -> Nothing? {
  /**
   * Null gives every item the same, unspecified content type.
   */
  public override operator fun invoke(it: Any?): Nothing? = null
}
