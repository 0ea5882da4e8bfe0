/*
 * Turns a per-job key function into one taking a list index; out-of-range indexes throw.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import com.telriRen.gov.np.core.jhalak.JhalakUploads.Job

private class ItemKeyLookup2(
    private val key: (Job) -> Any,
    private val items: List<Job>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
