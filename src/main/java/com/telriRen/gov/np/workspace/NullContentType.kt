/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.telriRen.gov.np.workspace

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(obj: Any?): Nothing? {
        return null
    }
}
