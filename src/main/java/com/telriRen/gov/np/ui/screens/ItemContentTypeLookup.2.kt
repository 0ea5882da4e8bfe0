/*
 * Maps a list index to the content type of that item.
 */
package com.telriRen.gov.np.ui.screens

private class ItemContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? { override fun invoke(index: Int): Any? = contentType(items[index]) }
