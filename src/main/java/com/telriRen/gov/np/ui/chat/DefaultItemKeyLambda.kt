package com.telriRen.gov.np.ui.chat

// Default for lazy list items: no value for any item.
object DefaultItemKeyLambda : Function1<Any?, Any?> {
    /**
     * The item is never read, so even null input gives null.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
