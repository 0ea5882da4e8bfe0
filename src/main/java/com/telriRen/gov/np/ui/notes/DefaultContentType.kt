package com.telriRen.gov.np.ui.notes

/** Content type used when none is given: always null. */
internal object DefaultContentType : (Any?) -> Any? {
    /**
     * Ignores the item, so every item gets the same null type.
     */
    override fun invoke(item: Any?): Any? = null
}
