/*
 * Opens a template's workspace document, reusing one whose trimmed title matches
 * case-insensitively or else creating it, then routes there.
 */
package com.telriRen.gov.np.workspace

import com.telriRen.gov.np.Router

/** Open a ready-made template's workspace document (reuse if it exists). */
object WorkspaceLauncher {
    suspend fun openTemplate(router: Router, key: String) {
        val t = Templates.byKey(key) ?: return
        // A failed listing leaves the cache untouched and falls through to creating a new
        // document.
        val list = runCatching { WorkspaceApi.listDocs() }.getOrNull()
        if (list != null) WorkspaceCache.docs = list
        val existing = list?.docs?.firstOrNull { it.title.trim().equals(t.title, ignoreCase = true) }
        val id = existing?.id ?: WorkspaceApi.createDoc(Templates.docFor(t)).id
        router.openWorkspace(id)
    }
}
