/*
 * Function object that ignores its argument and always returns null.
 */
package com.telriRen.gov.np.ui.screens.office

internal object NullItemContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
