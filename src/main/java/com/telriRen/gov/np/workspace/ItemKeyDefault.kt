/*
 * Fallback key function that yields null for every item given.
 */
package com.telriRen.gov.np.workspace

private object ItemKeyDefault : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
