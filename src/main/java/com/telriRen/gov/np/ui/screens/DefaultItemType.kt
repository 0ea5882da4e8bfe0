/*
 * Maps any input to null without reading the argument.
 */
package com.telriRen.gov.np.ui.screens

private object DefaultItemType : (Any) -> Any? {
    override fun invoke(it: Any): Any? = null
}
