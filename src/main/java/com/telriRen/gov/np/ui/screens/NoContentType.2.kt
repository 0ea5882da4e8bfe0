package com.telriRen.gov.np.ui.screens

// Default content type for list items: none.
object NoContentType : Function1<Any?, Any?> {
    /**
     * Every item gets null, so all items report the same content type.
     */
    override fun invoke(item: Any?): Any? = null
}
