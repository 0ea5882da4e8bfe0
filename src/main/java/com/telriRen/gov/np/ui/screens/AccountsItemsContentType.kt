/*
 * Maps a list index to the content type of the item at that index.
 */
package com.telriRen.gov.np.ui.screens

@Suppress("API_NOT_AVAILABILITY") class AccountsItemsContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
        return (contentType)(items[index])
    }
}
