/*
 * Holds a picked media file with its MIME type and optional duration and size.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import java.io.File

data class Picked(
    val file: File,
    val mime: String,
    val isPhoto: Boolean,
    val durationMs: Long?,
    val width: Int?,
    val height: Int?
)
