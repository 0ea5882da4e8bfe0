/*
 * Sound picker tabs, each pairing a shown label with its API string.
 */
package com.telriRen.gov.np.ui.screens.jhalak

internal enum class SoundTab(val label: String, val api: String) {
    ForYou("For you", "for_you"),
    Bhakti("Bhakti & Culture", "bhakti"),
    Trending("Trending", "trending"),
    Mine("My sounds", "mine"),
    Saved("Saved", "saved"),
}
