/*
 * Wraps a per-item key function so keys can be looked up by list index.
 */
package com.telriRen.gov.np.ui.screens

private fun ItemKeyAt(key: (Any?) -> Any?, items: List<Any?>): (index: Int) -> Any? = { index -> key(items[index]) }
