package com.telriRen.gov.np.ui.screens

/**
 * Key function that returns null for every item, so no item gets a key.
 */
internal object HomeScreenItemsDefaultKey : (Any?) -> Nothing? {
  override fun invoke(room: Any?): Nothing? = null
}
