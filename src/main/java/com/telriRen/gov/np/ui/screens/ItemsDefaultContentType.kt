/*
 * Adapts a per-string content type function to index lookups over items.
 */
package com.telriRen.gov.np.ui.screens

class ItemsDefaultContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) :
    (Int) -> Any? {
        override fun invoke(i: Int): Any? = contentType(items[i])
    }
