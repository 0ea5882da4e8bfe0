/*
 * A content-type function that returns null for any item.
 */
package com.telriRen.gov.np.ui.screens.jhalak

object LiveOverlayNullContentType : Function1<Any?, Void?> {
  override fun invoke(it: Any?): Void? = null
}
