/*
 * Key function whose Nothing? type lets it return only null.
 */
package com.telriRen.gov.np.smsimport

internal class NoItemKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?) = null
}
