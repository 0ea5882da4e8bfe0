/*
 * Loads a document's thumbnail by delegating to the session's loadThumb.
 */
package com.telriRen.gov.np.ui.screens.nepgo

internal suspend fun loadKycThumb(session: NepGoSession, docId: String) = session.loadThumb(docId)
