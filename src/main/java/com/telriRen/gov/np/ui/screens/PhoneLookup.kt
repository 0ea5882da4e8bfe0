/*
 * Looks up a listing's phone number and passes it to onPhone, or on any failure passes a chat hint
 * to onNote.
 */
package com.telriRen.gov.np.ui.screens

internal suspend fun revealContact(listing: MarketApi.Listing, onPhone: (String) -> Unit, onNote: (String) -> Unit) {
    val r = runCatching { MarketApi.phone(listing.id) }
    if (r.isSuccess) onPhone(r.getOrThrow().phone)
    if (r.isFailure) onNote("The seller hasn't shared a number. Use chat instead.")
}
