package com.telriRen.gov.np.ui.screens.hub

// Default content type of the hero chip items: none.
object HubScreenHeroChipsNoContentType : (Any?) -> Any? {
    /**
     * Every item gets the same null content type, whatever its value.
     */
    override fun invoke(p1: Any?): Any? = null
}
