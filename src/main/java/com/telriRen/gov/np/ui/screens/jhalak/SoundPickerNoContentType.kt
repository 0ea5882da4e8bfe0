/*
 * A shared content-type function that returns null for every input.
 */
package com.telriRen.gov.np.ui.screens.jhalak

private object SoundPickerNoContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Nothing? = null
}
