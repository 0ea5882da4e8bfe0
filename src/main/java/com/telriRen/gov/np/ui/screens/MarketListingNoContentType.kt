/*
 * Content-type function that returns null for any item, so every item shares one type.
 */
package com.telriRen.gov.np.ui.screens

internal object MarketListingNoContentType : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
