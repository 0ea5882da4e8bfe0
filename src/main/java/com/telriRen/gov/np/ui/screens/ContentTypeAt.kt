/*
 * Adapts a per-item content-type function into a lookup by list index.
 */
package com.telriRen.gov.np.ui.screens

private fun ContentTypeAt(contentType: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? = { i -> contentType(items[i]) }
