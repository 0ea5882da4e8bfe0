/*
 * Adapts a per-job content-type function to take a list index instead; an out-of-range index
 * throws.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import com.telriRen.gov.np.core.jhalak.JhalakUploads.Job

private class ItemContentTypeLookup2(
    private val contentType: (Job) -> Any?,
    private val items: List<Job>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
