/*
 * A shared callback that does nothing when invoked.
 */
package com.telriRen.gov.np.ui.screens.jhalak

object NoOpAction : () -> Unit {
  override fun invoke() {
  }
}
