package com.telriRen.gov.np.ui.screens.hub

import com.telriRen.gov.np.workspace.WsTask

/** Due-soonest first. */
class DueAtComparator : Comparator<WsTask> {
  /**
   * Two tasks without deadlines compare equal, so a stable sort keeps their order.
   */
  override fun compare(a: WsTask, b: WsTask): Int =
    // No deadline -> after anything that has one.
    compareValues(a.dueAtMs ?: Long.MAX_VALUE, b.dueAtMs ?: Long.MAX_VALUE)
}
