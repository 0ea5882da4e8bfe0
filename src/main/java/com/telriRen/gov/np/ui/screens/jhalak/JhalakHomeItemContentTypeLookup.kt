/*
 * Maps an index to contentType applied to items[index]; out-of-range indexes throw.
 */
package com.telriRen.gov.np.ui.screens.jhalak

internal class JhalakHomeItemContentTypeLookup(
  private val contentType: Function1<Any, Any?>,
  private val items: List<Any>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
