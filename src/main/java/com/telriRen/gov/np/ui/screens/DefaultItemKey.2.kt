package com.telriRen.gov.np.ui.screens

/**
 * Default content-type factory for grid items: every item gets a null content type.
 */
private object DefaultItemKey : (Any?) -> Any? {
    /**
     * Ignores the item, so every tile reports the same null content type.
     */
    override fun invoke(item: Any?): Any? = null
}
