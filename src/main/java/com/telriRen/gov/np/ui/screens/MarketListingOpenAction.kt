/*
 * Click callback that passes the captured listing's id to onOpen each time it is invoked.
 */
package com.telriRen.gov.np.ui.screens

internal class MarketListingOpenAction(private val onOpen: Function1<String, Unit>, private val listing: MarketApi.Listing) : Function0<Unit> {
    override fun invoke() {
        onOpen.invoke(listing.id)
    }
}
