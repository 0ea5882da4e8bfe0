package com.telriRen.gov.np.ui.screens

// Default content type for the home grid: none
internal object MarketHomeDefaultKey: (Any) -> Any? {
    /**
     * Returning null gives every home grid cell the same content type.
     */
    override fun invoke(item: Any): Any? {
        return null
    }
}
