package com.telriRen.gov.np.ui.screens

// Default per-item lambda for lazy lists: yields no value for any item.
object NullKeyLambda : (Any?) -> Nothing? {
    /**
     * Returns null for every input, null included, and never throws.
     */
    override fun invoke(value: Any?): Nothing? = null
}
