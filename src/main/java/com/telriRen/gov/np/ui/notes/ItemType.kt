/*
 * Gives every list index a null content type after indexing items.
 */
package com.telriRen.gov.np.ui.notes

internal class ItemType(val items: List<Any>) : (Int) -> Any? { override fun invoke(i: Int) = items[i].let { _: Any -> null } }
