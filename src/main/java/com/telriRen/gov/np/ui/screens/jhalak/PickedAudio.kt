/*
 * Holds a picked audio clip's name, MIME type and raw bytes in memory.
 */
package com.telriRen.gov.np.ui.screens.jhalak

internal data class PickedAudio(
    val name: String,
    val mime: String,
    val bytes: ByteArray
)
