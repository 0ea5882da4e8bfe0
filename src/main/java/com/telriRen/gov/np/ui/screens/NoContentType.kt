package com.telriRen.gov.np.ui.screens

/** Content type for list items that don't declare one. */
internal val NoContentType = { _: Any? -> null }
