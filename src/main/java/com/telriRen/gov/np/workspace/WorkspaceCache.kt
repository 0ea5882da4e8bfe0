package com.telriRen.gov.np.workspace

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Session-wide cache of the document list. */
object WorkspaceCache {
    /**
     * Null until the first successful list load; Compose readers recompose when it is replaced.
     */
    var docs by mutableStateOf<DocList?>(null)
}
