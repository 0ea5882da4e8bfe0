/*
 * Handles a market tile click by choosing a destination from the tile's key: four keys open titled
 * web panes, two switch the mode, and one goes to a screen.
 */
package com.telriRen.gov.np.ui.screens

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen

internal class TileClick: () -> Unit {
    private val tile: MarketApi.Tile

    private val onMode: (String) -> Unit

    private val router: Router

    constructor(tile: MarketApi.Tile, onMode: (String) -> Unit, router: Router) {
        this.tile = tile
        this.onMode = onMode
        this.router = router
    }

    override fun invoke() {
        // The key vehicles sends the mode vehicle, and any unrecognized key opens the main market
        // page titled with the tile's name.
        when (tile.key) {
            "buy-sell" -> router.openWebPane(MarketApi.web("/market/buy-sell"), "Buy & sell")
            "property" -> onMode("property")
            "vehicles" -> onMode("vehicle")
            "jobs" -> router.openWebPane(MarketApi.web("/market/jobs"), "Jobs")
            "services" -> router.openWebPane(MarketApi.web("/market/services"), "Services")
            "rentals" -> router.go(Screen.Bonga)
            "ideas" -> router.openWebPane(MarketApi.web("/market/ideas"), "Ideas & Investors")
            else -> router.openWebPane(MarketApi.web("/market"), tile.name)
        }
    }
}
