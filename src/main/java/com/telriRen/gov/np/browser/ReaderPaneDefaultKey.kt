package com.telriRen.gov.np.browser

/**
 * Default item key/content type used by the reader list: always null.
 */
object ReaderPaneDefaultKey : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every input, null included, maps to null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
