/*
 * Content-type function that returns null for every item it is given.
 */
package com.telriRen.gov.np.ui.screens

private object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
