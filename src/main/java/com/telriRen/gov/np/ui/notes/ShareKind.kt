package com.telriRen.gov.np.ui.notes

/**
 * File-private, so only code in this file can name these share kinds.
 */
private enum class ShareKind { Text, Markdown, Pdf, Email, DigiEmail }
