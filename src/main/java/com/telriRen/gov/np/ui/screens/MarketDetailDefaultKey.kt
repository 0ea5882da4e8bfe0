package com.telriRen.gov.np.ui.screens

// Default content type for the photo list: none
internal object MarketDetailDefaultKey: (Any) -> Any? {
    /**
     * Returning null gives every photo the same content type.
     */
    override fun invoke(item: Any): Any? {
        return null
    }
}
