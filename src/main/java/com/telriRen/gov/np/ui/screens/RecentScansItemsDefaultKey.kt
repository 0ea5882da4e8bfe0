package com.telriRen.gov.np.ui.screens

/** Lazy list default lambda: yields null for every item. */
internal object RecentScansItemsDefaultKey : Function1<Any?, Any?> {
    /**
     * The argument is ignored, so every item gets the same null key.
     */
    override fun invoke(item: Any?): Any? = null
}
