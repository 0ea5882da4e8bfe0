/*
 * Function object that ignores its argument and always returns null.
 */
package com.telriRen.gov.np.ui.screens

private object DefaultContentType : (Any) -> Any? {
    override fun invoke(idx: Any): Any? = null
}
