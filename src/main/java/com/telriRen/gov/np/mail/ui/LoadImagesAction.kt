/*
 * Invoking it sets the shared loadImages state to true. Nothing here sets it back.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.runtime.MutableState

class LoadImagesAction(
    private val loadImages: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() { loadImages.value = true }
}
