package com.telriRen.gov.np.ui.screens.jhalak

// Default item lambda that yields null for every item.

private object JhalakHomeNoKey : (Any?) -> Nothing? {
    /**
     * The Nothing? return type allows only null, whatever item is passed.
     */
    override fun invoke(v: Any?): Nothing? = null
}
