package com.telriRen.gov.np.ui.screens

/** Default item mapping for lazy lists: always yields no value. */
object NoItemKey : (Any?) -> Any? {
    /**
     * Every element maps to null, whatever its type or value.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") it: Any?): Any? = null
}
