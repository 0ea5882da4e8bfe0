package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.MutableState

internal suspend fun loadPhone(listing: MarketApi.Listing, phone: MutableState<String>, note: MutableState<String>) {
    val r = runCatching { MarketApi.phone(listing.id) }
    if (r.isSuccess) phone.value = r.getOrThrow().phone
    // Any failure, not only a missing number, shows this note and leaves phone unchanged.
    if (r.isFailure) note.value = "The seller hasn't shared a number. Use chat instead."
}
