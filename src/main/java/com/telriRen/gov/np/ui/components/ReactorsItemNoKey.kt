/*
 * Serves as a key function that returns null for any item given to it.
 */
package com.telriRen.gov.np.ui.components

private object ReactorsItemNoKey : (Any) -> Nothing? { override fun invoke(item: Any) = null }
