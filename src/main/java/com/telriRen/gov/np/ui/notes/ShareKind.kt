package com.telriRen.gov.np.ui.notes

/** The ways a note can be shared from the share sheet. */
internal enum class ShareKind { Text, Markdown, Pdf, Email, DigiEmail }
