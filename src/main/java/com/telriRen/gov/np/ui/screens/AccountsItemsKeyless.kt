/*
 * Key function that ignores its item and always returns null.
 */
package com.telriRen.gov.np.ui.screens

@Suppress("API_NOT_AVAILABILITY") object AccountsItemsKeyless : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? {
        return null
  }
}
