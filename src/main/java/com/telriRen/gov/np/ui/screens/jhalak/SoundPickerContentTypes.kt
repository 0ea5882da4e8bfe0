/*
 * Adapts a per-sound content-type function into an index-based lookup over a fixed sound list.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import com.telriRen.gov.np.core.jhalak.JhalakApi

private class SoundPickerContentTypes(
    private val contentType: (JhalakApi.Sound) -> Any?,
    private val items: List<JhalakApi.Sound>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
