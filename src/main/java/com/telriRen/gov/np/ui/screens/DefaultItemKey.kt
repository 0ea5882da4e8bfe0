/*
 * Returns null for every argument; the value passed in is never read.
 */
package com.telriRen.gov.np.ui.screens

private object DefaultItemKey : (Any) -> Any? {
    override fun invoke(idx: Any): Any? = null
}
