/*
 * Turns a per-video key function into a lookup by index into the given list, always giving a
 * non-null key.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import com.telriRen.gov.np.core.jhalak.JhalakApi

class TagItemKey(
    private val key: (JhalakApi.Video) -> Any,
    private val items: List<JhalakApi.Video>
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
