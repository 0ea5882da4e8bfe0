/*
 * Adapts a per-string key function to index lookups over items.
 */
package com.telriRen.gov.np.ui.screens

class ItemsDefaultKey(private val key: (String) -> Any, private val items: List<String>) :
    (Int) -> Any {
        override fun invoke(i: Int): Any = key(items[i])
    }
