/*
 * Stateless function mapping every argument, null included, to null.
 */
package com.telriRen.gov.np.ui.screens.office

internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
