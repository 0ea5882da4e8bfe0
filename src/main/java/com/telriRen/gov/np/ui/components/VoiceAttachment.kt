/*
 * A voice attachment holds a file id and an optional duration.
 */
package com.telriRen.gov.np.ui.components

data class VoiceAttachment(val fileId: String, val durationMs: Int?)
