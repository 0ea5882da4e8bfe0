/*
 * Maps an index to the key computed for items[index].
 */
package com.telriRen.gov.np.ui.screens.jhalak

internal class JhalakHomeItemKeyLookup(
  private val key: Function1<Any, Any?>,
  private val items: List<Any>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = key(items[index])
}
