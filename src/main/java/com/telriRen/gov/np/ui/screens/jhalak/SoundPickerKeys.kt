/*
 * Turns a per-sound key function into an index-based key lookup over a fixed list.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import com.telriRen.gov.np.core.jhalak.JhalakApi

private class SoundPickerKeys(
    private val key: (JhalakApi.Sound) -> Any,
    private val items: List<JhalakApi.Sound>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
