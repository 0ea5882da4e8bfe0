/*
 * Content-type function that returns null for any item passed in.
 */
package com.telriRen.gov.np.smsimport

internal class NoItemType : (Any?) -> Nothing? {
    override fun invoke(it: Any?) = null
}
